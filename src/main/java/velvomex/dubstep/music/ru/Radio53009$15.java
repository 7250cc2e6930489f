/*
 * Handles the result of a RemoteInfoTask2 stats download for one audio item: loaded stats open the
 * Radio53009 track info dialog with that item.
 */
package velvomex.dubstep.music.ru;

final class Radio53009$15 implements RemoteInfoTask2.DownloadListener {

	final Radio53009 this$0;
	final AudioItem val$item;

	Radio53009$15(Radio53009 radio53009, AudioItem audioItem) {
		this$0 = radio53009;
		val$item = audioItem;
	}

	@Override
	public final void onStatsLoaded(ListenerStats listenerStats) {
		this$0.showTrackInfoDialog(val$item, listenerStats);
	}

	@Override
	public final void onError(String html, int code) {
		// Only NOT_STATS and NO_PAGE keep the returned HTML in lastBadHtml; any other code leaves
		// it unchanged.
		switch (code) {
		case RemoteInfoTask2.NOT_STATS:
			// fall through

		case RemoteInfoTask2.NO_PAGE:
			this$0.lastBadHtml = html;
			break;
		}
	}
}

/*
 * Receives listener stats for one audio item and passes them to the outer activity; on some errors
 * it keeps the returned HTML.
 */
package velvomex.dubstep.music.ru;

final class Radio53013$15 implements RemoteInfoTask2.DownloadListener {
	final Radio53013 outer;
	final AudioItem item;

	Radio53013$15(Radio53013 radio, AudioItem item) {
		this.outer = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only error codes -3 and -1 store the HTML; other codes are dropped.
		if ((errorCode != -3) && (errorCode != -1))
			return;
		outer.lastBadHtml = badHtml;
	}
}

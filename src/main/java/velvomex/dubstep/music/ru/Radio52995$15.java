/*
 * A download listener bound to one Radio52995 and AudioItem. On loaded stats it shows track info
 * for that item; on error codes -3 or -1 it stores the returned HTML in lastBadHtml, and it
 * ignores other codes.
 */
package velvomex.dubstep.music.ru;

final class Radio52995$15 implements RemoteInfoTask2.DownloadListener {
	final Radio52995 radio;
	final AudioItem item;

	Radio52995$15(Radio52995 radio52995, AudioItem audioitem) {
		super();
		radio = radio52995;
		item = audioitem;
	}

	@Override
	public final void onStatsLoaded(ListenerStats liststats) {
		radio.showTrackInfo(item, liststats);
	}

	@Override
	public final void onError(String html, int code) {
	
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}

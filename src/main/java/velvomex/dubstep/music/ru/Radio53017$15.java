/*
 * Receives the outcome of a RemoteInfoTask2 download for one AudioItem. Stats are passed to the
 * radio's showTrackInfo; for error codes -3 and -1 the returned html is kept in lastBadHtml, and
 * other codes are ignored.
 */
package velvomex.dubstep.music.ru;

final class Radio53017$15 implements RemoteInfoTask2.DownloadListener {
	final Radio53017 radio;
	final AudioItem item;

	Radio53017$15(Radio53017 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatsLoaded(ListenerStats result) {
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3) {
			radio.lastBadHtml = html;
		} else if (errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}

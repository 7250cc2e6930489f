/*
 * Receives the results of a RemoteInfoTask2 download for one AudioItem: loaded stats are shown
 * through radio.showTrackInfo, and the HTML of errors -3 and -1 is kept in radio.lastBadHtml.
 */
package velvomex.dubstep.music.ru;

final class Radio53005$15 implements RemoteInfoTask2.DownloadListener {

	final Radio53005 radio;
	final AudioItem item;
	
	Radio53005$15(Radio53005 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void onStatsLoaded(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	public final void onError(String html, int errorCode) {
		// Any other error code is ignored.
		if(errorCode == -3 ||
		   errorCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}

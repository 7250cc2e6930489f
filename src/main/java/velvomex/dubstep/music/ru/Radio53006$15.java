/*
 * Forwards download results for one audio item to the Radio53006 activity: loaded listener stats
 * go to showTrackInfo. On error, the HTML is stored in lastBadHtml only for response codes -3 and
 * -1, and every other code is ignored.
 */
package velvomex.dubstep.music.ru;

final class Radio53006$15 implements RemoteInfoTask2.DownloadListener {

	Radio53006$15(final Radio53006 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStatsLoaded(final ListenerStats listenerStats) {
		this.radio.showTrackInfo(this.audioItem, listenerStats);
	}

	@Override
	public final void onError(final String html, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
	    	this.radio.lastBadHtml = html;
		}
	}

	private final Radio53006 radio;
	private final AudioItem audioItem;
}

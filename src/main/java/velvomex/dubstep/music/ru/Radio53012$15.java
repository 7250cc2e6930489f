/*
 * Receives the outcome of a RemoteInfoTask2 download for one audio item: loaded stats are handed
 * to the owning Radio53012 to display, and on some errors the source HTML is kept.
 */
package velvomex.dubstep.music.ru;

// Callback for getting audio item information
final class Radio53012$15 implements RemoteInfoTask2.DownloadListener {
	final Radio53012 radio;
    final AudioItem item;
	Radio53012$15(Radio53012 radio, final AudioItem item) {
		super();
        this.radio = radio;
        this.item = item;
	}
	@Override
    public final void onStatsLoaded(final ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}
	@Override
    public final void onError(final String srcHtml, final int errorStatus) {
    	// Only error statuses -3 and -1 store the HTML in lastBadHtml; any other status is
    	// ignored.
    	if (errorStatus == -3 || errorStatus == -1) {
    		radio.lastBadHtml = srcHtml;
    	}
    }
}

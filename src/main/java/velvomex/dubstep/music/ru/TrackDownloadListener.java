/*
 * Passes download results for one audio item to the radio: loaded listener stats go to
 * showTrackInfo with that item, and some errors keep the raw HTML.
 */
package velvomex.dubstep.music.ru;

final class TrackDownloadListener implements RemoteInfoTask2.DownloadListener {
    final AudioItem item;
    final Radio52994 radio;
    TrackDownloadListener(Radio52994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        radio.showTrackInfo(item, listenerStats);
    }
    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the response.
        if (code == -3 || code == -1) {
            // Any other code leaves the earlier lastBadHtml value as it was.
            this.radio.lastBadHtml = html;
        }
    }
}

/*
 * Forwards a finished track info download to the activity, which then shows the stored item with
 * the listener stats. On an error, it records the returned html on the activity only for codes -3
 * and -1.
 */
package velvomex.dubstep.music.ru;

/**
 * Receives the result of a track info download
 */
final class Radio53000$15
        implements RemoteInfoTask2.DownloadListener {
    final Radio53000 radio;
    final AudioItem item;

    /*package*/ Radio53000$15(Radio53000 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        switch(code) {
        default:
            break;

        // Codes -3 and -1 share one branch. Every other code falls to default and records nothing.
        case -3:
            // fall through

        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        radio.showTrackInfo(item, listenerStats);
    }
}

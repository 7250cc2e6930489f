/*
 * Passes a track info request's outcome to the Radio53011 instance: loaded stats open the track
 * info dialog for the stored item.
 */
package velvomex.dubstep.music.ru;

/**
 * Receives the listener stats or the error of a track info request.
 */
final class Radio53011$15 implements RemoteInfoTask2.DownloadListener {
    
    final Radio53011 radio;
    final AudioItem item;
    
    Radio53011$15(Radio53011 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        radio.showTrackInfoDialog(item, listenerStats);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only NOT_STATS and NO_PAGE keep the returned HTML in lastBadHtml; other error codes are
        // ignored.
        if ((errorCode == RemoteInfoTask2.NOT_STATS) || (errorCode == RemoteInfoTask2.NO_PAGE)) {
            radio.lastBadHtml = html;
        }
    }
}

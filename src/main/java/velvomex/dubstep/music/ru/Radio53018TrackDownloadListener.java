/*
 * Download callbacks for a single track: loaded stats are passed to owner.showTrackInfo with that
 * item. For error codes -3 or -1 the returned HTML is kept in owner.lastBadHtml, and any other
 * code is ignored.
 */
package velvomex.dubstep.music.ru;

final class Radio53018TrackDownloadListener implements RemoteInfoTask2.DownloadListener {

    final Radio53018 owner;
    final AudioItem item;

    Radio53018TrackDownloadListener(Radio53018 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int error) {
        if(error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }

}

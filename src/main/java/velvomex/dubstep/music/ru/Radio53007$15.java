/*
 * Download listener tied to a Radio53007 and an AudioItem. Loaded stats are passed to
 * showTrackInfo together with the item. On a NOT_STATS or NO_PAGE error the raw response is kept
 * in lastBadHtml, and any other result code is ignored.
 */
package velvomex.dubstep.music.ru;

final class Radio53007$15 implements RemoteInfoTask2.DownloadListener {
    final Radio53007 this$0;
    final AudioItem val$item;

    Radio53007$15(Radio53007 radio53007, AudioItem item) {
        this$0 = radio53007;
        val$item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this$0.showTrackInfo(val$item, stats);
    }

    @Override
    public final void onError(String response, int result_code) {
        switch (result_code) {
        case RemoteInfoTask2.NOT_STATS: 
        case RemoteInfoTask2.NO_PAGE: 
            this$0.lastBadHtml = response;
            break;
        }
    }
}

/*
 * Runnable that closes dialog 3, clears the pending task and item, and shows dialog 2 with only
 * the item's title and description and blank artist, album and year. Unlike the TrackInfoListener
 * path, it calls syncPlayerUi before setting these fields.
 */
package velvomex.dubstep.music.ru;

final class Radio53007$17 implements Runnable {
    final Radio53007 this$0;
    final AudioItem val$item;

    Radio53007$17(Radio53007 radio53007, AudioItem item) {
        this$0 = radio53007;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.syncPlayerUi();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

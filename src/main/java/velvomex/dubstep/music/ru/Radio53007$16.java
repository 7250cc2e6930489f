/*
 * Track info callback that closes dialog 3 and clears pendingTask and pendingItem. It fills the
 * trackInfo fields from info, or with empty strings when info is null, and takes the title and
 * description from the item. It then resets the scroll position, sets showingTrackInfo, calls
 * syncPlayerUi after all fields are set, and shows dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53007$16 implements TrackInfoListener {
    final Radio53007 this$0;
    final AudioItem val$item;

    Radio53007$16(Radio53007 radio53007, AudioItem item) {
        this$0 = radio53007;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.syncPlayerUi();
        this$0.showDialog(2);
    }
}

/*
 * Shows the track-info dialog using only the item's own title and description: it removes dialog
 * 3, clears the owner's pending task and item, stops the refresh animation, blanks the artist,
 * album, year and shoutcast fields, resets the scroll, then opens dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53018ShowTrackInfoRunnable implements Runnable {

    final Radio53018 owner;
    final AudioItem item;

    Radio53018ShowTrackInfoRunnable(Radio53018 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}

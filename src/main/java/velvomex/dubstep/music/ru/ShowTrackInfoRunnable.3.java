package velvomex.dubstep.music.ru;

/**
 * Shows the info dialog from the item alone. Artist, album, year and shoutcast are cleared to
 * empty strings before the views update.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Radio53018 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio53018 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}

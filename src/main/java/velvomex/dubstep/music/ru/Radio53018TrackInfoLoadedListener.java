/*
 * Fills the owner's track-info fields once track info arrives and opens dialog 2 after removing
 * dialog 3 and clearing the pending task and item. The title and description always come from the
 * item, and only artist, album and year come from the listener result.
 */
package velvomex.dubstep.music.ru;

final class Radio53018TrackInfoLoadedListener implements TrackInfoListener {

    final Radio53018 owner;
    final AudioItem item;

    Radio53018TrackInfoLoadedListener(Radio53018 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, the same
        // blank values the title-only runnable uses.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.stopRefreshAnimation();
        owner.showDialog(2);
    }

}

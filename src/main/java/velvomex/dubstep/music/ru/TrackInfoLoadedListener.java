package velvomex.dubstep.music.ru;

/**
 * Shows the track info dialog. A null TrackInfo blanks artist, album and year so values from an
 * earlier track are not shown.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio52994 radio;
    final AudioItem item;
    TrackInfoLoadedListener(Radio52994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Close the loading dialog (3).
        radio.removeDialog(3);

        radio.pendingTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum  = trackInfo.album;
            radio.trackInfoYear   = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear   = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The fields are filled first and the scroll position reset next. showingTrackInfo is set
        // before dialog 2 opens.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        // Show the track info dialog (2).
        radio.showDialog(2);
    }
}

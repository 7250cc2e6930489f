/*
 * Fills the Radio53011 track info fields from the stored item and the fetched details, then
 * replaces dialog 3 with dialog 2.
 */
package velvomex.dubstep.music.ru;

/**
 * Shows the track info dialog once the track details have been retrieved.
 */
final class Radio53011$16 implements TrackInfoListener {
    
    Radio53011$16(Radio53011 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and trackInfoTask cleared before any field is set.
        radio.removeDialog(3);

        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (null != trackInfo) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast text is always blank on this path and the dialog scroll position resets to
        // the top.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
    
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
    
    final Radio53011 radio;
    final AudioItem item;
    
}

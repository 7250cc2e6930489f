/*
 * Handles a track info lookup result for the stored item. It closes dialog 3, clears the
 * activity's pending task and item, and copies the title, description and any artist, album and
 * year into the activity's fields. Then it shows dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53000$16
        implements TrackInfoListener {
    final Radio53000 radio;
    final AudioItem item;

    /*package*/ Radio53000$16(Radio53000 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // showDialog(2) fills the dialog's views from these fields (onPrepareDialog)
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Closes dialog 3, clears the radio's pending task and item, fills the track-info fields from the
 * audio item alone, resets the scroll position and then opens dialog 2.
 */
package velvomex.dubstep.music.ru;

final class ShowTrackInfoRunnable implements Runnable {
    AudioItem item;
    Radio52994 radio;
    ShowTrackInfoRunnable(Radio52994 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        // Close the loading dialog (3).
        radio.removeDialog(3);

        radio.pendingTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast text are set to empty strings so values from an
        // earlier track do not stay on the radio.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Show the track info dialog (2).
        radio.showDialog(2);
    }
}

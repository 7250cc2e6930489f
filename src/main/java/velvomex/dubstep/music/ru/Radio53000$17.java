/*
 * Runnable that shows dialog 2 for the stored item without lookup data. It closes dialog 3, clears
 * the pending task and item, keeps the item's title and description, and blanks the rest.
 */
package velvomex.dubstep.music.ru;

final class Radio53000$17
        implements Runnable {
    final Radio53000 radio;
    final AudioItem item;

    /*package*/ Radio53000$17(Radio53000 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // These fields are blanked so that values from an earlier item cannot reach the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // showDialog(2) fills the dialog's views from these fields (onPrepareDialog)
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

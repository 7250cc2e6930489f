/*
 * Closes dialog 3, clears the request and pending item on the Radio53011 instance, and opens
 * dialog 2 using only the stored item's fields.
 */
package velvomex.dubstep.music.ru;

final class Radio53011$17 implements Runnable {

    // Shows the track info dialog with the basic track info only
    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;

        radio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are set to empty strings, so values from an earlier
        // track are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
    
    final Radio53011 radio;
    final AudioItem item;
    
    Radio53011$17(Radio53011 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}

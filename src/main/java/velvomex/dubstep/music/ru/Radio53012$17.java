/*
 * Shows the track-info dialog for one audio item with only the item's own title and description,
 * leaving artist, album, year and the shoutcast field empty. It first removes dialog 3 and clears
 * the pending task and track.
 */
package velvomex.dubstep.music.ru;

final class Radio53012$17 implements Runnable {
	final Radio53012 radio;
    final AudioItem item;
	Radio53012$17(Radio53012 radio, final AudioItem item) {
		super();
        this.radio = radio;
        this.item = item;
	}
	@Override
    public final void run() {
		radio.removeDialog(3); // This has no effect if previously removed
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

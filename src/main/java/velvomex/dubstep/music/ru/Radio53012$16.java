/*
 * Fills the owning Radio53012's track-info fields for one audio item when the lookup returns,
 * clears the pending task and track, and shows dialog 2 after removing dialog 3. The title and
 * description always come from the item; artist, album and year come from the result, or become
 * empty strings when it is null.
 */
package velvomex.dubstep.music.ru;

// Callback for getting track information
final class Radio53012$16 implements TrackInfoListener {
	final Radio53012 radio;
    final AudioItem item;
	Radio53012$16(Radio53012 radio, final AudioItem item) {
		super();
		this.radio = radio;
        this.item = item;
	}
	@Override public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3); // This has no effect if previously removed
		radio.pendingTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	}
}

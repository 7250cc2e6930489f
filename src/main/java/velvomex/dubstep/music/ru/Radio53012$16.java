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
	/**
	 * A null trackInfo blanks artist, album and year, so values from an earlier track are not
	 * shown. Title and description always come from the item.
	 */
	@Override public final void onInfoLoaded(final TrackInfo trackInfo) {
		radio.removeDialog(3); // This has no effect if previously removed
		Radio53012.access$5200(radio);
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
		Radio53012.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio53012.access$5400(radio);
		radio.showDialog(2);
	}
}

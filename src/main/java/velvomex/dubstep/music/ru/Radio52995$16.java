/*
 * A track-info callback that closes dialog 3, clears the pending task and track, fills the radio's
 * track-info fields and opens dialog 2. The title and description come from the item, and the
 * artist, album and year come from trackinfo.
 */
package velvomex.dubstep.music.ru;

final class Radio52995$16 implements TrackInfoListener {
	final Radio52995 radio;
	final AudioItem item;

	Radio52995$16(Radio52995 radio52995, AudioItem audioitem) {
		super();
		radio = radio52995;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null trackinfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields must be assigned before dialog 2 opens.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

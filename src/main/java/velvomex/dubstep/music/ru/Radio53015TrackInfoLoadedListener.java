package velvomex.dubstep.music.ru;

final class Radio53015TrackInfoLoadedListener implements TrackInfoListener {
	final Radio53015 radio;
	final AudioItem audio_item;

	Radio53015TrackInfoLoadedListener(Radio53015 radio, AudioItem audio_item) {
		this.radio = radio;
		this.audio_item = audio_item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		// Dialog 3 and the pending fetch are cleared before the fields are filled. A null
		// track_info empties artist, album and year so values from an earlier track don't remain.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = audio_item.title;
		if (track_info != null) {
			radio.trackInfoArtist = track_info.artist;
			radio.trackInfoAlbum = track_info.album;
			radio.trackInfoYear = track_info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audio_item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Shown last, after the fields are filled.
		radio.showDialog(2);
	}
}

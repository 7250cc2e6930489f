package velvomex.dubstep.music.ru;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio53015 radio;
	final AudioItem audio_item;

	TrackInfoLoadedListener(Radio53015 radio, AudioItem audio_item) {
		this.radio = radio;
		this.audio_item = audio_item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		// Dialog 3 and the progress indicator are cleared before the fields are filled. A null
		// track_info empties artist, album and year so values from an earlier track don't remain.
		radio.removeDialog(3);
		Radio53015.hideTrackInfoProgress(radio);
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
		Radio53015.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio53015.refreshTrackInfoMenu(radio);
		// Shown last, after the views and menu reflect the new fields.
		radio.showDialog(2);
	}
}

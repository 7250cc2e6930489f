/*
 * Handles the track info result for one audio item. It clears dialog 3 and the pending task, fills
 * the activity's track info fields, resets the scroll, marks track info as showing, refreshes the
 * playback UI and shows dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53006$16 implements TrackInfoListener {

	Radio53006$16(final Radio53006 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null; this.radio.pendingTrack = null;
		this.radio.trackInfoTitle = this.audioItem.title;
		// A null result leaves artist, album and year as empty strings rather than null; the title
		// and description always come from the audio item.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum =	trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.updatePlaybackUi();
		this.radio.showDialog(2);
	}

	private final Radio53006 radio;
	private final AudioItem audioItem;
}

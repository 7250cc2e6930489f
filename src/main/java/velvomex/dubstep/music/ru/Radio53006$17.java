/*
 * Runnable fallback that shows track info without a lookup result. Artist, album, year and
 * shoutcast text become empty strings, while the title and description come from the audio item.
 */
package velvomex.dubstep.music.ru;

final class Radio53006$17 implements Runnable {

	Radio53006$17(final Radio53006 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null; this.radio.pendingTrack = null;
		// Unlike the listener path, the playback UI is refreshed here before the fields and the
		// showing flag are set.
		this.radio.updatePlaybackUi();
		this.radio.trackInfoTitle = this.audioItem.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	private final Radio53006 radio;
	private final AudioItem audioItem;
}

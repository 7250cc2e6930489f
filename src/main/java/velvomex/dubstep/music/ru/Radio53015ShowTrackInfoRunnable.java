/*
 * Fills the radio's track-info fields from the audio item alone, leaving artist, album, year and
 * shoutcast empty, clears the pending fetch, then replaces dialog 3 with dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53015ShowTrackInfoRunnable implements Runnable {
	final Radio53015 radio;
	final AudioItem audio_item;
	
	Radio53015ShowTrackInfoRunnable(Radio53015 radio, AudioItem audio_item) {
		this.radio = radio;
		this.audio_item = audio_item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = audio_item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audio_item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}

/*
 * Removes dialog 3, clears the pending track-info task and item, and fills the track-info fields
 * from the item alone, leaving artist, album, year and shoutcast blank. It then shows dialog 2
 * scrolled to the top.
 */
package velvomex.dubstep.music.ru;

final class Radio53003ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	
	final Radio53003 radio;
	
	Radio53003ShowTrackInfoRunnable(
			final Radio53003 localRadio, final AudioItem item) {
		this.radio = localRadio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingAudioItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}

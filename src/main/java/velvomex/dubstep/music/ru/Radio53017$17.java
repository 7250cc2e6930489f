/*
 * Does what Radio53017$16 does for a null result: closes dialog 3, clears the pending lookup,
 * shows the item's title and description with blank artist, album and year, and opens dialog 2
 * scrolled to the top.
 */
package velvomex.dubstep.music.ru;

final class Radio53017$17 implements Runnable {
	final Radio53017 radio;
	final AudioItem item;

	Radio53017$17(Radio53017 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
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

/*
 * Shows the same track-info dialog as the TrackInfoListener path but without fetched details: it
 * closes dialog 3, clears the pending task and track, and opens dialog 2 with only the item's
 * title and description filled.
 */
package velvomex.dubstep.music.ru;

final class Radio52995$17 implements Runnable {
	final Radio52995 radio;
	final AudioItem item;

	Radio52995$17(Radio52995 radio52995, AudioItem audioitem) {
		super();
		radio = radio52995;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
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

/*
 * Closes dialog 3, clears the pending task and item, and opens dialog 2 showing only the item's
 * title and description, with the other track fields empty and the scroll at the top.
 */
package velvomex.dubstep.music.ru;

final class Radio52996$17 implements Runnable {

	Radio52996$17(Radio52996 outer, AudioItem audioItem) {
		this.radio = outer;
		this.item = audioItem;
	}

	final Radio52996 radio;
	final AudioItem item;

	@Override
	public final void run() {
		// Same outcome as a track info listener that got no info.
		this.radio.removeDialog(3);

		this.radio.pendingTask = null;
		this.radio.pendingItem = null;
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

/*
 * Opens dialog 2 for one AudioItem without any fetched track info: artist, album, year and
 * shoutcast fields are emptied, and only the item's title and description are shown.
 */
package velvomex.dubstep.music.ru;

final class Radio53005$17 implements Runnable {

	final Radio53005 radio;
	final AudioItem item;
	
	Radio53005$17(Radio53005 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void run() {
		radio.removeDialog(3);
    	radio.trackInfoTask = null; radio.trackInfoItem = null;
    	// Unlike the TrackInfoListener path, the UI is refreshed before showingTrackInfo is set.
    	radio.updatePlaybackUi();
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

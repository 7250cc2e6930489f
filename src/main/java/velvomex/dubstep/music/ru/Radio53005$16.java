/*
 * Handles track info for one AudioItem: it clears the pending task state, fills the radio's
 * trackInfo fields from the result and the item, then refreshes the UI and shows dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53005$16 implements TrackInfoListener {

	final Radio53005 radio;
	final AudioItem item;
	
	Radio53005$16(Radio53005 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
    	radio.trackInfoTask = null; radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with empty artist, album and year.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// Always emptied here; the description comes from the item, not from trackInfo.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
    	radio.trackInfoScrollY = 0;
    	
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}

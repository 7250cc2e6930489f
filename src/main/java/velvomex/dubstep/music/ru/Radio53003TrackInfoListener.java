/*
 * When track info arrives, removes dialog 3 and clears the pending task and item. It takes the
 * title and description from the item and the artist, album and year from the result, blanking
 * these three if the result is null. It then shows dialog 2 scrolled to the top.
 */
package velvomex.dubstep.music.ru;

final class Radio53003TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	
	final Radio53003 radio;

	Radio53003TrackInfoListener(final Radio53003 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingAudioItem = null;
		this.radio.trackInfoTitle = this.item.title;
		if (ti != null) {
			this.radio.trackInfoArtist = ti.artist;
			this.radio.trackInfoAlbum = ti.album;
			this.radio.trackInfoYear = ti.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
	
}

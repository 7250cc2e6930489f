/*
 * Handles track info arriving for one item: it closes dialog 3, clears the pending task and item,
 * fills the outer object's track info fields from the item and the info, resets the scroll and
 * opens dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio52996$16 implements TrackInfoListener{

	Radio52996$16(Radio52996 outer, AudioItem item){
		this.radio = outer;
		this.item = item;
	}

	final Radio52996 radio;
	final AudioItem item;


	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.radio.removeDialog(3);

		this.radio.pendingTask = null;
		this.radio.pendingItem = null;

		this.radio.trackInfoTitle = this.item.title;
		if (info != null){
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else{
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

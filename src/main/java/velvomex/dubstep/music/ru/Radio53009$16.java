/*
 * Fills the Radio53009 track info fields for one audio item from a TrackInfo result, after
 * removing dialog 3 and clearing currentTask, then shows dialog 2. Title and description always
 * come from the item; artist, album and year come from the result, or are empty strings when it is
 * null.
 */
package velvomex.dubstep.music.ru;

final class Radio53009$16 implements TrackInfoListener {

	final Radio53009 this$0;
	final AudioItem val$item;

	Radio53009$16(Radio53009 radio53009, AudioItem audioItem) {
		this$0 = radio53009;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.currentTask = null;

		this$0.trackInfoTitle = val$item.title;

		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}
}

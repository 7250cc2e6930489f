/*
 * Shows the track-info result for one AudioItem: it removes dialog 3, clears the owner's pending
 * task and in-progress fields, fills the owner's track-info fields from the item and the result,
 * then opens dialog 2 scrolled to the top. A null result leaves artist, album and year empty, and
 * the shoutcast field is always cleared.
 */
package velvomex.dubstep.music.ru;

final class Radio53002$16 implements TrackInfoListener {
	private final Radio53002 owner;
    private final AudioItem item;
    
    Radio53002$16(Radio53002 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast= "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);	
        
	}
}

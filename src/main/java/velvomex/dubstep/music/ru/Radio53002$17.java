/*
 * Opens the track-info dialog for one AudioItem using only the item's own title and description.
 * It removes dialog 3, clears the owner's pending task fields, empties artist, album, year and
 * shoutcast, and opens dialog 2 scrolled to the top, in the same way as Radio53002$16 does for a
 * null result.
 */
package velvomex.dubstep.music.ru;

final class Radio53002$17 implements Runnable {
	private final Radio53002 owner;
    private final AudioItem item;
    
    Radio53002$17(Radio53002 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}	
}

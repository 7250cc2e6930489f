/*
 * Receives track info for one audio item, copies it into the outer activity's trackInfo fields and
 * swaps dialog 3 for dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53013$16 implements TrackInfoListener {
	final Radio53013 outer;
	final AudioItem item;
	
  Radio53013$16(Radio53013 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.trackInfoTitle = item.title;
    // With null info the artist, album and year fields are blanked, while the title and
    // description still come from the item.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Always cleared on this path, whatever the lookup returned.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackInfoItem = null;
    outer.showDialog(2);
  }
}

/*
 * Fills the outer activity's track info fields for one item with only its title and description,
 * blanking the rest, clears the pending task and item, then swaps dialog 3 for dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53013$17 implements Runnable {
	final Radio53013 outer;
	final AudioItem item;
	
  Radio53013$17(Radio53013 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}

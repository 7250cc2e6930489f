/*
 * Runnable that opens the track-info dialog without fetched metadata: it closes dialog 3, clears
 * the pending task and item, refreshes the player UI, takes title and description from the item,
 * blanks the other fields, and shows dialog 2.
 */
package velvomex.dubstep.music.ru;

final class Radio53008$17 implements Runnable {
  final Radio53008 radio; final AudioItem item;
  Radio53008$17(Radio53008 _radio, AudioItem _item)
  {
    this.radio = _radio;
    this.item = _item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null; this.radio.pendingItem = null;
    this.radio.syncPlayerUi();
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

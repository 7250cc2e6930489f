/*
 * Track-info listener that closes dialog 3 and clears the pending task and item. It then fills the
 * radio's track-info fields from the result, or blanks artist, album and year when the result is
 * null, and shows dialog 2. Title and description always come from the item, and the Shoutcast
 * field and scroll position are reset.
 */
package velvomex.dubstep.music.ru;

final class Radio53008$16 implements TrackInfoListener {
  final Radio53008 radio; final AudioItem item;
  Radio53008$16(Radio53008 _radio, AudioItem _item)
  {
    this.radio = _radio;
    this.item = _item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.pendingTask = null; this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    // Here syncPlayerUi runs after the fields and showingTrackInfo are set; Radio53008$17 runs it
    // before.
    this.radio.syncPlayerUi();
    this.radio.showDialog(2);
  }
}

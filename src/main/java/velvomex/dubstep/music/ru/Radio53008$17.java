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
    // Fallback that shows dialog 2 with only the item's title and description; the other fields
    // are blanked.
    this.radio.removeDialog(3);
    Radio53008.cancelTrackInfoRequest(this.radio);
    Radio53008.clearTrackInfoState(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio53008.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}

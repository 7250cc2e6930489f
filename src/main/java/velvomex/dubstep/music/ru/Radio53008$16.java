package velvomex.dubstep.music.ru;

final class Radio53008$16 implements TrackInfoListener {
  final Radio53008 radio; final AudioItem item;
  Radio53008$16(Radio53008 _radio, AudioItem _item)
  {
    this.radio = _radio;
    this.item = _item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    // Clears any earlier request before filling the fields; with a null trackInfo, artist, album
    // and year become empty so no values from an earlier track remain.
    this.radio.removeDialog(3);
    Radio53008.cancelTrackInfoRequest(this.radio);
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
    Radio53008.refreshTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    // Here clearTrackInfoState runs after the fields and showingTrackInfo are set; Radio53008$17
    // runs it before.
    Radio53008.clearTrackInfoState(this.radio);
    this.radio.showDialog(2);
  }
}

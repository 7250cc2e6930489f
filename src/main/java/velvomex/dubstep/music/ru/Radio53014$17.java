package velvomex.dubstep.music.ru;

/**
 * Shows dialog 2 with only the item's title and description. Unlike $16, prepareTrackInfoDialog
 * runs before the fields are set.
 */
final class Radio53014$17 implements Runnable {
   final Radio53014 radio;
   final AudioItem item;

   Radio53014$17(Radio53014 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio53014.finishTrackInfoRequest(this.radio);
      Radio53014.prepareTrackInfoDialog(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio53014.updateTrackInfo(this.radio);
      this.radio.trackInfoReady = true;
      this.radio.showDialog(2);
   }
}

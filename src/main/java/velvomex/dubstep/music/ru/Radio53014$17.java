package velvomex.dubstep.music.ru;

/**
 * Shows dialog 2 with only the item's title and description. Unlike $16, the dialog's scroll
 * offset is reset before the fields are set.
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
      this.radio.trackInfoTask = null;
      this.radio.pendingTrack = null;
      this.radio.trackInfoScrollY = 0;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}

package velvomex.dubstep.music.ru;

/**
 * Passes listener stats for item back to radio.
 */
final class Radio53014$15 implements RemoteInfoTask2.DownloadListener {
   final Radio53014 radio;
   final AudioItem item;

   Radio53014$15(Radio53014 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStatsLoaded(ListenerStats stats) {
      this.radio.showTrackInfo(this.item, stats);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message in lastBadHtml. Any other code is ignored.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = message;
      }

   }
}

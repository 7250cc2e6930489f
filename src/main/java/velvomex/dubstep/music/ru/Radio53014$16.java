/*
 * Handles a track-info result: closes dialog 3, clears the pending task and track, copies the
 * item's title and description and the result's artist, album and year into Radio53014, then shows
 * dialog 2 scrolled to the top.
 */
package velvomex.dubstep.music.ru;

final class Radio53014$16 implements TrackInfoListener {
   final Radio53014 radio;
   final AudioItem item;

   Radio53014$16(Radio53014 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrack = null;
      this.radio.trackInfoTitle = this.item.title;
      // A null result leaves artist, album and year empty.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.trackInfoScrollY = 0;
      this.radio.showDialog(2);
   }
}

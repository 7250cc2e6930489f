/*
 * Fills Radio53004's track-info fields when a lookup finishes for one AudioItem, then swaps dialog
 * 3 for dialog 2. Clearing trackInfoTask and pendingTrackItem marks the lookup done; title and
 * description always come from the item.
 */
package velvomex.dubstep.music.ru;

final class Radio53004$16 implements TrackInfoListener { private final Radio53004 radio; private final AudioItem item;

      Radio53004$16(Radio53004 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info) {
         this.radio.removeDialog(3);
         this.radio.trackInfoTask = null;
         this.radio.pendingTrackItem = null;
         this.radio.trackInfoTitle = this.item.title;
         // A null result still shows the dialog, with artist, album and year as empty strings.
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
         this.radio.trackInfoScrollY = 0;
         this.radio.showingTrackInfo = true;
         this.radio.showDialog(2);
      }
   }

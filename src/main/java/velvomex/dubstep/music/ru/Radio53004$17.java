/*
 * Shows track info for one AudioItem without any lookup result, taking only title and description
 * from the item and blanking the rest.
 */
package velvomex.dubstep.music.ru;

final class Radio53004$17 implements Runnable { private final Radio53004 radio; private final AudioItem item;

      Radio53004$17(Radio53004 radio, AudioItem item) {
         this.radio = radio;
         this.item = item;
      }

      /**
       * Gives the same fields as a null TrackInfo.
       */
      @Override
      public final void run() {
         this.radio.removeDialog(3);
         // Clearing these marks no lookup as pending, and the scroll position restarts at 0 before
         // dialog 2 is shown.
         this.radio.trackInfoTask = null;
         this.radio.pendingTrackItem = null;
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

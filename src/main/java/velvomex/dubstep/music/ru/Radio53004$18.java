/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info, leaving the track-info
 * fields unchanged.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53004$18 implements Runnable { private final Radio53004 radio;

      Radio53004$18(Radio53004 radio) {
         this.radio = radio;
      }

      @Override
      public final void run() {
         this.radio.removeDialog(3);
         Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

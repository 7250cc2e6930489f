/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53014$18 implements Runnable {
   final Radio53014 radio;

   Radio53014$18(Radio53014 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

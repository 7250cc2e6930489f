/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53008$18 implements Runnable {
  final Radio53008 radio;
  Radio53008$18(Radio53008 _radio)
  {
    this.radio = _radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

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
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}

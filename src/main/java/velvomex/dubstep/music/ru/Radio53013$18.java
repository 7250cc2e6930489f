package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53013$18 implements Runnable {
	final Radio53013 outer;
	
  Radio53013$18(Radio53013 radio)
  {
	outer = radio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}

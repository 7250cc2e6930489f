/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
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
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

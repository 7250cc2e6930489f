/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of any
 * track details.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio52995$18 implements Runnable {
	final Radio52995 radio;

	Radio52995$18(Radio52995 radio52995) {
		super();
		radio = radio52995;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

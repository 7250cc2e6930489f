/*
 * Closes dialog 3 on the outer object and shows a long toast saying the track info could not be
 * fetched.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio52996$18 implements Runnable {
	final Radio52996 radio;

	Radio52996$18(Radio52996 radio52996) {
		this.radio = radio52996;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53017$18 implements Runnable {
	final Radio53017 radio;

	Radio53017$18(Radio53017 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53006$18 implements Runnable {

	Radio53006$18(final Radio53006 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio53006 radio;
}

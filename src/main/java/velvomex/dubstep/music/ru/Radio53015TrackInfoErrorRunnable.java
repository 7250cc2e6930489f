/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53015TrackInfoErrorRunnable implements Runnable {
	final Radio53015 radio;

	Radio53015TrackInfoErrorRunnable(Radio53015 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53003TrackInfoErrorRunnable implements Runnable {

	final Radio53003 radio; 
	
	Radio53003TrackInfoErrorRunnable(final Radio53003 localRadio) {
		radio = localRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}

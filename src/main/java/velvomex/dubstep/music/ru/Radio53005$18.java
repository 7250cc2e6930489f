/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53005$18 implements Runnable {

	final Radio53005 radio;
	
	Radio53005$18(Radio53005 radio) {
		this.radio = radio;
	}
	
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}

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
		// Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}

/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio52998$18 implements Runnable
{

	final Radio52998 radio;

	Radio52998$18(Radio52998 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

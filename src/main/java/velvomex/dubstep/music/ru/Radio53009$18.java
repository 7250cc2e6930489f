package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53009$18
	implements Runnable
{

	final Radio53009 this$0;

	Radio53009$18(Radio53009 radio53009)
	{
		this$0 = radio53009;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// On this path only the toast is shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

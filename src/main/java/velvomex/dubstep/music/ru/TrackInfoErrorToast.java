/*
 * Closes dialog 3 on the outer and shows a long toast saying the track info could not be fetched.
 */
package velvomex.dubstep.music.ru;

final class TrackInfoErrorToast implements Runnable
{
	final Radio53001 outer;

	TrackInfoErrorToast( final Radio53001 outer )
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog( 3 );
		android.widget.Toast.makeText( outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG ).show();
	}
}

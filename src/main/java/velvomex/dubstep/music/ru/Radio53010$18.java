/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

// Referenced classes of package velvomex.dubstep.music.ru:
//            Radio53010

final class Radio53010$18
    implements Runnable
{

    final Radio53010 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio53010$18(Radio53010 radio53010)
    {
        super();
        owner = radio53010;
    }
}

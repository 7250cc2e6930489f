/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio52993$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final velvomex.dubstep.music.ru.Radio52993 radio;

    Radio52993$18(velvomex.dubstep.music.ru.Radio52993 radio)
    {
        super();
        this.radio = radio;
    }
}

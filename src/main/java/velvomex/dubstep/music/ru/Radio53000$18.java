/*
 * Runnable that closes dialog 3 and shows a long toast saying track info is unavailable. It
 * changes no activity fields.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53000$18
        implements Runnable {
    final Radio53000 radio;

    /*package*/ Radio53000$18(Radio53000 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

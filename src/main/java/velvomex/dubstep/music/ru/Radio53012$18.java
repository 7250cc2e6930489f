/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the pending task
 * and track fields are not touched.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53012$18 implements Runnable {
    final Radio53012 radio;

    Radio53012$18(final Radio53012 radio) {
        super();
        this.radio = radio;
    }

    public final void run() {
        this.radio.removeDialog(3); // This has no effect if previously removed
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

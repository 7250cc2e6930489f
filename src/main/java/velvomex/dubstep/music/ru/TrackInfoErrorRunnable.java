/*
 * Closes dialog 3 on the radio and shows the unable_to_get_track_info string as a long toast.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio52994 radio;
    TrackInfoErrorRunnable(Radio52994 radio) { this.radio = radio; }
    @Override
    public void run() {
        // Close the loading dialog (3).
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package velvomex.dubstep.music.ru;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that the track info could not be retrieved.
 */
final class Radio53011$18 implements Runnable {
    
    // Reports that the track info could not be retrieved
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
    Radio53011$18(Radio53011 radio) {
        this.radio = radio;
    }
    
    final Radio53011 radio;
}

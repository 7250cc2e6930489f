/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53007$18 implements Runnable {
    final Radio53007 this$0;

    Radio53007$18(Radio53007 radio53007) {
        this$0 = radio53007;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

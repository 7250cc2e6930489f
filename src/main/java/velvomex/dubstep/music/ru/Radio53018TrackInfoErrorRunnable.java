/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast over the owner
 * activity.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53018TrackInfoErrorRunnable implements Runnable {

    final Radio53018 owner;

    Radio53018TrackInfoErrorRunnable(Radio53018 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

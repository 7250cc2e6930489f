/*
 * Removes the owner's dialog 3 and shows a long toast from the string resource
 * unable_to_get_track_info.
 */
package velvomex.dubstep.music.ru;

import android.widget.Toast;

final class Radio53002$18 implements Runnable {
	private final Radio53002 owner;
    
    Radio53002$18(Radio53002 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

package velvomex.dubstep.music.ru;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad slot (the ad network's banner). Ads are not rebuilt here: it shows no ad and
 * leaves the screen's ad layout empty.
 */
public class AdManager {

    /** Would load a content ad into the layout; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ad when the screen comes back; there is none. */
    public static void refresh() {
    }
}

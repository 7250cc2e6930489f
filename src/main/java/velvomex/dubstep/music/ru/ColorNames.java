package velvomex.dubstep.music.ru;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's theme colour and the name the app goes by with it, which the stations' share text
 * falls back to ("Listening to ...").
 */
public class ColorNames {

    /** The theme's primary colour. */
    public static int defaultColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The app's label; the app has one name, whatever its colour. */
    public static String getName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

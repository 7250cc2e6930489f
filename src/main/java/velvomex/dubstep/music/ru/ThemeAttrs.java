package velvomex.dubstep.music.ru;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme: the style that a theme attribute points to (such as the toolbar theme), and the
 * text and tint colours that such a style gives.
 */
public class ThemeAttrs {

    /** The resource that the attribute of the context's theme points to, or 0 when it is not set. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context styled with the given theme on top of its own. */
    public static Context resolveTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the styled context. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The tint of the styled context's controls, or defaultColor when its theme sets none. */
    public static int getTintColor(Context context, int defaultColor) {
        return getColor(context, R.attr.colorControlNormal, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}

/*
 * TextView that always reports itself focused and passes on only focus gains, so a marquee keeps
 * running when focus moves elsewhere.
 */
package velvomex.dubstep.music.ru;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// TextView's marquee animates only while the view reports focus, so returning true keeps
		// the text scrolling.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
        // Losses of view or window focus are dropped here, so they never stop the marquee.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

	@Override
	public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}

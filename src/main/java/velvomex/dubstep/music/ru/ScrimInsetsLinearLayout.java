/*
 * LinearLayout that draws a scrim drawable, taken from layout attributes, across the inset strips
 * at its edges once its children are drawn. The insets arrive through fitSystemWindows, which
 * copies and consumes them and enables drawing only if a scrim was found. draw paints the same
 * drawable into each of the four strips.
 */
package velvomex.dubstep.music.ru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Comes from index 0 of the ScrimInsetsFrameLayout styleable, which the frame layout also
	 * uses; null disables painting.
	 */
	private Drawable scrim;
	/**
	 * Stays null until the first fitSystemWindows call, and until then draw paints no scrim.
	 */
	private Rect insets;
	/**
	 * A single rectangle reused for every strip, so drawing creates no objects.
	 */
	private Rect scrimBounds = new Rect();

	private InsetsCallback insetsCallback;

	public interface InsetsCallback {
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyle, 0);
		if (a == null)
			return;
		scrim = a.getDrawable(0);
		a.recycle();
		// No drawing happens until insets are delivered to fitSystemWindows.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth(), height = getHeight();
		if (insets == null || scrim == null)
			return;
		int i = canvas.save();
		// Offsetting by the scroll position pins the strips to the visible edges of the view.
		canvas.translate(getScrollX(), getScrollY());

		scrimBounds.set(0, 0, width, insets.top);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		scrimBounds.set(0, height - insets.bottom, width, height);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		// The left and right strips fill only the height between the top and bottom strips.
		// Example: height 1920 with a top of 63 and a bottom of 126 gives sides from 63 to 1794.
		scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		scrimBounds.set(width - insets.right,
				insets.top,
				width,
				height - insets.bottom);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		canvas.restoreToCount(i);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is kept, and returning true consumes the insets, so child views do not apply them
		// again.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// As the drawable's callback, this view is invalidated when an animated scrim changes; the
		// callback is cleared on detach.
		if (scrim != null)
			scrim.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null)
			scrim.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		this.insetsCallback = callback;
	}

}

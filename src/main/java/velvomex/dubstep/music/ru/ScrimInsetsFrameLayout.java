/*
 * FrameLayout that paints a drawable, read from layout attributes, over the system-window insets
 * it receives, after its children have drawn. fitSystemWindows stores a copy of the insets,
 * consumes them and turns drawing on when a scrim exists. draw then fills the top, bottom, left
 * and right strips with the same drawable.
 */
package velvomex.dubstep.music.ru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	/**
	 * Read from index 0 of the ScrimInsetsFrameLayout styleable; when it is null, nothing is
	 * painted.
	 */
	private Drawable scrim;
	/**
	 * Null until fitSystemWindows first runs, and draw skips the scrim until then.
	 */
	private Rect insets;
	/**
	 * Reused for all four strips, so draw allocates nothing per frame.
	 */
	private Rect scrimBounds = new Rect();

	private InsetsCallback insetsCallback;

	public interface InsetsCallback {
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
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
		// Drawing stays off until fitSystemWindows receives insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int w = getWidth(), h = getHeight();
		if (insets == null || scrim == null)
			return;
		int c = canvas.save();
		// Translating by the scroll offset keeps the strips at the visible edges when the content
		// is scrolled.
		canvas.translate(getScrollX(), getScrollY());

		// top
		scrimBounds.set(0, 0, w, insets.top);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);
		// bottom
		scrimBounds.set(0, h - insets.bottom, w, h);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);
		// left
		scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);
		// right
		scrimBounds.set(w - insets.right,
				insets.top,
				w,
				h - insets.bottom);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		canvas.restoreToCount(c);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied and true is returned, which consumes them, so children are not
		// fitted to the same insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering as the drawable's callback lets an animated scrim invalidate this view;
		// detaching clears it again.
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

/*
 * RelativeLayout that overlays a drawable on the system-window inset areas along its edges, after
 * the children draw. fitSystemWindows keeps a copy of the insets, consumes them and enables
 * drawing when a scrim is set. draw reuses one rectangle to place the scrim over the top, bottom,
 * left and right strips in turn.
 */
package velvomex.dubstep.music.ru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	/**
	 * Loaded from index 0 of the ScrimInsetsFrameLayout styleable; without it, the view paints
	 * nothing extra.
	 */
	private Drawable scrim;
	/**
	 * Null before fitSystemWindows first runs; draw leaves the scrim out until then.
	 */
	private Rect insets;
	/**
	 * Shared across the four strips so that no rectangle is allocated per frame.
	 */
	private Rect scrimBounds = new Rect();

	private InsetsCallback insetsCallback;

	public interface InsetsCallback {
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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
		// Drawing is switched off until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int w = getWidth(), h = getHeight();
		if (insets == null || scrim == null)
			return;
		int i = canvas.save();
		// The scroll offset is applied so the strips stay at the visible edges whatever the
		// content scroll.
		canvas.translate(getScrollX(), getScrollY());

		scrimBounds.set(0, 0, w, insets.top);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		scrimBounds.set(0, h - insets.bottom, w, h);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		// The sides span only the gap between the top and bottom strips, so no corner is painted
		// twice. Example: h 1920, top 63, bottom 126 gives sides covering 63–1794.
		scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		scrimBounds.set(w - insets.right,
				insets.top,
				w,
				h - insets.bottom);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);

		canvas.restoreToCount(i);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied, and returning true consumes them, so children are not fitted to
		// them as well.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Being the drawable's callback lets an animated scrim redraw this view; the link is
		// removed on detach.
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

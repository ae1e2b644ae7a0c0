/*
 * Self-animating progress arc. onDraw draws a 270-degree arc whose start angle follows the clock,
 * then schedules its own next frame while the view is visible, so no timer or thread is needed.
 * parseOk only asks for a redraw.
 */
package cn.elvalia.weiboc.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The "loading" indicator shown while a picture downloads: an arc that turns as long as the view
 * is visible.
 */
public class GifView extends View implements GifAction {

	private static final long TURN_MILLIS = 1000;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public GifView(Context context) {
		super(context);
		init();
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		float stroke = size / 10;
		mPaint.setStrokeWidth(stroke);
		// Centers the largest square in the view and insets it by one stroke width. A 100x60 view
		// gives size 60, stroke 6, and an oval from (26, 6) to (74, 54).
		float left = (getWidth() - size) / 2 + stroke;
		float top = (getHeight() - size) / 2 + stroke;
		mOval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
		// One full turn every TURN_MILLIS; 250 ms into a turn, the arc starts at 90 degrees.
		float start = 360f * (SystemClock.uptimeMillis() % TURN_MILLIS) / TURN_MILLIS;
		canvas.drawArc(mOval, start, 270, false, mPaint);
		// Redraws every 50 ms only while the view itself is VISIBLE, so hiding it ends the loop.
		if (getVisibility() == VISIBLE) {
			postInvalidateDelayed(50);
		}
	}

	/**
	 * A finished parse redraws the indicator.
	 */
	public void parseOk(boolean parseStatus, int frameIndex) {
		// A failed parse leaves the view as it is.
		if (parseStatus) {
			postInvalidate();
		}
	}
}

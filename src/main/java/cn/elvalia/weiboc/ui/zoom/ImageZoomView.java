/*
 * Paints the bitmap scaled and offset from ZoomState's zoom and pan, and owns the AspectQuotient
 * that a zoom control can read through getAspectQuotient. The quotient is recomputed on a new
 * image and on every size change, since either one changes the ratio.
 */
package cn.elvalia.weiboc.ui.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap as the zoom state says and redraws whenever the state notifies.
 */
public class ImageZoomView extends View implements Observer {

	/**
	 * Bitmap filtering smooths the picture when it is scaled.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mDst = new RectF();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		updateAspectQuotient();
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// Unregisters from the previous state so it no longer triggers redraws here.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	private void updateAspectQuotient() {
		if (mBitmap != null) {
			// Before layout the width and height are 0 and the update is ignored; onSizeChanged
			// repeats it once the size is known.
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(),
					mBitmap.getHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateAspectQuotient();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		// At zoom 1 the whole picture fits; the pan point is drawn at the view centre.
		float scale = mState.getZoom() * Math.min((float) getWidth() / bw, (float) getHeight() / bh);
		// Example: a 400 by 300 view, an 800 by 400 bitmap, zoom 1 and pan 0.5, 0.5 give scale
		// 0.5, left 0 and top 50, so a 400 by 200 picture is drawn centred vertically.
		float left = getWidth() / 2f - mState.getPanX() * bw * scale;
		float top = getHeight() / 2f - mState.getPanY() * bh * scale;
		mDst.set(left, top, left + bw * scale, top + bh * scale);
		canvas.drawBitmap(mBitmap, null, mDst, mPaint);
	}

	/**
	 * Calls invalidate, so the state must notify on the UI thread.
	 */
	public void update(Observable observable, Object data) {
		invalidate();
	}
}

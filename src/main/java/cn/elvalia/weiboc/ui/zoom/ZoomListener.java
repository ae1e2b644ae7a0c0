/*
 * Converts a view's touch stream into pan and zoom calls on DynamicZoomControl. The gesture is
 * kept between events in mMode, mX/mY and mDistance. Touches do nothing until setZoomControl has
 * been called.
 */
package cn.elvalia.weiboc.ui.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on the zoom view into control calls: one finger pans, two fingers pinch-zoom
 * about their midpoint.
 */
public class ZoomListener implements View.OnTouchListener {

	private static final int MODE_NONE = 0;
	private static final int MODE_PAN = 1;
	private static final int MODE_ZOOM = 2;

	private DynamicZoomControl mZoomControl;
	private int mMode = MODE_NONE;
	private float mX;
	private float mY;
	private float mDistance;

	public ZoomListener(Context context) {
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Nothing is consumed until a control is set and the view has a size, because the
		// divisions below need a non-zero width and height.
		if (mZoomControl == null || v.getWidth() == 0 || v.getHeight() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mMode = MODE_PAN;
			mX = event.getX();
			mY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a zoom; a third finger leaves the mode and the stored
			// spacing unchanged.
			if (event.getPointerCount() == 2) {
				mMode = MODE_ZOOM;
				mDistance = distance(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == MODE_ZOOM && event.getPointerCount() >= 2) {
				float d = distance(event);
				if (mDistance > 0 && d > 0) {
					float midX = (event.getX(0) + event.getX(1)) / 2;
					float midY = (event.getY(0) + event.getY(1)) / 2;
					// The factor compares with the previous move, not with the start of the
					// gesture: spacing growing from 100 px to 120 px zooms by 1.2, about the
					// midpoint given as 0..1 of the view.
					mZoomControl.zoom(d / mDistance, midX / v.getWidth(), midY / v.getHeight());
				}
				mDistance = d;
			} else if (mMode == MODE_PAN) {
				// Passes the travel since the last event as a fraction of the view: 50 px across a
				// 500 px wide view passes 0.1.
				mZoomControl.pan((event.getX() - mX) / v.getWidth(),
						(event.getY() - mY) / v.getHeight());
				mX = event.getX();
				mY = event.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A lifted finger ends the gesture, so the other finger's position does not jump.
			mMode = MODE_NONE;
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}

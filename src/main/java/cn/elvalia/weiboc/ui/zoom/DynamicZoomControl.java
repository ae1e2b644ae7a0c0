/*
 * Owns the one ZoomState and changes it only through zoom and pan, each of which clamps the pan
 * and then notifies the state's observers once. The aspect quotient is read on every call, so a
 * quotient the view updates later is used without any reset here.
 */
package cn.elvalia.weiboc.ui.zoom;

/**
 * Changes the zoom state on request and keeps it within bounds: zoom between 1 and MAX_ZOOM, and
 * pan so that no empty space shows beside a picture larger than the view.
 */
public class DynamicZoomControl {

	private static final float MAX_ZOOM = 16f;

	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient = new AspectQuotient();

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		mAspectQuotient = aspectQuotient;
	}

	/**
	 * Zooms by factor f keeping the picture point under (x, y) in place; x and y are 0..1 of the
	 * view's width and height.
	 */
	public void zoom(float f, float x, float y) {
		float aq = mAspectQuotient.get();
		float prevZoomX = mState.getZoomX(aq);
		float prevZoomY = mState.getZoomY(aq);

		float zoom = mState.getZoom() * f;
		// Example: zoom 12 times f 2 is 24, stored as 16.
		if (zoom < 1f) {
			zoom = 1f;
		} else if (zoom > MAX_ZOOM) {
			zoom = MAX_ZOOM;
		}
		mState.setZoom(zoom);

		float newZoomX = mState.getZoomX(aq);
		float newZoomY = mState.getZoomY(aq);
		// The pan shifts by the point's distance from centre times the change in 1 / zoom; with
		// prevZoomX 1, newZoomX 2 and x 1 it grows by 0.5 * 0.5 = 0.25, and at x 0.5 it does not
		// move.
		mState.setPanX(mState.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / newZoomY));
		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Moves the picture with the finger; dx and dy are fractions of the view's width and height.
	 */
	public void pan(float dx, float dy) {
		float aq = mAspectQuotient.get();
		// The pan moves opposite the finger, scaled by zoom: dx 0.1 at zoomX 2 lowers panX by
		// 0.05.
		mState.setPanX(mState.getPanX() - dx / mState.getZoomX(aq));
		mState.setPanY(mState.getPanY() - dy / mState.getZoomY(aq));
		limitPan();
		mState.notifyObservers();
	}

	private void limitPan() {
		float aq = mAspectQuotient.get();
		mState.setPanX(limit(mState.getPanX(), mState.getZoomX(aq)));
		mState.setPanY(limit(mState.getPanY(), mState.getZoomY(aq)));
	}

	private static float limit(float pan, float zoom) {
		// A picture no larger than the view on this axis is centred.
		if (zoom <= 1f) {
			return 0.5f;
		}
		// At zoom 4 the pan stays between 0.125 and 0.875.
		float min = 0.5f / zoom;
		float max = 1f - 0.5f / zoom;
		return Math.max(min, Math.min(max, pan));
	}
}

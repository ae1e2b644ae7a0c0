/*
 * Holds the zoom level and pan centre as an Observable. Each setter calls setChanged only when the
 * value really differs, so a later notifyObservers reaches observers only after an actual change.
 */
package cn.elvalia.weiboc.ui.zoom;

import java.util.Observable;

/**
 * Where and how far the picture is zoomed: pan is the picture point (0..1 of its width and
 * height) shown at the view centre, zoom 1 fits the whole picture in the view. Setters mark the
 * state changed; notifyObservers then tells the view to redraw.
 */
public class ZoomState extends Observable {

	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	/**
	 * Horizontal zoom relative to the view: the view shows 1/getZoomX of the picture's width.
	 */
	public float getZoomX(float aspectQuotient) {
		// For zoom 3 and aspectQuotient 2, getZoomX gives 3 and getZoomY gives 1.5; for 0.5 the
		// two axes swap, and for 1 both equal the zoom.
		return mZoom * Math.min(1f, aspectQuotient);
	}

	/**
	 * Vertical zoom relative to the view: the view shows 1/getZoomY of the picture's height.
	 */
	public float getZoomY(float aspectQuotient) {
		return mZoom * Math.min(1f, 1f / aspectQuotient);
	}
}

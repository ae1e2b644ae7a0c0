/*
 * Holds the ratio as a shared mutable value, so a zoom control and a view can read the same
 * instance.
 */
package cn.elvalia.weiboc.ui.zoom;

/**
 * The picture's aspect ratio divided by the view's: above 1 the picture is relatively wider than
 * the view, below 1 relatively taller.
 */
public class AspectQuotient {

	private float mAspectQuotient = 1f;

	public float get() {
		return mAspectQuotient;
	}

	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth,
			float contentHeight) {
		// Sizes of zero or less, as before layout, keep the last value; a 200 by 100 picture in a
		// 100 by 100 view gives 2.
		if (viewWidth > 0 && viewHeight > 0 && contentWidth > 0 && contentHeight > 0) {
			mAspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
		}
	}
}

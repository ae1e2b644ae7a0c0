/*
 * Implements pull-to-refresh as a small state machine kept in mRefreshState. dispatchTouchEvent
 * watches each gesture while the list sits at its top, stretches the header's top padding with the
 * pull and flips between PULL_TO_REFRESH and RELEASE_TO_REFRESH. A release past the threshold, or
 * a tap on the header, enters REFRESHING and calls the listener. The list then ignores pulls and
 * taps until the owner calls onRefreshComplete, which resets the header and scrolls it away.
 */
package cn.elvalia.weiboc.ui.module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvalia.weiboc.R;

/**
 * A ListView whose row 0 is a refresh header. Tapping the header, or pulling it down past its own
 * height and letting go, calls the OnRefreshListener. Every other row is the adapter's, one
 * position further down.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * TAP_TO_REFRESH is the idle state set by resetHeader; REFRESHING lasts from prepareForRefresh
	 * until onRefreshComplete.
	 */
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private OnRefreshListener mOnRefreshListener;

	private View mRefreshView;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewText;

	private int mRefreshState;
	/**
	 * The header's top padding from the layout; pulls add to it and every reset returns to it.
	 */
	private int mRefreshOriginalTopPadding;
	/** Y of the touch when the header was first fully shown in this gesture, or -1. */
	private float mPullStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRefreshView = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header, this, false);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap while refreshing is ignored, so one refresh never starts another.
				if (mRefreshState != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		// Added in every constructor, so the header is always position 0 and adapter rows start at
		// 1.
		addHeaderView(mRefreshView);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture measures its pull from scratch.
			mPullStartY = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move counts only when no refresh is running, the first visible row is the header
			// and its top is at or below the list's top, that is, the header is fully shown.
			if (mRefreshState != REFRESHING && getFirstVisiblePosition() == 0
					&& mRefreshView.getTop() >= 0) {
				if (mPullStartY < 0) {
					mPullStartY = event.getY();
				}
				// The header grows by half the finger's travel past the point where it was
				// fully shown.
				int pull = (int) ((event.getY() - mPullStartY) / 2);
				// With the header first fully shown at y 100 and the finger now at y 260, pull is
				// 80; moving back above 100 gives a negative value, clamped to 0.
				if (pull < 0) {
					pull = 0;
				}
				mRefreshView.setPadding(mRefreshView.getPaddingLeft(),
						mRefreshOriginalTopPadding + pull,
						mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
				// Release is armed past half the header's height, so a 60-pixel header needs a
				// pull above 30; pull > 0 keeps a header of height 0 from arming at once.
				if (pull > mRefreshView.getHeight() / 2 && pull > 0) {
					setState(RELEASE_TO_REFRESH);
				} else {
					setState(PULL_TO_REFRESH);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullStartY = -1;
			// Only a real lift starts a refresh; a cancelled gesture past the threshold is reset
			// like a short pull.
			if (mRefreshState == RELEASE_TO_REFRESH
					&& event.getAction() == MotionEvent.ACTION_UP) {
				prepareForRefresh();
				onRefresh();
			} else if (mRefreshState == PULL_TO_REFRESH
					|| mRefreshState == RELEASE_TO_REFRESH) {
				resetHeader();
				// Scrolls the header back out of view after an abandoned pull.
				setSelection(1);
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private void setState(int state) {
		// Skips redundant text and rotation updates, since this runs on every move event.
		if (mRefreshState == state) {
			return;
		}
		mRefreshState = state;
		if (state == RELEASE_TO_REFRESH) {
			mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
			mRefreshViewImage.setRotation(180);
		} else {
			mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
			mRefreshViewImage.setRotation(0);
		}
	}

	private void resetHeader() {
		mRefreshState = TAP_TO_REFRESH;
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshViewText.setText(R.string.pull_to_refresh_tap_label);
		mRefreshViewImage.setRotation(0);
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setVisibility(View.GONE);
	}

	/**
	 * Shows the refreshing state in the header.
	 */
	public void prepareForRefresh() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		// Set last; until resetHeader changes it, pulls and taps are ignored.
		mRefreshState = REFRESHING;
	}

	private void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * Restores the header and scrolls it out of sight.
	 */
	public void onRefreshComplete() {
		resetHeader();
		// Scrolls only if the header is on screen, so a user who has scrolled down stays where
		// they are.
		if (getFirstVisiblePosition() == 0) {
			setSelection(1);
		}
	}
}

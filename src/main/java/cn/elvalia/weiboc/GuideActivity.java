/*
 * Flips through the guide pages of a ViewFlipper. A tap on any page other than last_whatsnew shows
 * the next page; a tap on that page, or Back, calls endGuide. endGuide opens the entry grid only
 * when the starting intent carried FLAG_ACTIVITY_CLEAR_TOP, and it always finishes the guide.
 */
package cn.elvalia.weiboc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import cn.elvalia.weiboc.activity.WeiboEntryActivity;

/**
 * Guide pages, shown after an install or upgrade and from the menus. A tap turns the page; the
 * last page (or Back) ends the guide. Started by the splash (FLAG_ACTIVITY_CLEAR_TOP), it then
 * opens the entry grid and passes on "NEW_VERSION".
 */
public class GuideActivity extends Activity {

	private ViewFlipper mFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whatsnew);
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mFlipper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mFlipper.getCurrentView().getId() == R.id.last_whatsnew) {
					endGuide();
				} else {
					mFlipper.showNext();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back skips the remaining pages and goes through endGuide, which does the finishing.
		endGuide();
	}

	private void endGuide() {
		Intent from = getIntent();
		if ((from.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			Intent intent = new Intent(this, WeiboEntryActivity.class);
			// A missing extra is passed on as false.
			intent.putExtra("NEW_VERSION", from.getBooleanExtra("NEW_VERSION", false));
			startActivity(intent);
		}
		finish();
	}
}

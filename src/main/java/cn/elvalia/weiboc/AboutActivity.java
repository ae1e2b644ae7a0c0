/*
 * Shows the about screen: once the base setup succeeds, it loads the layout, gives the header only
 * a back button, and fills one text view with the application name, a space and the version name
 * from ElvaliaMBlogControl.
 */
package cn.elvalia.weiboc;

import android.os.Bundle;
import android.widget.TextView;

import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;

/**
 * About screen: the application name and its version.
 */
public class AboutActivity extends WithHeaderActivity {

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.about);
			initHeader(HEADER_STYLE_ONLYBACK);
			setHeaderTitle(R.string.omenu_about);
			TextView about = (TextView) findViewById(R.id.about);
			String version = ElvaliaMBlogControl.getInstance(getApplicationContext()).getAppVersionName(this);
			about.setText(getString(R.string.app_name) + " " + version);
			return true;
		}
		// A false return from the base is passed on, and no layout is set.
		return false;
	}
}

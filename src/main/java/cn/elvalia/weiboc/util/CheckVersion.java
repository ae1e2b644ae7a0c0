/*
 * Keeps the last-run version code in default SharedPreferences to detect the first run after an
 * install or upgrade. checkVersion sends the app version name and MFG to the backend, blocks on
 * the network and records when it ran. check only shows the update dialog; the caller decides when
 * to call it.
 */
package cn.elvalia.weiboc.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.control.GetParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run detection and the weekly question to the backend whether a newer release exists.
 */
public class CheckVersion {
	private static final String TAG = "CheckVersion";
	/** Backend answer: ResultBoolean true when a newer release than sw_ver exists, ResultObj its version name. */
	private static final String CHECK_URL = "http://t.mblogctl.example/checkversion.aspx";
	/** Version code that last ran; a different one means first run after install or upgrade. */
	private static final String GUIDE_VERSION = "guide_version";

	private final Context mContext;

	public CheckVersion(Context context) {
		mContext = context;
	}

	/**
	 * True once after each install or upgrade.
	 */
	public boolean isNewVersion() {
		int code;
		try {
			// The version code identifies the install; if the package cannot be looked up, the
			// result is false and nothing is stored.
			code = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The default -1 differs from any real version code on a fresh install. Storing the code
		// below makes every later call, in this run or later ones, return false until the code
		// changes.
		if (pref.getInt(GUIDE_VERSION, -1) == code) {
			return false;
		}
		pref.edit().putInt(GUIDE_VERSION, code).commit();
		return true;
	}

	/**
	 * Asks the backend whether a newer release exists and records the time of asking in
	 * Preferences.CHECK_TIME. Network call: run it off the UI thread.
	 */
	public boolean checkVersion() {
		boolean newer = false;
		try {
			ElvaliaMBlogControl control = ElvaliaMBlogControl.getInstance(mContext);
			List<GetParameter> parameters = new ArrayList<GetParameter>();
			parameters.add(new GetParameter("sw_ver", control.getAppVersionName(mContext)));
			parameters.add(new GetParameter("mfg", ElvaliaMBlogControl.MFG));
			// Any failure, network or parsing, is logged and leaves newer false.
			newer = control.isSuccess(control.get(CHECK_URL, parameters), 0);
		} catch (Exception e) {
			Log.e(TAG, "version check failed", e);
		}
		// The time is written even after a failure, so a failed attempt still counts as a check.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putLong(Preferences.CHECK_TIME, System.currentTimeMillis()).commit();
		return newer;
	}

	/**
	 * Offers the new release; "update" opens its download link.
	 */
	public void check() {
		new AlertDialog.Builder(mContext).setMessage(R.string.new_version)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String url = ElvaliaMBlogControl.getInstance(mContext).getDownloadRes(true);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// mContext may be a non-activity context, and starting an activity from
						// one requires a new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}

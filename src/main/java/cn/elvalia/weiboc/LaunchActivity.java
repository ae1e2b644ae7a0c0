/*
 * Splash screen that installs the crash handler and holds the logo for one second before starting
 * SplashTask. In the background, the task loads the "wangyi" configuration and fetches keys when
 * the network is available. It then picks GuideActivity when CheckVersion reports a new version,
 * or WeiboEntryActivity otherwise, and may attach a version-check result. The listener starts that
 * intent and finishes the splash, so the splash is not kept behind the next screen.
 */
package cn.elvalia.weiboc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.util.CheckVersion;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;
import cn.elvalia.weiboc.util.Utils;

public class LaunchActivity extends Activity {

	CheckVersion mCheckVersion;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		setContentView(R.layout.launch);
		LinearLayout logo = (LinearLayout) findViewById(R.id.logo);
		// Alpha from 1.0 to 1.0 leaves the logo unchanged; the animation only serves as a
		// one-second delay before the task starts.
		AlphaAnimation aanim = new AlphaAnimation(1.0F, 1.0F);
		aanim.setDuration(1000L);
		logo.startAnimation(aanim);
		mCheckVersion = new CheckVersion(this);
		aanim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Starts the task only if none is running, so a second animation end cannot launch
				// it twice.
				if ((mLaunchTask == null) || (mLaunchTask.getStatus() != AsyncTask.Status.RUNNING)) {
					mLaunchTask = new SplashTask();
					mLaunchTask.setListener(mLaunchListener);
					mLaunchTask.execute(new TaskParams[0]);
				}

			}
		});
	}

	GenericTask mLaunchTask;
	/**
	 * Written by SplashTask on its background thread and read in onPostExecute; every path of the
	 * task sets it before returning OK.
	 */
	Intent intent;
	private TaskListener mLaunchListener = new TaskAdapter() {

		public void onPreExecute(GenericTask task) {
		}

		public void onPostExecute(GenericTask task, TaskResult result) {
			startActivity(intent);
			finish();
		}

		public String getName() {
			return "LaunchTask";
		}
	};

	private class SplashTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			ConfigUtil.getInstance("wangyi");
			if (Utils.isNetworkAvailable(LaunchActivity.this)) {
				ElvaliaMBlogControl control = ElvaliaMBlogControl.getInstance(LaunchActivity.this);
				control.getKeys();
			}
			if (mCheckVersion.isNewVersion()) {
				intent = new Intent(LaunchActivity.this, GuideActivity.class);
			} else {
				intent = new Intent(LaunchActivity.this, WeiboEntryActivity.class);
			}
			// CLEAR_TOP removes any copy of the target activity's above-stack activities if it is
			// already in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this);
			// Version checking is on unless the "check_version" preference was set to false.
			boolean isTurnOn = preferences.getBoolean("check_version", true);
			// Check for a new version at most once a week
			boolean isAlarm = System.currentTimeMillis() > preferences.getLong("check_time", 0) + 604800000L;
			if (isTurnOn && isAlarm) {
				intent.putExtra("NEW_VERSION", mCheckVersion.checkVersion());
			}
			return TaskResult.OK;
		}
	}
}

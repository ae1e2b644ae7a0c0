/*
 * Shows the settings screen built from R.xml.preferences, plus two dialogs opened by clicks on
 * particular preferences. Clicking "remind_category" loads five reminder flags from the "REMIND"
 * preferences into select and shows a multi-choice dialog; ticks change select, and the close
 * button writes all five flags back. Clicking "clear_cache" asks for confirmation, then shows a
 * progress dialog whose creation starts deleting cache directories in the background, and the
 * result toast dismisses it. A change to "font_size" is announced by a broadcast.
 */
package cn.elvalia.weiboc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import cn.elvalia.weiboc.util.UncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;

public class PreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private final int MUTI_CHOICE_DIALOG = 1;
	private final int CLEAR_CACHE_DIALOG = 2;
	private final int CLEAR_CACHE_ING_DIALOG = 3;
	/**
	 * Indexes map to new_status, mention_me, comments_only, dm_only and new_fans in that order,
	 * and the count has to match the items in entries_muti_select_list_preference.
	 */
	private boolean[] select = new boolean[5];
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	                
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		
		// Set before anything else, so the caller gets RESULT_OK however the screen is left.
		setResult(RESULT_OK);
		addPreferencesFromResource(R.xml.preferences);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case MUTI_CHOICE_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pref_setting_notify);
			DialogInterface.OnMultiChoiceClickListener mutiListener = new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean isChecked) {
					select[which] = isChecked;
				}
			};

			builder.setMultiChoiceItems(R.array.entries_muti_select_list_preference,
					select, mutiListener);
			DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// All five flags are written on close, changed or not, so REMIND always ends
					// up holding the whole set.
					SharedPreferences mPreferences = getSharedPreferences(
							"REMIND", MODE_PRIVATE);
					SharedPreferences.Editor edit = mPreferences.edit();
					edit.putBoolean("new_status", select[0]);
					edit.putBoolean("mention_me", select[1]);
					edit.putBoolean("comments_only", select[2]);
					edit.putBoolean("dm_only", select[3]);
					edit.putBoolean("new_fans", select[4]);
					edit.commit();

				}
			};
			builder.setPositiveButton(R.string.register_close, btnListener);
			dialog = builder.create();
			break;
		case CLEAR_CACHE_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.clear_pic_cache_msg)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked OK so do some stuff */
									// Removed first, so that onCreateDialog builds it again and
									// starts a new clearing each time.
									removeDialog(CLEAR_CACHE_ING_DIALOG);
									showDialog(CLEAR_CACHE_ING_DIALOG);
								}
							})
					.setNegativeButton(R.string.general_lable_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case CLEAR_CACHE_ING_DIALOG:
			// Building this dialog is what starts the clearing, so doClearCache runs each time
			// onCreateDialog creates it, not on every showDialog call.
			mProgressDialog = new ProgressDialog(PreferencesActivity.this);
			mProgressDialog.setMessage(getString(R.string.clear_pic_cache_ing));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			doClearCache();
			dialog = mProgressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String key = preference.getKey();
		if (key != null) {
			if (key.equals("remind_category")) {
				SharedPreferences mPreferences = getSharedPreferences("REMIND",
						MODE_PRIVATE);
				// When nothing has been saved yet, new_status defaults to off and the other four
				// default to on.
				select[0] = mPreferences.getBoolean("new_status", false);
				select[1] = mPreferences.getBoolean("mention_me", true);
				select[2] = mPreferences.getBoolean("comments_only", true);
				select[3] = mPreferences.getBoolean("dm_only", true);
				select[4] = mPreferences.getBoolean("new_fans", true);
				showDialog(MUTI_CHOICE_DIALOG);
			} else if (key.equals("clear_cache")) {
				showDialog(CLEAR_CACHE_DIALOG);
			}

		}
		// Always passes on to the superclass, so every preference keeps its default click
		// handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equalsIgnoreCase("font_size")) {
			// Only font_size changes are broadcast, as "action.elvalia.fontsizechange"; all other
			// keys are ignored here.
			sendBroadcast(new Intent("action.elvalia.fontsizechange"));
		}

	}

	private void doClearCache() {
		AsyncTask<String, ProgressDialog, Boolean> asyn = new AsyncTask<String, ProgressDialog, Boolean>() {
			@Override
			protected Boolean doInBackground(String... urls) {
				// Clearing is attempted only while external storage is mounted, and false leads to
				// the failure toast. An IOException during deletion is only logged and still
				// reports success.
				boolean isSDCardExist = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);
				if (isSDCardExist) {
					try {
						// Clears the weibokong folder under the external storage root and then the
						// image manager's cache path.
						del(Environment.getExternalStorageDirectory()
								+ "/weibokong/");
						del(WeiboConApplication.mImageManager.getCachePath());
					} catch (IOException e) {
						Log.e("ClearCache", e.getMessage(), e);
					}
					return true;
				} else {
					return false;
				}

			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					showToast(getString(R.string.clear_pic_cache_sucsses));
				} else {
					showToast(getString(R.string.clear_pic_cache_faired));
				}
			}

		};
		asyn.execute();
	}

	private void showToast(String msg) {
		// The toast shows only while the progress dialog is still up; if the user cancelled it,
		// the result is dropped without notice.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Does nothing for a missing path or a plain file. An empty directory is deleted. Otherwise
	 * each child is deleted, and child directories are emptied recursively first so that their own
	 * delete can succeed.
	 */
	public void del(String filepath) throws IOException {
		File f = new File(filepath);
		if (f.exists() && f.isDirectory()) {
			if (f.listFiles().length == 0) {
				f.delete();
			} else {
				File delFile[] = f.listFiles();
				int i = f.listFiles().length;
				for (int j = 0; j < i; j++) {
					if (delFile[j].isDirectory()) {
						del(delFile[j].getAbsolutePath());
					}
					delFile[j].delete();
				}
			}
		}

	}
}

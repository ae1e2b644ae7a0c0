/*
 * Base screen for the app's activities. On creation it installs a crash handler and runs the
 * _onCreate hook that subclasses extend. It then listens for connectivity changes and starts a
 * background login check. It hands out the database, API client, image manager and preferences
 * held on WeiboConApplication. It builds a common options menu with settings, help, about and
 * sign-out, and offers helpers for a progress dialog and a logout confirmation. The login task's
 * listener compares the server's update stamp with the stored one and shows the server message
 * only when the stamp changed.
 */
package cn.elvalia.weiboc.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.AboutActivity;
import cn.elvalia.weiboc.ChangeBackgroundActivity;
import cn.elvalia.weiboc.GuideActivity;
import cn.elvalia.weiboc.PreferencesActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConActivity;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.FollowerDatabase;
import cn.elvalia.weiboc.data.db.UserInfoDatabase;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.data.db.WeiboConDatabase;
import cn.elvalia.weiboc.service.ClearCacheService;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;
import cn.elvalia.weiboc.util.Utils;

import bravelio.Weibo;
import org.json.JSONObject;

public class BaseActivity extends Activity {
    protected SharedPreferences mPreferences;

    /**
     * Options menu item ids. The base menu adds CHANGEBG, PREFERENCES, HELP, ABOUT and LOGOUT;
     * subclasses such as CommentListActivity handle REPLIES, TWEETS and DM in their own
     * onOptionsItemSelected.
     */
    protected static final int OPTIONS_MENU_ID_LOGOUT = 1;

    protected static final int OPTIONS_MENU_ID_PREFERENCES = 2;

    protected static final int OPTIONS_MENU_ID_ABOUT = 3;

    protected static final int OPTIONS_MENU_ID_SEARCH = 4;

    protected static final int OPTIONS_MENU_ID_REPLIES = 5;

    protected static final int OPTIONS_MENU_ID_DM = 6;

    protected static final int OPTIONS_MENU_ID_TWEETS = 7;

    protected static final int OPTIONS_MENU_ID_TOGGLE_REPLIES = 8;

    protected static final int OPTIONS_MENU_ID_FOLLOW = 9;

    protected static final int OPTIONS_MENU_ID_UNFOLLOW = 10;

    protected static final int OPTIONS_MENU_ID_IMAGE_CAPTURE = 11;

    protected static final int OPTIONS_MENU_ID_PHOTO_LIBRARY = 12;
    
    protected static final int OPTIONS_MENU_ID_CHANGEBG = 13;
    
    protected static final int OPTIONS_MENU_ID_STYLE = 14;
    
    protected static final int OPTIONS_MENU_ID_HELP = 15;

    /**
     * onActivityResult matches this code to rerun manageUpdateChecks after the settings screen
     * returns.
     */
    protected static final int REQUEST_CODE_PREFERENCES = 1;

    /**
     * Request code used by launchActivity; onActivityResult here takes no action for it.
     */
    protected static final int REQUEST_CODE_LAUNCH_ACTIVITY = 0;

    private static final int RESULT_LOGOUT = 2;

    /**
     * onCreateOptionsMenu adds the change-background item only when this equals
     * "WeiboEntryActivity"; subclasses set it through setActivityOfName.
     */
    private String activityOfName;

    protected String getActivityOfName() {
        return activityOfName;
    }

    protected void setActivityOfName(String activityOfName) {
        this.activityOfName = activityOfName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This replaces the process-wide default handler each time any subclass is created; it
        // covers every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(BaseActivity.this));
        // The hook runs after super.onCreate and before the receiver and the login task are set
        // up, so subclasses build their views here.
        _onCreate(savedInstanceState);

        Runtime.getRuntime().gc();
        
        // For callbacks when network state changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy. Every created instance registers once, so
        // every instance must reach onDestroy to release the receiver.
        registerReceiver(mNetworkStateReceiver, filter);

        mPreferences = WeiboConApplication.mPref;
        // Each created activity starts its own login check. The listener reads msg and updt back
        // through this field, so the field must still point at this task when the task finishes.
        mLoginTask = new LoginTask();
        mLoginTask.setListener(mLoginTaskListener);
        mLoginTask.execute();
    }

    /**
     * Returns true so that overrides can call super first and continue only on true.
     * requestWindowFeature must be called before any setContentView, which is why subclasses set
     * their content after this call.
     */
    protected boolean _onCreate(Bundle savedInstanceState) {
        mPreferences = WeiboConApplication.mPref;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
        return true;
    }

    GenericTask mLoginTask;

    /**
     * These getters return the application-wide shared instances, not per-activity copies.
     */
    public WeiboConDatabase getDb() {
        return WeiboConApplication.mDb;
    }

    public FollowerDatabase getFollowerDb() {
        return WeiboConApplication.fDb;
    }

    public UserInfoDatabase getUserInfoDb() {
        return WeiboConApplication.uDb;
    }

    public Weibo getApi() {
        return WeiboConApplication.mApi;
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        unregisterReceiver(mNetworkStateReceiver);
        // A notice that comes after the screen is gone would be shown on a dead window.
        if (mLoginTask != null && mLoginTask.getStatus() == GenericTask.Status.RUNNING) {
            mLoginTask.cancel(true);
        }
    }

    /**
     * Counts as logged in when the shared API client holds a user id; checkIsLogedIn instead looks
     * in the token table.
     */
    protected boolean isLoggedIn() {
        return getApi().getUserId() != null;
    }

    public ImageManager getImageManager() {
        return WeiboConApplication.mImageManager;
    }

    /**
     * Asks for confirmation first. On OK it unschedules the background service, starts cache
     * clearing and cancels its notification. It then opens WeiboEntryActivity with "finish" set to
     * true and FLAG_ACTIVITY_CLEAR_TOP, which removes any activities above that one in the task,
     * and finishes this screen. Cancel only dismisses the dialog.
     */
    public void logout() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.sure_exit)
                .setPositiveButton(R.string.general_lable_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                WeibokongService.unschedule(BaseActivity.this);
                                startService(new Intent(BaseActivity.this, ClearCacheService.class));
                                WeibokongService.cancelNotification(BaseActivity.this);

                                Intent intent = new Intent();
                                intent.putExtra("finish",true);
                                intent.setClass(BaseActivity.this, WeiboEntryActivity.class);
                               intent
                                 .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        })
                .setNeutralButton(R.string.general_lable_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Reads the "check_updates" preference, which defaults to false. When it is on,
     * WeibokongService is started; otherwise its schedule is removed.
     */
    protected void manageUpdateChecks() {
        boolean isEnabled = mPreferences.getBoolean("check_updates", false);
        if (isEnabled) {
            startService(new Intent(this, WeibokongService.class));
        } else {
            WeibokongService.unschedule(this);
        }
    }
    
    /**
     * The single dialog that showDialog reuses across calls.
     */
    public Dialog dialog ;
    /**
     * On each connectivity broadcast that finds no network, the schedule is always removed. The
     * shared Utils.notifyCount limits the toasts: counts 0, 1 and 2 show one, 3 through 15 stay
     * silent, and at 16 the count resets to 0 and is then incremented to 1. After that, toasts
     * appear again at counts 1 and 2.
     */
    BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utils.isNetworkAvailable(getApplicationContext())) {
                if (Utils.notifyCount < 3) {
                    Toast.makeText(BaseActivity.this, R.string.network_error,
                            Toast.LENGTH_SHORT).show();
                } else if (Utils.notifyCount > 15) {
                    Utils.notifyCount = 0;
                }
                // 网络不可用，去除调度
                WeibokongService.unschedule(getApplicationContext());


                Utils.notifyCount++;
            }
        }
    };

    /**
     * Reports the highest id the base menu uses, 15 (HELP).
     */
    protected int getLastOptionMenuId() {
        return OPTIONS_MENU_ID_HELP;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if ("WeiboEntryActivity".equals(activityOfName)) {
            menu
                    .add(0, OPTIONS_MENU_ID_CHANGEBG, 0, R.string.omenu_changebg)
                    .setIcon(android.R.drawable.ic_menu_gallery);   
        }
		// Every item uses group 0 and order 0, so the items appear in the order they are added.
		menu
				.add(0, OPTIONS_MENU_ID_PREFERENCES, 0,
						R.string.omenu_settings).setIcon(
						android.R.drawable.ic_menu_preferences);
        menu.add(0, OPTIONS_MENU_ID_HELP, 0, R.string.guide_title).setIcon(
                android.R.drawable.ic_menu_help);
        menu.add(0, OPTIONS_MENU_ID_ABOUT, 0, R.string.omenu_about).setIcon(
                android.R.drawable.ic_menu_info_details);
		menu.add(0, OPTIONS_MENU_ID_LOGOUT, 0, R.string.omenu_signout).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Ids not handled here go to Activity's default handling, and its return value is passed
        // on.
        switch (item.getItemId()) {
            case OPTIONS_MENU_ID_CHANGEBG: {
                startActivity(new Intent(this, ChangeBackgroundActivity.class));
                break;
            }
            case OPTIONS_MENU_ID_PREFERENCES: {

                Intent launchPreferencesIntent = new Intent().setClass(this,
                        PreferencesActivity.class);

                // Make it a subactivity so we know when it returns
                startActivityForResult(launchPreferencesIntent,
                        REQUEST_CODE_PREFERENCES);
                break;
            }
            case OPTIONS_MENU_ID_HELP: {
                startActivity(new Intent(this, GuideActivity.class));
                break;
            }
            case OPTIONS_MENU_ID_ABOUT: {
                startActivity(new Intent(this, AboutActivity.class));
                break;
            }
            case OPTIONS_MENU_ID_LOGOUT: {
                logout();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Results for REQUEST_CODE_LAUNCH_ACTIVITY reach onActivityResult, which ignores them.
     */
    protected void launchActivity(Intent intent) {
       startActivityForResult(intent, REQUEST_CODE_LAUNCH_ACTIVITY);
    }

    protected void launchDefaultActivity() {
        Intent intent = new Intent();
        intent.setClass(this, WeiboConActivity.class);
        startActivity(intent);
    }

    /**
     * 根据URI取出文件的实际路径
     */
    private String getRealPathFromURI(Uri contentUri) {
        // Asks the media provider for the file-path column of the URI and reads the first row. If
        // no row comes back, moveToFirst returns false and getString throws.
        String[] proj = {
            MediaStore.Images.Media.DATA
        };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return from the settings screen reapplies the update-check schedule;
        // any other result code leaves the schedule as it is.
        if (requestCode == REQUEST_CODE_PREFERENCES && resultCode == Activity.RESULT_OK) {
            // 用户修改了设置选项
            manageUpdateChecks();
        }
    }

    /**
     * Returns true when the token table holds a last login for the current account type with the
     * PERSONAL kind. Each call opens a new UserTokenTable.
     */
    protected boolean checkIsLogedIn() {

        UserTokenTable utTable = new UserTokenTable(this);
        UserToken u = utTable.getLastLoginId(ConfigUtil.currentUserType, String.valueOf(UserTokenTable.PERSONAL));

        if (u != null) {
            return true;
        }

        return false;
    }

    /**
     * With show true, the dialog is created on first use; later calls dismiss it and show it
     * again. A fresh dialog_pb layout is inflated on every call, and when resId is not null it is
     * put into hold_title. With show false, any existing dialog is dismissed.
     */
    protected void showDialog(boolean show, String resId) {

        if (show) {
            if (dialog == null)
                dialog = new AlertDialog.Builder(this).create();
            else
                dialog.dismiss();
            dialog.show();
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_pb,
                    null);
            if (resId != null) {
                TextView textView = (TextView) layout.findViewById(R.id.hold_title);
                textView.setText(resId);
            }
            // Set after show(), since AlertDialog installs its own layout when it is first shown
            // and would otherwise replace this one.
            dialog.getWindow().setContentView(layout);
        } else {
            if (dialog != null) dialog.dismiss();
        }
    }
    
    /**
     * Runs ElvaliaMBlogControl.login off the UI thread and keeps the reply's "msg" and "updt"
     * values for the listener. It returns OK only when updt differs from the stored
     * "activity_time", whose default is the text "null". For example, with nothing stored and an
     * updt of "abc", the result is OK. If the stamps match, or any exception occurs, the result is
     * FAILED.
     */
    class LoginTask extends GenericTask {
        private String msg;
        private String updt;

        public String getMsg() {
            return msg;
        }

        public String getUpdt() {
            return updt;
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            ElvaliaMBlogControl ctr = new ElvaliaMBlogControl(BaseActivity.this);
            JSONObject obj = null;
            try {
                obj = ctr.login();
                // A missing key makes get throw JSONException, and a null reply causes a
                // NullPointerException; both are caught and give FAILED.
                msg = obj.get("msg").toString();
                updt = obj.get("updt").toString();
                String local_time = mPreferences.getString("activity_time", "null");
                if (!local_time.equals(updt)) {
                    return TaskResult.OK;
                }
            } catch (Exception e) {
                return TaskResult.FAILED;
            }
            return TaskResult.FAILED;
        }

    }

    /**
     * On OK, the message and stamp are saved under activity_msg and activity_time, so the next
     * check with the same stamp returns FAILED and the notice is not shown again.
     */
    private TaskListener mLoginTaskListener = new TaskAdapter() {
        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                String msg = ((LoginTask) mLoginTask).getMsg();
                String updt = ((LoginTask) mLoginTask).getUpdt();
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("activity_msg", msg);
                editor.putString("activity_time", updt);
                editor.commit();
                // 显示
                showActivityDialog(msg);
            }
        }

        public String getName() {
            return "LoginTask";
        }
    };

    /**
     * The button's handler is empty; pressing an AlertDialog button closes the dialog anyway.
     */
    private void showActivityDialog(String msg) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

}

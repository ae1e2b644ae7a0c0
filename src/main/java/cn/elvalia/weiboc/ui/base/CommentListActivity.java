/*
 * Base for screens that list the comments on one post, which arrives as the BlogId and BlogName
 * intent extras. Subclasses supply the layout, the ListView, the adapter and the comment at a
 * given row; this class sets up the view in _onCreate. It registers the list for a long-press
 * context menu and rebinds the rows when a font-size broadcast arrives. Replies and direct
 * messages depend on ConfigUtil.currentUserType. settingLogin switches the shared API client and
 * preferences to a stored user token.
 */
package cn.elvalia.weiboc.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvalia.weiboc.DmActivity;
import cn.elvalia.weiboc.MentionActivity;
import cn.elvalia.weiboc.ProfileActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConActivity;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;

import bravelio.Weibo;

/**
 * WeiboC评论界面抽象类。
 */
public abstract class CommentListActivity extends WithHeaderActivity implements Refreshable {
    static final String TAG = "CommentListActivity";

    protected static final int STATE_ALL = 0;

    /**
     * Context item ids, offset from Menu.FIRST; onContextItemSelected dispatches on these three
     * values.
     */
    public static final int CONTEXT_REPLY_ID = Menu.FIRST + 1;

    public static final int CONTEXT_DM_ID = Menu.FIRST + 2;

    public static final int CONTEXT_MORE_ID = Menu.FIRST + 3;

    static final int DIALOG_WRITE_ID = 0;

    protected static final String SIS_RUNNING_KEY = "running";

    private String BlogId;
    private String BlogName;

    protected TextView mProgressText;


    @Override
    protected boolean _onCreate(Bundle savedInstanceState) {
        // The layout is set only after the base hook has requested the window features, because
        // those requests must come before setContentView.
        if (super._onCreate(savedInstanceState)) {
            setContentView(getLayoutId());
            // Either extra is null when the starting intent did not supply it; BlogId is passed as
            // the reply target below.
            BlogId = getIntent().getStringExtra("BlogId");
            BlogName = getIntent().getStringExtra("BlogName");
            mProgressText = (TextView) findViewById(R.id.progress_text);

            setupState();


            registerForContextMenu(getCommentList());

            // Registered once per instance and released in onDestroy.
            registerReceiver(mFontSizeReceiver, new IntentFilter(WeiboConListActivity.FONT_SIZE_ACTION));
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkIsLogedIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFontSizeReceiver);
    }

    /**
     * @return {@link ListView} object associated with current activity.
     */
    protected abstract ListView getCommentList();

    /**
     * May return null for a row; both context-menu methods then log a warning instead of acting.
     */
    protected abstract Comment getContextItemComment(int position);

    /** Binds the rows again at the new font_size (see WeiboConListActivity.FONT_SIZE_ACTION). */
    private final BroadcastReceiver mFontSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getTweetAdapter().refresh();
        }
    };

    protected abstract TweetAdapter getTweetAdapter();


    @Override
    public void onCreateContextMenu(ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // When useBasicMenu is false, only the superclass's context menu entries remain.
        if (useBasicMenu()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Comment comment = getContextItemComment(info.position);
            if (comment == null) {
                Log.w(TAG, "Selected item not available.");
            } else {
                menu.setHeaderTitle(R.string.weiboc_dialog_title);
                menu.add(0, CONTEXT_MORE_ID, 0, getResources().getString(
                        R.string.cmenu_read_user_profile));
                menu.add(0, CONTEXT_REPLY_ID, 0, R.string.weibo_reply_title);
                // For "qq", the direct-message entry appears unless commentnick equals the user's
                // own id. "sina" never gets the entry. Every other type compares commentuid with
                // the user's own id instead.
                if ("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
                    if (!comment.commentnick.equals(WeiboConApplication.getMyselfId())) {
                        menu.add(0, CONTEXT_DM_ID, 0, R.string.cmenu_direct_message);
                    }
                } else if ("sina".equalsIgnoreCase(ConfigUtil.currentUserType)) {
                    
                } else {
                    if (!comment.commentuid
                            .equals(WeiboConApplication.getMyselfId())) {
                        menu.add(0, CONTEXT_DM_ID, 0,
                                R.string.cmenu_direct_message);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The comment is looked up again from the long-pressed row's position, because only the
        // menu info carries it to this callback.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        Comment comment = getContextItemComment(info.position);
        boolean returnVal = true;

        if (comment == null) {
            Log.w(TAG, "Selected item not available.");
            returnVal = super.onContextItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case CONTEXT_REPLY_ID:
                    Intent reply = new Intent();
                    // The reply intent's arguments differ by account type: qq passes (commentuid,
                    // BlogId, BlogId); wangyi and sina pass (commentnick, commentid, BlogId); any
                    // other type passes (commentnick, BlogId, BlogId).
                    if ("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
                        reply = EditActivity.createNewReplyIntent(comment.commentuid, BlogId,
                                BlogId);
                    } else if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)) {
                        reply = EditActivity.createNewReplyIntent(comment.commentnick, comment.commentid, BlogId);
                    } else if ("sina".equalsIgnoreCase(ConfigUtil.currentUserType)) {
                        reply = EditActivity.createNewReplyIntent(comment.commentnick, comment.commentid, BlogId);
                    } else {
                        reply = EditActivity.createNewReplyIntent(comment.commentnick, BlogId, BlogId);
                    }
                    startActivity(reply);
                    break;
                case CONTEXT_DM_ID:

                    // Every account type addresses direct messages by commentuid, with the
                    // localized "message" string as the second argument.
                    launchActivity(EditActivity.createDMessageIntent(comment.commentuid,getString(R.string.message)));
                    break;
                case CONTEXT_MORE_ID:
                    Intent userProfile = ProfileActivity.createIntent(comment.commentuid);
                    launchActivity(userProfile);
                    break;
                default:{
                    returnVal = super.onContextItemSelected(item);
                    break;
                }
            }
        }

        return returnVal;
    }

    /**
     * The base options menu adds none of REPLIES, TWEETS or DM, so these cases act only when a
     * subclass adds such items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case OPTIONS_MENU_ID_REPLIES: {
                launchActivity(MentionActivity.createIntent(this));
                break;
            }

            case OPTIONS_MENU_ID_TWEETS:
                launchActivity(WeiboConActivity.createIntent(this));
                break;
            case OPTIONS_MENU_ID_DM: {
                launchActivity(DmActivity.createIntent());
                break;
            }

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    protected abstract void setupState();

    protected abstract int getLayoutId();

    protected abstract boolean useBasicMenu();


    private void draw() {
        getTweetAdapter().refresh();
    }
    
    private void goTop() {
        // Selects adapter position 1, the second row, not position 0.
        getCommentList().setSelection(1);
    }

    protected void adapterRefresh() {
        getTweetAdapter().refresh();
    }

    
    /**
     * Replaces the application-wide API client with a new one that holds the user's token, secret
     * and id. It then writes the credentials into the default shared preferences and stamps the
     * last DM and follower refresh times with the current time.
     */
    protected void settingLogin(UserToken user) {
        
        ConfigUtil.getInstance(user.getChannel());
        WeiboConApplication.mApi = new Weibo();
        WeiboConApplication.mApi.setToken(user.getToken(), user.getSecret());
        WeiboConApplication.mApi.setUserId(user.getUser_id());

        WeiboConApplication.mPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
        editor.putString("username", user.getUserName());
        editor.putString("accesstoken", user.getToken());
        editor.putString("access_secret", user.getSecret());
        editor.putString("current_user_id", user.getUser_id());
        editor.putLong("last_dm_refresh", Utils.getNowTime());
        editor.putLong("last_followers_refresh", Utils.getNowTime());
        // commit writes the preferences synchronously before the method returns.
        editor.commit();
        
    }
    
    protected abstract String getActivityTitle();
    
}

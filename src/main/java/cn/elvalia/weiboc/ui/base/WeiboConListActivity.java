/*
 * Base for screens that list tweets: subclasses supply the layout, list, adapter, page type and
 * how a list position maps to a Tweet, and this class connects them to the long-press menu, item
 * clicks and a font-size broadcast. Menu choices open reply, repost, direct-message or profile
 * screens, or start a background favorite task. Before reply, repost or message, the tweet owner's
 * channel login is made the active account. That switch replaces the static API object on the
 * application and rewrites default shared preferences. Favorite results come back through a
 * listener that reads the shared currentAction field to choose the message.
 */
package cn.elvalia.weiboc.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.BrowseActivity;
import cn.elvalia.weiboc.DmActivity;
import cn.elvalia.weiboc.MentionActivity;
import cn.elvalia.weiboc.ProfileActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.StatusActivity;
import cn.elvalia.weiboc.WeiboConActivity;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.task.TweetCommonTask;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;

import bravelio.Weibo;

public abstract class WeiboConListActivity extends WithHeaderActivity
        implements Refreshable {

    /**
     * Item ids for the context menu, matched in onContextItemSelected; the largest, 8, is what
     * getLastContextMenuId reports.
     */
    public static final int CONTEXT_REPLY_ID = 2;
    public static final int CONTEXT_RETWEET_ID = 4;
    public static final int CONTEXT_DM_ID = 5;
    public static final int CONTEXT_MORE_ID = 6;
    public static final int CONTEXT_ADD_FAV_ID = 7;
    public static final int CONTEXT_DEL_FAV_ID = 8;

    protected TextView mProgressText;
    /**
     * Holds at most one favorite task at a time: doFavorite replaces it only when it is not
     * RUNNING, and onDestroy cancels a running one.
     */
    protected GenericTask mFavTask;
    // 记录当前要添加还是取消 是添加还是取消收藏
    String currentAction ;
    /**
     * Static, so shared by every instance of every subclass; the item-click handler sets it true
     * when a browse-type tweet's channel has a signed-in account and false when it has none.
     */
    public static boolean isLogin = true;

    /**
     * Maps the task result to an action: AUTH_ERROR logs out, OK refreshes the list and shows the
     * success text, IO_ERROR shows the failure text, and any other result shows nothing.
     */
    private TaskListener mFavTaskListener = new TaskAdapter() {

        @Override
        public String getName() {
            return "FavoriteTask";
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.AUTH_ERROR) {
                logout();
            } else if (result == TaskResult.OK) {
                onFavSuccess();
            } else if (result == TaskResult.IO_ERROR) {
                onFavFailure();
            }
        }
    };

    static final String TAG = "WeiboConListActivity";

    protected static final String SIS_RUNNING_KEY = "running";

    static final int DIALOG_WRITE_ID = 0;

    protected static final int STATE_ALL = 0;

    public static final String ADD_ACTION_STRING = "add";
    public static final String DEL_ACTION_STRING = "del";

    /**
     * Returns the highest context menu id defined in this class, 8.
     */
    protected int getLastContextMenuId() {
        return CONTEXT_DEL_FAV_ID;
    }

    protected abstract int getLayoutId();

    /**
     * The layout must be set before the progress text lookup. setupState runs after that and
     * before getTweetList is used for menu and click registration. When the superclass returns
     * false, no view is touched and false is passed on.
     */
    @Override
    protected boolean _onCreate(Bundle savedInstanceState) {
        if (super._onCreate(savedInstanceState)) {
            setContentView(getLayoutId());
            mProgressText = (TextView) findViewById(R.id.progress_text);
            setupState();
            registerForContextMenu(getTweetList());
            registerOnClickListener(getTweetList());
            registerReceiver(mFontSizeReceiver, new IntentFilter(FONT_SIZE_ACTION));
            return true;
        } else {
            return false;
        }
    }

    protected abstract void setupState();

    @Override
    protected void onResume() {
        super.onResume();
        checkIsLogedIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFontSizeReceiver);
        // A running favorite task is cancelled, with interruption allowed, so it does not go on
        // working after the screen is gone.
        if (mFavTask != null
                && mFavTask.getStatus() == AsyncTask.Status.RUNNING) {
            mFavTask.cancel(true);
        }
    }

    /** Sent by PreferencesActivity when font_size changes; the rows are bound again at the new size. */
    public static final String FONT_SIZE_ACTION = "action.elvalia.fontsizechange";

    /**
     * Registered in _onCreate and unregistered in onDestroy, so the adapter is refreshed only
     * while the screen exists.
     */
    private final BroadcastReceiver mFontSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getTweetAdapter().refresh();
        }
    };

    protected abstract TweetAdapter getTweetAdapter();

    protected abstract ListView getTweetList();

    protected abstract String getActivityTitle();

    protected abstract int getPageType();

    /**
     * Entries are added only when useBasicMenu is true and the owner's channel counts as signed in
     * (see isLogin); otherwise the menu holds only what the superclass added.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // The list is registered through registerForContextMenu, so the menu info is the adapter
        // kind and carries the pressed row's position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Tweet tweet = getContextItemTweet(info.position);
        // 如果tweet不存在， 什么都不做
        // TODO: 此时应该隐藏contextMenu
        if (tweet == null) {
            Log.w(TAG, "Selected item not available.");
            return;
        }

        if (useBasicMenu() && isLogin(tweet.owner)) {
            // The profile entry is left out when the page type is 6 or BrowseActivity.type is
            // STARS_DETAIL or SPECIALFRIENDS; the same test guards the message entry below.
            menu.setHeaderTitle(R.string.weiboc_dialog_title);

            // 不是 查看某某用户 页，才可以点击用户名 发起用户详情查询
               if (getPageType() != 6&&BrowseActivity.type!=UserTokenTable.STARS_DETAIL&& BrowseActivity.type!=UserTokenTable.SPECIALFRIENDS){
                menu.add(0, CONTEXT_MORE_ID, 0,
                        R.string.cmenu_read_user_profile);
            }
            // Reply and repost are offered whenever the basic menu is shown.
            menu.add(0, CONTEXT_REPLY_ID, 0, R.string.cmenu_reply);
            menu.add(0, CONTEXT_RETWEET_ID, 0, R.string.cmenu_retweet);

            // 不是 查看某某用户 页，不是自己，才可以点击“私信”
               if (getPageType() != 6&&BrowseActivity.type!=UserTokenTable.STARS_DETAIL&& BrowseActivity.type!=UserTokenTable.SPECIALFRIENDS){
                // For "qq" the tweet's name is compared with the current API user id; for "sina"
                // no message entry is added; any other type compares userId. Example: type "qq"
                // and tweet.name equal to the current id means no message entry for one's own
                // tweet.
                if("qq".equalsIgnoreCase(ConfigUtil.currentUserType)){
                    if (!tweet.name.equals(getApi().getUserId())) {
                        menu.add(0, CONTEXT_DM_ID, 0,
                                R.string.cmenu_direct_message);
                    }
                }else
                	//新浪微博不显示私信，其他取userId比较
                if(!"sina".equalsIgnoreCase(ConfigUtil.currentUserType)){
                	if (!tweet.userId.equals(getApi().getUserId())) {
                        menu.add(0, CONTEXT_DM_ID, 0,
                                R.string.cmenu_direct_message);
                    }
                }
               }

            // Favorite entries appear only on page type 1; favorited is compared as the text
            // "true", and any other value offers add.
            if (1 == getPageType()) {

    			if (tweet.favorited.equals("true")) {
    				menu.add(0, CONTEXT_DEL_FAV_ID, 0, R.string.cmenu_del_fav);
    			} else {
    				menu.add(0, CONTEXT_ADD_FAV_ID, 0, R.string.cmenu_add_fav);
    			}
    		}
        }

    }

    /**
     * Handled ids return true; a missing tweet or an unknown id is passed to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        Tweet tweet = getContextItemTweet(info.position);

        // 如果tweet不存在， 什么都不做
        // TODO: 此时应该隐藏contextMenu
        if (tweet == null) {
            Log.w(TAG, "Selected item not available.");
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {

        case (CONTEXT_RETWEET_ID): {
            // 设置转微博的user信息
            resetUser(tweet);

            // resetUser has already switched the active account. For "wangyi" the repost names the
            // author by tweet.name, for every other type by screenName.
            if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)) {

                Intent intent = EditActivity.createNewRepostIntent(
                        WeiboConListActivity.this, tweet.text,
                        tweet.retweet_text, tweet.name,
                        tweet.inReplyToScreenName, tweet.id,
                        tweet.inReplyToStatusId);

                startActivity(intent);
            }else {
                Intent intent = EditActivity.createNewRepostIntent(
                        WeiboConListActivity.this, tweet.text,
                        tweet.retweet_text, tweet.screenName,
                        tweet.inReplyToScreenName, tweet.id,
                        tweet.inReplyToStatusId);

                startActivity(intent);
            }

            return true;
        }
        case (CONTEXT_REPLY_ID): {
                resetUser(tweet);

            Intent intent = EditActivity.createReplyIntent(
                    WeiboConListActivity.this, tweet.screenName, tweet.text,
                    tweet.id, tweet.inReplyToStatusId);

            startActivity(intent);
            return true;
        }
        // The message intent always uses userId, whatever the account type.
        case (CONTEXT_DM_ID): {
            resetUser(tweet);
            launchActivity(EditActivity.createDMessageIntent(tweet.userId,
                    getString(R.string.message)));
            return true;
        }
        // Profile lookup follows the same split as the message entry: "qq" uses name, other types
        // use userId.
        case (CONTEXT_MORE_ID): {
        	 Intent intent = null;
             // 如果查看的用户类型是 qq
             if ("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
                 intent = ProfileActivity.createIntent(tweet.name);
             } else {
                 intent = ProfileActivity.createIntent(tweet.userId);
             }
     	
            launchActivity(intent);
            return true;
        }
        // doFavorite drops the request while a favorite task is still running, yet true is
        // returned either way.
        case (CONTEXT_ADD_FAV_ID): {

            // onFavSuccess and onFavFailure read currentAction to pick their message.

            doFavorite(ADD_ACTION_STRING, tweet.id);

            return true;
        }
        case (CONTEXT_DEL_FAV_ID): {

            doFavorite(DEL_ACTION_STRING, tweet.id);
            return true;
        }

        }

        return super.onContextItemSelected(item);

    }

    /**
     * Looks up the token row for the tweet's owner, then the latest personal login on that row's
     * channel, and makes it active. If either lookup returns null the current account stays, and
     * the caller still launches its screen.
     */
    private void resetUser(Tweet tweet) {
        UserTokenTable userTokenTable = new UserTokenTable(this);

        UserToken userTokenBrowser = userTokenTable
                .fetchUser(tweet.owner);
        if (userTokenBrowser != null) {
            UserToken userTokenPerson = userTokenTable.getLastLoginId(
                    userTokenBrowser.getChannel(), String.valueOf(UserTokenTable.PERSONAL));
            if (userTokenPerson != null) {
                settingLogin(userTokenPerson);
            }
        }
    }

    /**
     * Ids not handled here are passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case OPTIONS_MENU_ID_REPLIES: {
            launchActivity(MentionActivity.createIntent(this));
            return true;
        }
        case OPTIONS_MENU_ID_DM: {
            launchActivity(DmActivity.createIntent());
            return true;
        }
        case OPTIONS_MENU_ID_TWEETS: {
            launchActivity(WeiboConActivity.createIntent(this));
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract Tweet getContextItemTweet(int position);

    private void draw() {
        getTweetAdapter().refresh();
    }

    private void goTop() {
        // Position 1 rather than 0; the click handler treats list positions as one ahead of tweet
        // indexes (it passes position - 1).
        getTweetList().setSelection(1);
    }

    abstract protected boolean useBasicMenu();

    protected void adapterRefresh() {
        getTweetAdapter().refresh();
    }

    /**
     * 执行 收藏/取消收藏 操作
     * 
     * @param id
     */
    public void doFavorite(String action, String id) {

        // An empty id is ignored and no task is started.
        if (!Utils.isEmpty(id)) {
            // 只有在mFavTask未执行时 新new 一个mFavTask，并执行
            if (mFavTask == null
                    || mFavTask.getStatus() != AsyncTask.Status.RUNNING) {
                // currentAction changes only when a task actually starts, so a dropped request
                // cannot change the message shown for the task already running.
                currentAction = action;
                mFavTask = new TweetCommonTask.FavoriteTask(this);
                // The listener is set before execute so that the result reaches mFavTaskListener.
                mFavTask.setListener(mFavTaskListener);
                TaskParams params = new TaskParams();
                params.put("action", action);
                params.put("id", id);
                mFavTask.execute(params);
            }
        }

    }

    /**
     * 成功 后处理 收藏/取消收藏, 并提示用户
     */
    public void onFavSuccess() {

        // 刷新
        adapterRefresh();
        
        // Any action other than "add", null included, gets the cancel message; the list is
        // refreshed before the toast.
        String msg = "";
        if (ADD_ACTION_STRING.equals(currentAction)) {
            msg = getString(R.string.collection_hottopic_string);
        } else {
            msg = getString(R.string.fav_tweet_cancel);
        }
        
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 收藏/取消收藏 失败， 提示用户
     */
    public void onFavFailure() {
        // Same choice as onFavSuccess: "add" gets the add-failure text, and anything else gets the
        // cancel-failure text.
        String msg = "";
        if (ADD_ACTION_STRING.equals(currentAction)) {
            msg = getString(R.string.collection_hottopic_string_fail);
        } else {
            msg = getString(R.string.fav_tweet_cancel_fail);
        }
        
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void registerOnClickListener(ListView list) {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // adapter 下标向下偏移了一位
                Tweet tweet = getContextItemTweet(position);

                // 如果tweet不存在， 什么都不做
                // TODO: 此时应该隐藏contextMenu
                if (tweet == null) {
                    Log.w(TAG, "Selected item not available.");
                    return;
                }

                // Non-browse tweets open the detail screen at once; the index passed is position -
                // 1, so a click on position 3 opens index 2.
                if (tweet.getStatusType() != StatusTable.TYPE_BROWSE) {
                    launchActivity(StatusActivity.createIntent(tweet,
                            position - 1, getPageType()));

                } else {
                    // Browse-type tweets need a personal login on the owner's channel: if one is
                    // found, it becomes active and the detail opens; if not, a toast says there is
                    // no sign-in.
                    UserTokenTable userTokenTable = new UserTokenTable(
                            WeiboConListActivity.this);
                    UserToken userTokenBrowser = userTokenTable
                            .fetchUser(tweet.owner);
                    // When the owner has no token row, nothing happens and no toast is shown.
                    if (userTokenBrowser != null) {
                        UserToken userTokenPerson = userTokenTable
                                .getLastLoginId(userTokenBrowser.getChannel(),
                                        String.valueOf(UserTokenTable.PERSONAL));
                        if (userTokenPerson != null) {
                        	//进入详情之前重新设置用户和token
                            isLogin = true;
                            settingLogin(userTokenPerson);
                            launchActivity(StatusActivity.createIntent(tweet,
                                    position - 1, getPageType()));
                        } else {
                            isLogin = false;
                            Toast.makeText(WeiboConListActivity.this,
                                    R.string.msg_no_sign, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            }
        });
    }
    
    /**
     * 判断owner所在渠道是否有已登录的用户
     * @param owner
     * @return
     */
    private boolean isLogin(String owner){
    	// Starts at true, so an owner with no token row counts as signed in. Only a known owner
    	// whose channel has no personal login gives false.
    	boolean islogin = true;
    	UserTokenTable userTokenTable = new UserTokenTable(
                WeiboConListActivity.this);
        UserToken userTokenBrowser = userTokenTable
                .fetchUser(owner);
        if (userTokenBrowser != null) {
            UserToken userTokenPerson = userTokenTable
                    .getLastLoginId(userTokenBrowser.getChannel(),
                            String.valueOf(UserTokenTable.PERSONAL));
            if (userTokenPerson == null) {
            	islogin = false;
            }
        }
        return islogin;
    }

    protected void settingLogin(UserToken userTokenPerson) {
        // ConfigUtil is given the channel before the API object is built.
        ConfigUtil.getInstance(userTokenPerson.getChannel());
        // The static mApi is replaced with a new Weibo holding this login's token, secret and user
        // id, so every screen that reads it now acts as this account.
        WeiboConApplication.mApi = new Weibo();
        WeiboConApplication.mApi.setToken(userTokenPerson.getToken(),
                userTokenPerson.getSecret());
        WeiboConApplication.mApi.setUserId(userTokenPerson.getUser_id());

        WeiboConApplication.mPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
        editor.putString("username", userTokenPerson.getUserName());
        editor.putString("accesstoken", userTokenPerson.getToken());
        editor.putString("access_secret", userTokenPerson.getSecret());
        editor.putString("current_user_id", userTokenPerson.getUser_id());

        // Both refresh timestamps are reset to now whenever the account changes.
        editor.putLong("last_dm_refresh", Utils.getNowTime());
        editor.putLong("last_followers_refresh", Utils.getNowTime());

        // commit writes synchronously on the calling thread, which is the UI thread for the menu
        // and click paths here.
        editor.commit();
    }

}

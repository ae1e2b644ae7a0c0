/*
 * Finishes a sign-in and opens the home screen, either by taking an already stored account or by
 * completing an OAuth exchange for a new one. When the "first_author" extra is "no", the token
 * from the parcelled UserToken is put into OAuthConstant, the shared WeiboConApplication.mApi
 * client and the default preferences, with no network call. Otherwise the request token held by
 * OAuthConstant is traded for an access token, and the user is looked up through
 * verifyCredentials. The account is then saved to the database, preferences and blog.xml, bound
 * through ElvaliaMBlogControl, and the list of bound accounts is synced. Any exception ends in a
 * failure toast and closes the activity, and getUserInfo and getBytesFromImageURL are separate
 * helpers that onCreate does not call.
 */
package cn.elvalia.weiboc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.OAuthConstant;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;
import cn.elvalia.weiboc.util.Utils;
import cn.elvalia.weiboc.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import bravelio.User;
import bravelio.Weibo;
import bravelio.WeiboException;
import bravelio.http.AccessToken;
import bravelio.http.RequestToken;
import org.json.JSONObject;

public class OAuthActivity extends Activity {
    private static final String TAG = "OAuthActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler, so uncaught exceptions on any thread from
        // here on go to UncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(
                new UncaughtExceptionHandler(this));

        Intent intent = getIntent();
        ElvaliaMBlogControl control = ElvaliaMBlogControl
                .getInstance(getApplicationContext());

        try {

            AccessToken accessToken = null;
            Uri uri = intent.getData();
            // Read from the OAuthConstant singleton; the new-login path below exchanges it, so it
            // has to be set there before this activity is started by the callback.
            RequestToken requestToken = OAuthConstant.getInstance()
                    .getRequestToken();
            String user_id = null;
            String user_name = null;

            String firstAouth = intent.getStringExtra("first_author");
            // Any other value, including a missing extra (null), takes the new-login path, because
            // equalsIgnoreCase returns false for null.
            if ("no".equalsIgnoreCase(firstAouth)) {
                UserToken existingUser = intent
                        .getParcelableExtra("existingUser");
                // With no parcelled user, nothing is updated and the home screen opens with
                // whatever token the shared client already holds.
                if (existingUser != null) {
                    accessToken = new AccessToken(existingUser.getToken(),
                            existingUser.getSecret());
                    OAuthConstant.getInstance().setAccessToken(accessToken);
                    WeiboConApplication.mApi.setToken(existingUser.getToken(),
                            existingUser.getSecret());
                    WeiboConApplication.mApi.setUserId(existingUser
                            .getUser_id());

                    // Writes the same preference keys as saveUserWrapperToDB, and resets both
                    // refresh timestamps to the current time.
                    WeiboConApplication.mPref = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
                    editor.putString("username", existingUser.getUserName());
                    editor.putString("accesstoken", existingUser.getToken());
                    editor.putString("access_secret", existingUser.getSecret());
                    editor.putString("current_user_id",
                            existingUser.getUser_id());
                    editor.putLong("last_dm_refresh", Utils.getNowTime());
                    editor.putLong("last_followers_refresh", Utils.getNowTime());
                    editor.commit();

                }
                // Passes false as the third argument, where the new-login path passes true.
                Intent i = HomeActivity.createIntent(this,
                        ConfigUtil.currentUserType, false, false);
                WeibokongService.cancelNotification(this);
                startActivity(i);
                this.finish();
            } else {
                // Only sina passes the oauth_verifier from the callback URI and takes user_id from
                // a parameter of the token. sohu and wangyi exchange without a verifier and get
                // both id and name from verifyCredentials, which makes two separate calls.
                if (ConfigUtil.matchConsumerType("sina")) {
                    accessToken = requestToken.getAccessToken(uri
                            .getQueryParameter("oauth_verifier"));
                    OAuthConstant.getInstance().setAccessToken(accessToken);
                    user_id = accessToken.getParameter("user_id");
                    user_name = String.valueOf(WeiboConApplication.mApi.verifyCredentials().getName());
                } else if (ConfigUtil.matchConsumerType("sohu")) {
                    accessToken = requestToken.getAccessToken();
                    OAuthConstant.getInstance().setAccessToken(accessToken);
                    user_id = String.valueOf(WeiboConApplication.mApi.verifyCredentials().getId());
                    user_name = String.valueOf(WeiboConApplication.mApi.verifyCredentials().getName());
                } else if (ConfigUtil.matchConsumerType("wangyi")) {
                    accessToken = requestToken.getAccessToken();
                    OAuthConstant.getInstance().setAccessToken(accessToken);
                    user_id = String.valueOf(WeiboConApplication.mApi.verifyCredentials().getId());
                    user_name = String.valueOf(WeiboConApplication.mApi.verifyCredentials().getName());
                }
                // The account is saved and the shared client switched to the new token only when
                // both a token and a user id were obtained.
                if (null != accessToken && user_id != null) {
                    saveUserWrapperToDB(accessToken, user_id, user_name,
                            ConfigUtil.currentUserType);
                    WeiboConApplication.mApi.setToken(accessToken.getToken(),
                            accessToken.getTokenSecret());
                    WeiboConApplication.mApi.setUserId(user_id);
                }
                JSONObject result = null;
                // result stays null without a user id, which also skips the account sync below.
                if (user_id != null) {
                    result = control.bind(ConfigUtil.currentUserType,
                            accessToken.getToken(),
                            accessToken.getTokenSecret(), user_name,
                            user_id);
                }

                /**
                 * 同步帐号数据
                 */
                UserTokenTable mTable = new UserTokenTable(this);
                // A second record, without login time or user type, goes in through
                // insertLoginUser, apart from the insert already done in saveUserWrapperToDB.
                UserToken tokenWrapper = new UserToken();
                tokenWrapper.setToken(accessToken.getToken());
                tokenWrapper.setSecret(accessToken.getTokenSecret());
                tokenWrapper.setUser_id(user_id);
                tokenWrapper.setUserName(user_name);
                tokenWrapper.setChannel(ConfigUtil.currentUserType);
                mTable.insertLoginUser(tokenWrapper);
                // Sync runs only when the bind response reports ResultBoolean true. A response
                // without that key makes getBoolean throw JSONException, which reaches the outer
                // catch and shows the failure toast.
                if (result != null && result.getBoolean("ResultBoolean")) {
                    List<UserToken> mList = control.getBindWeiboList();
                    if (mList != null) {
                        UserTokenTable mUserTokenTable = new UserTokenTable(
                                this);
                        // putSynWeiboList stores the server's list and returns the accounts not
                        // logged in here; unbinding them is best effort, and a failure is only
                        // logged so the home screen still opens.
                        List<UserToken> noUser = mUserTokenTable
                                .putSynWeiboList(mList);// 直接同步，并查询有未登陆的用户
                        try {
                            AccountManageActivity.unBindWeibo(noUser, this);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                Intent i = HomeActivity.createIntent(this,
                        ConfigUtil.currentUserType, true, false);
                startActivity(i);
                this.finish();
            }

        } catch (WeiboException e) {
            // Both catch blocks do the same thing: log, show the failure toast, and close without
            // opening the home screen.
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(this, R.string.login_status_failure, Toast.LENGTH_SHORT).show();
            finish();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(this, R.string.login_status_failure, Toast.LENGTH_SHORT).show();
            finish();

        }
    }

    /**
     * Builds a PERSONAL account record stamped with the current time. It commits the preferences
     * first, then inserts the record into the database, sets the screen name, clears the service
     * notification and appends the record to blog.xml.
     */
    public void saveUserWrapperToDB(AccessToken accessToken, String user_id,
            String username, String channel) {
        UserTokenTable dbHelper = new UserTokenTable(this);
        UserToken tokenWrapper = new UserToken();
        tokenWrapper.setToken(accessToken.getToken());
        tokenWrapper.setSecret(accessToken.getTokenSecret());
        tokenWrapper.setUser_id(user_id);
        tokenWrapper.setUserName(username);
        tokenWrapper.setChannel(channel);
        tokenWrapper.setLoginTime(new Date(System.currentTimeMillis()));
        tokenWrapper.setUserType(UserTokenTable.PERSONAL);

        WeiboConApplication.mPref = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
        editor.putString("username", tokenWrapper.getUserName());
        editor.putString("accesstoken", tokenWrapper.getToken());
        editor.putString("access_secret", tokenWrapper.getSecret());
        editor.putString("current_user_id", tokenWrapper.getUser_id());
        editor.putLong("last_dm_refresh", Utils.getNowTime());
        editor.putLong("last_followers_refresh", Utils.getNowTime());
        editor.commit();
        dbHelper.insert(tokenWrapper);
        WeiboConApplication.setMyselfScreenName(tokenWrapper.getUserName());
        WeibokongService.cancelNotification(this);
        XMLUtil.addNode("blog.xml", tokenWrapper, this);

    }

    /**
     * Sets the token from OAuthConstant on the shared client before the lookup, and returns null
     * when showUser throws WeiboException.
     */
    public User getUserInfo(String user_id) {
        Weibo weibo = WeiboConApplication.mApi;
        User user = null;
        weibo.setToken(OAuthConstant.getInstance().getToken(),
                OAuthConstant.getInstance().getTokenSecret());
        try {
            user = weibo.showUser(user_id);
        } catch (WeiboException e) {
        }
        return user;
    }

    /**
     * Downloads the image, decodes it to a Bitmap and re-encodes it as PNG, whose lossless format
     * ignores the quality value of 100. This is a blocking network call, so it cannot run on the
     * main thread.
     */
    public byte[] getBytesFromImageURL(URL myFileUrl) {
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // null when the image could not be fetched or decoded
        if (bitmap == null) {
            return null;
        } else {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            return baos.toByteArray();
        }
    }

}

/*
 * Handles the return from Tencent Weibo authorization by exchanging the callback's verifier and
 * request token for an access token. onCreate reads oauth_verifier and oauth_token from the
 * intent's data URI and hands them to getToken. getToken uses the OAuth object and client kept in
 * ChannelActivity's static fields, so ChannelActivity must have set both before the browser
 * redirect. On success it stores the account in preferences, the token table and blog.xml, gives
 * the token and user id to the shared Weibo API, starts BindWeibo in the background and opens
 * HomeActivity. A failed status shows a toast and closes the activity.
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

import cn.elvalia.weiboc.activity.ChannelActivity;
import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.OAuthConstant;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;
import cn.elvalia.weiboc.util.Utils;
import cn.elvalia.weiboc.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import bravelio.User;
import bravelio.Weibo;
import bravelio.WeiboException;
import bravelio.http.AccessToken;
import org.json.JSONObject;
import bravelio.tencent.beans.OAuth;
import bravelio.tencent.utils.OAuthClient;

/**
 * 腾讯微博认证返回界面
 */
public class QQOAuthActivity extends Activity {

	
	/**
	 * Millisecond-precision pattern; Locale.US keeps the formatted digits ASCII whatever the
	 * device locale is.
	 */
	public static final DateFormat DB_DATE_FORMATTER = new SimpleDateFormat(
	"yyyy-MM-dd'T'HH:mm:ss.SSS",Locale.US);
	
	/** 腾讯微博oauth对象 */
	private OAuth oauth;

	private OAuthClient auth;
	
	private UserTokenTable dbHelper;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		// Installed before the token exchange so that a crash during it, on any thread, reaches
		// the app's handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		//获取腾讯微博授权返回的参数，获取accessToken
		Intent intent = this.getIntent();
		Uri uri = intent.getData();
		// Without a callback URI nothing is requested, and the activity stays open with no
		// content.
		if(uri != null)
		{
			String verifier = uri.getQueryParameter("oauth_verifier");
			String token = uri.getQueryParameter("oauth_token");
			getToken(verifier, token);
		}
		
	}
	
	/**
	 * 获取腾讯微博accessToken
	 * @param verifier
	 * @param token
	 */
	public void getToken(String verifier, String token){
		 oauth = ChannelActivity.oauth;
		 auth = ChannelActivity.oauthClient;	
			
			oauth.setOauth_verifier(verifier);
			oauth.setOauth_token(token);
			
			try {
				// If the exchange throws, the exception is logged and oauth keeps the object it
				// held before, so the status check below decides the outcome.
				oauth = auth.accessToken(oauth);
			} catch (Exception e) {				
				Log.e("QQ", e.getMessage(), e);
			}
			//授权失败
			if (oauth.getStatus() == 2) {
				System.out.println("Get Access Token failed!");
				Toast.makeText(this, R.string.login_status_failure, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Log.d("QQ","OAuthActivity Oauth_token received");			
				Log.d("QQ","OAuthActivity Oauth_token_secret received");
				// The account name becomes the user id, while the nick is stored separately as the
				// display name.
				String user_id = oauth.getAccount().getName();
				String channelId = ConfigUtil.currentUserType;
				AccessToken accessToken = new AccessToken(oauth.getOauth_token(),
						oauth.getOauth_token_secret());
				// saveUserWrapperToDB reads oauth's account nick, so oauth must already hold the
				// exchange's response here.
				saveUserWrapperToDB(accessToken,user_id,channelId);

				// The shared API needs the new token before BindWeibo starts, because the task
				// reads it back through getCurWeiboToken and getCurWeiboSecret.
				WeiboConApplication.mApi.setToken(accessToken.getToken(),
						accessToken.getTokenSecret());
				WeiboConApplication.mApi.setUserId(user_id);
				//绑定站外微博
				BindWeibo bindWeibo = new BindWeibo();
				TaskParams bindParams = new TaskParams();
				bindParams.put("user_id", user_id);
				bindWeibo.execute(bindParams);
				
				// A second record with the same token goes to the login-user list through
				// insertLoginUser; unlike the one in saveUserWrapperToDB, it sets no login time or
				// user type.
				UserTokenTable mTable = new UserTokenTable(this);
				UserToken mUserToken = new UserToken();
				mUserToken.setToken(accessToken.getToken());
				mUserToken.setSecret(accessToken.getTokenSecret());
				mUserToken.setUser_id(user_id);
				mUserToken.setUserName(oauth.getAccount().getNick());
				mUserToken.setChannel(ConfigUtil.currentUserType);
				mTable.insertLoginUser(mUserToken);
				
				// finish after starting the home screen, so Back does not return to this callback
				// screen.
				Intent i = HomeActivity.createIntent(this,ConfigUtil.currentUserType,true,false);
				startActivity(i);
				finish();
			}
	}
		
	/**
	 * Builds a UserToken stamped with the current time and PERSONAL type, and commits its name,
	 * token, secret and user id to the default preferences. The two refresh timestamps are set to
	 * now. It then inserts the record, sets the screen name, cancels the service notification and
	 * appends the user to blog.xml.
	 */
	public void saveUserWrapperToDB(AccessToken accessToken,String user_id,String channelId) {
		
		dbHelper = new UserTokenTable(this);
		UserToken mUserToken = new UserToken();
		mUserToken.setToken(accessToken.getToken());
		mUserToken.setSecret(accessToken.getTokenSecret());
		mUserToken.setUser_id(user_id);
		mUserToken.setUserName(oauth.getAccount().getNick());
		mUserToken.setLoginTime(new Date(System.currentTimeMillis()));
		mUserToken.setUserType(UserTokenTable.PERSONAL);
		mUserToken.setChannel(channelId);
		// Replaces the app-wide preference reference that other code reads through
		// WeiboConApplication.
		WeiboConApplication.mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Update account parameters
		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("username", mUserToken.getUserName());
		editor.putString("accesstoken", mUserToken.getToken());
		editor.putString("access_secret", mUserToken
				.getSecret());
		editor.putString("current_user_id", mUserToken
				.getUser_id());
		editor.putLong("last_dm_refresh", Utils.getNowTime());
		editor.putLong("last_followers_refresh", Utils.getNowTime());
		editor.commit();
		dbHelper.insert(mUserToken);
		WeiboConApplication.setMyselfScreenName(mUserToken.getUserName());
		WeibokongService.cancelNotification(this);
		XMLUtil.addNode("blog.xml",mUserToken, this);
	}
	
	/**
	 * Authenticates with the token held by the OAuthConstant singleton, not the one just received,
	 * and returns null when showUser throws WeiboException.
	 */
	public User getUserInfo(String user_id) {
		
        Weibo api = WeiboConApplication.mApi;
		api.setToken(OAuthConstant.getInstance().getToken(), OAuthConstant.getInstance().getTokenSecret());        
        User user = null;
        try{	 
            user = api.showUser(user_id);	           
        }catch (WeiboException e) {
        }			
		return user;
	}
	
	/**
	 * Decodes the downloaded stream into a Bitmap and re-encodes it as PNG; the quality value 100
	 * has no effect on lossless PNG. The result is null after an IOException or when the data
	 * cannot be decoded.
	 */
	public byte[] getBytesFromImageURL(URL myFileUrl){  
        Bitmap bm = null; 
        ByteArrayOutputStream os = new ByteArrayOutputStream(); 
        try {  
            HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();  
            conn.setDoInput(true);  
            conn.connect();              
            InputStream is = conn.getInputStream();  
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
        	Log.e("QQ", e.getMessage(), e);
        }
        byte[] result = null;
        if(bm == null){
        	result = null;
        }else{
        	bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        	result = os.toByteArray();  
        }
        return result;
        
	}

	/**
	 * 绑定微博账号的数据库操作
	 */
	class BindWeibo extends GenericTask{
		
		/**
		 * Binds the account through ElvaliaMBlogControl with the channel, the API's current token
		 * and secret, and user_id passed twice. If ResultBoolean is true, it fetches the bound
		 * list, syncs it into the table and unbinds the entries that putSynWeiboList returns.
		 * Errors during that sync are only logged and still yield OK.
		 */
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			String user_id = "";		
			try {
				user_id = params[0].getString("user_id");
				
			} catch (WeiboException e) {
				Log.e("TAG", e.getMessage(), e);
				return TaskResult.FAILED;
			}
			
			// A null user id fails without contacting the server.
			if (user_id != null) {
				try {
					ElvaliaMBlogControl mControl = ElvaliaMBlogControl.getInstance(QQOAuthActivity.this);
					JSONObject result = mControl.bind(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), 
							WeiboConApplication.mApi.getCurWeiboSecret(),user_id, user_id);
					boolean succ = result.getBoolean("ResultBoolean");						
					if (succ) {
						List<UserToken> mList = mControl.getBindWeiboList();
						if (mList!= null) {
							UserTokenTable mTable = new UserTokenTable(QQOAuthActivity.this);
							try {							
								List<UserToken> noUser = mTable.putSynWeiboList(mList);	
								AccountManageActivity.unBindWeibo(noUser, QQOAuthActivity.this);
							}catch(Exception e)
							{
								Log.e("QQ",e.getMessage(),e);
							}							
						}
					}
				} catch (WeiboException e) {						
					return TaskResult.FAILED;
				}catch(Exception e)
				{
					return TaskResult.FAILED;
				}
				return TaskResult.OK;
			}else{				
				return TaskResult.FAILED;
			}
		}
		
	}
}

/*
 * Runs the login screen for the account type held in ConfigUtil.currentUserType. The "sina" type
 * signs in through a browser-style flow: OAuthTask builds an authorization URL, and that URL is
 * handed to AuthorizationActivity. Other types type a username and password, which SignTask
 * exchanges for an access token. SignTask then stores the account in preferences, the database and
 * blog.xml, binds it through control and opens HomeActivity. Registration runs as a chain of
 * dialogs that ends in the same SignTask path. The activity and its background tasks share
 * mProgressDialog, resultMsg and the global WeiboConApplication.mApi.
 */
package cn.elvalia.weiboc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.elvalia.weiboc.AccountManageActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.adapter.BindingBlogAdapter;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.OAuthConstant;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;
import cn.elvalia.weiboc.util.XMLUtil;

import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import bravelio.User;
import bravelio.Weibo;
import bravelio.WeiboException;
import bravelio.http.AccessToken;
import bravelio.http.RequestToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup happens in the _onCreate hook of WithHeaderActivity rather than onCreate. Every background
 * task here reports back through a TaskListener on the UI thread.
 */
public class LoginActivity extends WithHeaderActivity {

	private static final String TAG = "LoginActivity";

	/**
	 * Singleton obtained in _onCreate. The registration dialogs and SignTask use it for the phone
	 * number, registration calls and binding, so it must be set before any click can arrive.
	 */
	private ElvaliaMBlogControl control;

	/**
	 * The task handles are kept in fields so that onDestroy and the progress dialogs' dismiss
	 * listeners can cancel whichever task is running.
	 */
	private GenericTask mSignTask;
	private GenericTask mRegisterTask;

	private Button mBtnSignin;
	private Button mBtnRegister;
	private Button mBtnSignin2;
	private Button mBtnRegister2;

	private CheckBox mCbFollow;

	private EditText mEtUserName;
	private EditText mEtPassword;

	private ListView mListView;

	private OAuthTask mAuthTask;
	private UserTokenTable dbHelper;

	/**
	 * Shared by two flows: DIALOG_LOGIN creates one for OAuth, and onSignBegin replaces it with a
	 * new one for sign-in. The dismiss calls in onSignSuccess, onSignFailure and OAuthTaskListener
	 * act on whichever instance was assigned last.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Loaded once in _onCreate and not reloaded when the activity resumes.
	 */
	private List<UserToken> userTokens;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog. The framework builds each managed
	 * dialog once per id and then reuses it.
	 */
	private static final int DIALOG_REGISTER_NOTIFY = 1;
	private static final int DIALOG_REGISTER_SUCCESS = 2;
	private static final int DIALOG_REGISTER_FAILURE = 3;
	private static final int DIALOG_REGISTER_WANGYI = 4;
	private static final int DIALOG_LOGIN = 5;

	/**
	 * Filled from control.parseMsg before DIALOG_REGISTER_FAILURE or DIALOG_REGISTER_WANGYI is
	 * shown, and read as their message. It must be set before the first showDialog of those ids.
	 */
	private String resultMsg;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// When the base hook returns false, none of the setup runs and false is passed up
		// unchanged.
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.login);

			initHeader(HEADER_STYLE_BACK_ONLY);

			setHeaderTitle(getString(R.string.login_label_signin) + " - "
					+ ConfigUtil.weiboname);

			setupUI();

			dbHelper = new UserTokenTable(this);

			// Relies on WeiboConApplication.mPref already being set; saveUserWrapperToDB later
			// reassigns it to the default shared preferences.
			SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
			editor.putLong("last_tweet_refresh", 0);
			editor.commit();
			control = ElvaliaMBlogControl.getInstance(this);
			mListView = (ListView) findViewById(R.id.blogListView);

			// Only tokens of the current user type marked PERSONAL are listed. With an empty list
			// the list view keeps no adapter at all.
			userTokens = dbHelper.getUserList(
					ConfigUtil.currentUserType, String.valueOf(UserTokenTable.PERSONAL));

			if (userTokens.size() != 0) {
				mListView.setAdapter(new BindingBlogAdapter(this, userTokens));
			}

			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only tasks whose status is RUNNING are cancelled, with interruption allowed; pending or
		// finished tasks are left alone.
		if (mRegisterTask != null
				&& mRegisterTask.getStatus() == AsyncTask.Status.RUNNING) {
			mRegisterTask.cancel(true);
		}

		if (mSignTask != null
				&& mSignTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSignTask.cancel(true);
		}

		if (mAuthTask != null
				&& mAuthTask.getStatus() == AsyncTask.Status.RUNNING) {
			mAuthTask.cancel(true);
		}

	}

	private void setupUI() {

		mBtnRegister = (Button) findViewById(R.id.bt_register);
		mBtnSignin = (Button) findViewById(R.id.bt_sign);
		mBtnRegister2 = (Button) findViewById(R.id.bt_register2);
		mBtnSignin2 = (Button) findViewById(R.id.bt_sign2);

		mCbFollow = (CheckBox) findViewById(R.id.follow);

		mEtUserName = (EditText) findViewById(R.id.et_username);
		mEtPassword = (EditText) findViewById(R.id.et_password);

		// "sina" logs in through the OAuth flow started by bt_sign2, so the credential fields, the
		// follow checkbox and its description are hidden. Every other type uses the typed
		// credentials.
		if ("sina".equals(ConfigUtil.currentUserType)) {
			mEtUserName.setVisibility(View.GONE);
			mEtPassword.setVisibility(View.GONE);
			findViewById(R.id.layout_login).setVisibility(View.GONE);
			findViewById(R.id.layout_login2).setVisibility(View.VISIBLE);
			mCbFollow.setVisibility(View.GONE);
			findViewById(R.id.follow_des).setVisibility(View.GONE);
		} else {
			mEtUserName.setVisibility(View.VISIBLE);
			mEtPassword.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_login).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_login2).setVisibility(View.GONE);
		}

		// All four buttons share btnOnClickListener, which dispatches on the view id.
		mBtnRegister.setOnClickListener(btnOnClickListener);
		mBtnSignin.setOnClickListener(btnOnClickListener);
		mBtnRegister2.setOnClickListener(btnOnClickListener);
		mBtnSignin2.setOnClickListener(btnOnClickListener);
	}

	/**
	 * Clicking events.
	 */
	View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_register2:
			case R.id.bt_register:
				// A non-null, non-empty phone number from control leads to the registration notice
				// dialog. A null or empty one opens RegisterActivity instead.
				String phoneNumber = control.getPhoneNumber();
				if (!"".equals(phoneNumber) && phoneNumber != null) {
					showDialog(DIALOG_REGISTER_NOTIFY);
				} else {
					startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
				}
				break;
			case R.id.bt_sign:
				// upIsNull only checks for empty text, so a field holding spaces still starts a
				// sign-in.
				if (upIsNull()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LoginActivity.this);
					builder.setCancelable(true);
					builder.setMessage(getString(R.string.login_status_null_username_or_password));
					builder.setPositiveButton(R.string.general_lable_ok, null);
					builder.create().show();
				} else {
					// A new SignTask is created on every click and overwrites mSignTask, so only
					// the latest task can be cancelled later.
					mSignTask = new SignTask();
					mSignTask.setListener(mSignTaskListener);
					TaskParams params = new TaskParams();
					params.put("username", mEtUserName.getText().toString());
					params.put("password", mEtPassword.getText().toString());
					mSignTask.execute(params);
				}
				break;
			case R.id.bt_sign2:
				// The network check comes first. After it, ConfigUtil is switched to "sina", the
				// DIALOG_LOGIN progress dialog is shown and OAuthTask is started; dismissing that
				// dialog cancels the task.
				if (Utils.isNetworkAvailable(LoginActivity.this)) {
					ConfigUtil.getInstance("sina");
					showDialog(DIALOG_LOGIN);
					doLoad("sina");
				} else {
					Toast.makeText(LoginActivity.this, R.string.no_netword,
							Toast.LENGTH_LONG).show();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int dialogId) {

		Dialog dialog = null;

		switch (dialogId) {
		case DIALOG_REGISTER_NOTIFY:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.login_label_register)
					.setMessage(R.string.register_desc)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// For "wangyi", control.regWangyi is called with the phone
									// number. When isSuccess at index 0 holds, the code-entry
									// dialog DIALOG_REGISTER_WANGYI follows; otherwise
									// DIALOG_REGISTER_FAILURE shows resultMsg. Any exception only
									// logs and shows a connection-error toast.
									if ("wangyi".equals(ConfigUtil.currentUserType)) {
										try {
											JSONObject obj = control.regWangyi(control.getPhoneNumber());
											resultMsg = control.parseMsg(obj);
											
											if (!control.isSuccess(obj, 0)) {
												showDialog(DIALOG_REGISTER_FAILURE);
											} else {
												showDialog(DIALOG_REGISTER_WANGYI);
											}
										} catch (JSONException e) {
											Log.e(TAG, e.getMessage(), e);
											Toast.makeText(LoginActivity.this, R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
										} catch (Exception e) {
											Log.e(TAG, e.getMessage(), e);
											Toast.makeText(LoginActivity.this, R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
										}
									} else {
										// Other types start RegisterTask in the background and
										// show the success dialog at once, without waiting for the
										// task's result. The check happens when that dialog's OK
										// button is pressed.
										gotoRegister();
										showDialog(DIALOG_REGISTER_SUCCESS);
									}

								}
							})
					.setNegativeButton(R.string.general_lable_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_REGISTER_SUCCESS:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.login_label_register)
					.setMessage(R.string.register_success)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// control.checkRegister is called with no arguments. On
									// success at index 0 the user is signed in by gotoSign with
									// the registered phone number and password; otherwise the
									// failure dialog shows the parsed message.
									try {
										JSONObject obj = control
												.checkRegister();
										resultMsg = control.parseMsg(obj);
										if (control.isSuccess(obj, 0)) {

											gotoSign();
										} else {
											showDialog(DIALOG_REGISTER_FAILURE);
										}
									} catch (Exception e) {
										Log.e(TAG, e.getMessage(), e);
										Toast.makeText(LoginActivity.this, R.string.login_status_network_or_connection_error, Toast.LENGTH_SHORT).show();
									}
								}
							}).create();
			break;
		case DIALOG_REGISTER_WANGYI:
			// The inflated layout carries the yzm text field. The dialog's message is the
			// resultMsg produced by regWangyi.
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.reg_wangyi_yzm, null);

			final EditText yzm = (EditText) textEntryView
					.findViewById(R.id.yzm);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.login_label_register)
					.setMessage(resultMsg)
					.setView(textEntryView)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Sends the phone number together with the text typed into
									// yzm. Success signs in through gotoSign; failure shows
									// DIALOG_REGISTER_FAILURE. Exceptions here are only logged,
									// with no toast.
									final String phoneNumber = control
											.getPhoneNumber();
									try {
										JSONObject obj = control
												.checkRegister(
														phoneNumber,
														yzm.getText()
																.toString());
										resultMsg = control.parseMsg(obj);
										if (control.isSuccess(obj, 0)) {
											gotoSign();
										} else {
											showDialog(DIALOG_REGISTER_FAILURE);
										}
									} catch (JSONException e) {
										Log.e(TAG, e.getMessage(), e);
									} catch (Exception e) {
										Log.e(TAG, e.getMessage(), e);
									}
								}
							})
					.setNegativeButton(R.string.general_lable_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_REGISTER_FAILURE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.login_label_register)
					.setMessage(resultMsg)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_LOGIN:

			// An indeterminate, cancelable spinner for the OAuth step. Dismissing it, by back
			// press or by OAuthTaskListener, cancels mAuthTask if that task is still RUNNING.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.loading));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (mAuthTask != null
									&& mAuthTask.getStatus() == AsyncTask.Status.RUNNING) {
								mAuthTask.cancel(true);
							}
						}
					});

			dialog = mProgressDialog;

			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * No listener is attached, so the task's OK or FAILED result is not shown anywhere.
	 */
	private void gotoRegister() {
		mRegisterTask = new RegisterTask();
		mRegisterTask.execute();
	}

	/**
	 * Signs in with the phone number from control as the username and control.getRegisterPassword
	 * as the password, through the same SignTask and listener as a manual login.
	 */
	private void gotoSign() {

		String phoneNumber = control.getPhoneNumber();
		mSignTask = new SignTask();
		mSignTask.setListener(mSignTaskListener);
		TaskParams params = new TaskParams();
		params.put("username", phoneNumber);
		params.put("password", control.getRegisterPassword());
		mSignTask.execute(params);

	}

	private boolean isFollowGZ() {
		return mCbFollow.isChecked();
	}

	/**
	 * True when either the username or the password field is empty.
	 */
	private boolean upIsNull() {
		return "".equals(mEtUserName.getText().toString())
				|| "".equals(mEtPassword.getText().toString());
	}

	/**
	 * 保存用户信息到数据库、偏好设置和文件
	 * 
	 * @param accessToken
	 * @param user_id
	 * @param username
	 * @param channel
	 */
	public void saveUserWrapperToDB(AccessToken accessToken, String user_id,
			String username, String channel) {
		// This local table shadows the dbHelper field. The method is called from SignTask's
		// background thread, so everything below it runs off the UI thread.
		UserTokenTable dbHelper = new UserTokenTable(this);

		UserToken tokenWrapper = new UserToken();
		tokenWrapper.setToken(accessToken.getToken());
		tokenWrapper.setSecret(accessToken.getTokenSecret());

		tokenWrapper.setUser_id(user_id);
		tokenWrapper.setUserName(username);
		tokenWrapper.setChannel(channel);

		// The login time is the moment of saving, and the account is always stored with user type
		// PERSONAL.
		tokenWrapper.setLoginTime(new Date(System.currentTimeMillis()));
		tokenWrapper.setUserType(UserTokenTable.PERSONAL);

		// mPref is reassigned to the default shared preferences before the credentials are written
		// to it under the keys "username", "accesstoken", "access_secret" and "current_user_id".
		WeiboConApplication.mPref = PreferenceManager
				.getDefaultSharedPreferences(LoginActivity.this);
		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("username", tokenWrapper.getUserName());
		editor.putString("accesstoken", tokenWrapper.getToken());
		editor.putString("access_secret",
				tokenWrapper.getSecret());
		editor.putString("current_user_id", tokenWrapper
				.getUser_id());

		// Both refresh timestamps are set to the current time.
		editor.putLong("last_dm_refresh", Utils.getNowTime());
		editor.putLong("last_followers_refresh", Utils
				.getNowTime());

		editor.commit();

		// After the preferences, the token row is inserted into the database, the screen name is
		// set, notifications are cancelled and the token is added as a node to blog.xml.
		dbHelper.insert(tokenWrapper);

		WeiboConApplication.setMyselfScreenName(tokenWrapper.getUserName());

		WeibokongService.cancelNotification(this);

		XMLUtil.addNode("blog.xml", tokenWrapper, this);
	}

	/**
	 * Sets the token held by OAuthConstant on the shared mApi and fetches that user. It returns
	 * null when showUser throws a WeiboException.
	 */
	public User getUserInfo(String user_id) {
		User user = null;
		Weibo weibo = WeiboConApplication.mApi;
		weibo.setToken(OAuthConstant.getInstance().getToken(), OAuthConstant
				.getInstance().getTokenSecret());

		try {
			user = weibo.showUser(user_id);
		} catch (WeiboException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return user;
	}

	/**
	 * Called from onPreExecute on the UI thread. It replaces mProgressDialog with a new spinner
	 * whose dismissal cancels mSignTask while that task is still RUNNING.
	 */
	private void onSignBegin() {
		mProgressDialog = ProgressDialog.show(this, "",
				getString(R.string.login_status_logging_in), true);
		mProgressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (mSignTask != null
								&& mSignTask.getStatus() == AsyncTask.Status.RUNNING) {
							mSignTask.cancel(true);
						}
					}
				});
		if (mProgressDialog != null) {
			mProgressDialog.setCancelable(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only request code 0 together with RESULT_OK is handled: this screen passes RESULT_OK on
		// to its caller and closes.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Exceptions from dismiss are swallowed so that HomeActivity still opens. It gets the current
	 * user type, true and the follow checkbox state, and then this activity finishes with
	 * RESULT_OK.
	 */
	private void onSignSuccess() {
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(getString(R.string.login_status_success));
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		Intent startHome = HomeActivity.createIntent(this,
				ConfigUtil.currentUserType, true, mCbFollow.isChecked());
		startActivity(startHome);

		setResult(RESULT_OK);
		finish();
	}

	private void onSignFailure() {
		mProgressDialog.setMessage(getString(R.string.login_status_failure));
		mProgressDialog.dismiss();
	}

	/**
	 * Starts a fresh OAuthTask. The listener later reads the URL back through the mAuthTask field,
	 * so that field must keep pointing at this task.
	 */
	private void doLoad(String currentWeibo) {
		mAuthTask = new OAuthTask();
		mAuthTask.setListener(OAuthTaskListener);
		mAuthTask.execute();

	}

	/**
	 * Replaces the global mApi with a new Weibo and fetches a request token. The request token is
	 * stored in OAuthConstant for the later exchange. On any exception the toast is posted through
	 * runOnUiThread, because this runs on the task thread, and the method returns null.
	 */
	private String getSinaAuthorizeUrl() {

		WeiboConApplication.mApi = new Weibo();

		String url = null;

		try {
			RequestToken requestToken = WeiboConApplication.mApi
					.getOAuthRequestToken();
			url = requestToken.getAuthenticationURL();
			// The extra parameters are joined with "&", which assumes the authentication URL
			// already carries a query string. The callback URL from ConfigUtil is URL-encoded
			// first.
			url += "&from=weiboc"
					+ "&oauth_callback="
					+ URLEncoder.encode(ConfigUtil.callBackUrl);
 
			OAuthConstant.getInstance().setRequestToken(requestToken);

		} catch (Exception e) {
			runOnUiThread(new Runnable() { public void run() {
			Toast.makeText(LoginActivity.this, R.string.load_faire, Toast.LENGTH_SHORT)
					.show();
			}});
			Log.e("ChannelActivity", e.getMessage(), e);
		}

		return url;
	}

	/**
	 * The URL is kept in a field rather than in the TaskResult. Since getSinaAuthorizeUrl catches
	 * its own exceptions, a failed request usually shows up as a null URL with result OK.
	 */
	class OAuthTask extends GenericTask {
		private String url;

		public String getUrl() {
			return url;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			try {
				url = getSinaAuthorizeUrl();
			} catch (Exception e) {
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}

	/**
	 * OAuth认证
	 */
	TaskListener OAuthTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "OAuthTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			// The spinner is dismissed first. Its onDismiss listener checks mAuthTask's status
			// before cancelling anything.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// AuthorizationActivity opens only when the result is OK and the URL is non-empty; it
			// receives the extras "oauthURL" and "currentWeibo". Every other outcome shows the
			// load_faire toast.
			if (result == TaskResult.OK) {
				String url = mAuthTask.getUrl();
				if (!Utils.isEmpty(url)) {
					Intent intent = new Intent(LoginActivity.this,
							AuthorizationActivity.class);
					intent.putExtra("oauthURL", url);
					intent.putExtra("currentWeibo", ConfigUtil.currentUserType);
					startActivity(intent);
				} else {
					Toast.makeText(LoginActivity.this, R.string.load_faire,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(LoginActivity.this, R.string.load_faire,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Wraps control.gotoRegister, mapping any exception to FAILED and a normal return to OK.
	 */
	class RegisterTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				control.gotoRegister();
			} catch (Exception e) {
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Every branch gets a token through xAuth, stores it in OAuthConstant and verifies
	 * credentials. They differ in where the id and name come from: "sina" takes the token's
	 * "user_id" parameter and getName, "sohu" takes getId and getScreenName, and "wangyi" takes
	 * getId and getName. For any other type no branch runs and accessToken stays null.
	 */
	private class SignTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			boolean isSuccess;
			TaskParams param = params[0];
			try {
				String username = param.getString("username");
				String passWord = param.getString("password");
				// The global mApi is replaced here, so verifyCredentials below runs on this fresh
				// instance.
				WeiboConApplication.mApi = new Weibo();
				AccessToken accessToken = null;
				User user = null;

				String user_id = null;
				String user_name = null;

				if (ConfigUtil.matchConsumerType("sina")) {
					accessToken = getApi().getXAuthAccessToken(username, passWord);

					OAuthConstant.getInstance().setAccessToken(accessToken);

					user = WeiboConApplication.mApi.verifyCredentials();
					user_id = accessToken.getParameter("user_id");
					user_name = String.valueOf(user.getName());

				} else if (ConfigUtil
						.matchConsumerType("sohu")) {
					accessToken = getApi().getXAuthAccessToken(username, passWord);

					OAuthConstant.getInstance().setAccessToken(accessToken);

					user = WeiboConApplication.mApi.verifyCredentials();
					user_id = String.valueOf(user.getId());
					user_name = String.valueOf(user.getScreenName());
				} else if (ConfigUtil
						.matchConsumerType("wangyi")) {
					accessToken = getApi().getXAuthAccessToken(username, passWord);

					OAuthConstant.getInstance().setAccessToken(accessToken);

					user = WeiboConApplication.mApi.verifyCredentials();

					user_id = String.valueOf(user.getId());
					user_name = String.valueOf(user.getName());
				}

				// Saving and setting the token and user id on mApi happen only when both a token
				// and an id were obtained.
				if (accessToken != null && user_id != null) {
					saveUserWrapperToDB(accessToken, user_id, user_name,
							ConfigUtil.currentUserType);

					WeiboConApplication.mApi.setToken(accessToken.getToken(),
							accessToken.getTokenSecret());

					WeiboConApplication.mApi.setUserId(user_id);
				}

				JSONObject json = null;

				// control.bind is called only when there is an id. It receives the type, token,
				// secret, name and id, and its JSON answer decides whether the bound list is
				// synced below.
				if (user_id != null) {
					json = control.bind(ConfigUtil.currentUserType,
							accessToken.getToken(),
							accessToken.getTokenSecret(), user_name, user_id);
				}

				// The login user is recorded through insertLoginUser with the same token, id, name
				// and channel, separately from the insert done in saveUserWrapperToDB.
				UserTokenTable mTable = new UserTokenTable(LoginActivity.this);
				UserToken tokenWrapper = new UserToken();
				tokenWrapper.setToken(accessToken.getToken());
				tokenWrapper.setSecret(accessToken.getTokenSecret());
				tokenWrapper.setUser_id(user_id);
				tokenWrapper.setUserName(user_name);
				tokenWrapper.setChannel(ConfigUtil.currentUserType);

				mTable.insertLoginUser(tokenWrapper);

				// When "ResultBoolean" is true, the bound list from control is passed through
				// putSynWeiboList and then through AccountManageActivity.unBindWeibo. A failure
				// inside unBindWeibo is only logged, so the login still counts as a success.
				if (json != null && json.getBoolean("ResultBoolean")) {
					List<UserToken> mList = control.getBindWeiboList();
					if (mList != null) {
						UserTokenTable userTokenTable = new UserTokenTable(
								LoginActivity.this);
						mList = userTokenTable.putSynWeiboList(mList);
						try {
							AccountManageActivity.unBindWeibo(mList,
									LoginActivity.this);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}

				isSuccess = true;
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				// Status mapping: 403 and 401 mean bad credentials. 400 means bad credentials for
				// "wangyi" and a network error for the other types. Any other WeiboException code,
				// and an UnknownHostException, is reported as a network error, while remaining
				// exceptions give FAILED.
				if (e.getStatusCode() == 403) {
					return TaskResult.USERNAME_OR_PASSWORD_ERROE;
				} else if (e.getStatusCode() == 401) {
					return TaskResult.USERNAME_OR_PASSWORD_ERROE;
				} else if (e.getStatusCode() == 400) {
					if ("wangyi".equals(ConfigUtil.currentUserType)) {
						return TaskResult.USERNAME_OR_PASSWORD_ERROE;
					} else {
						return TaskResult.NETWORK_ERROR;
					}
				}
				return TaskResult.NETWORK_ERROR;
			} catch (UnknownHostException eu) {
				return TaskResult.NETWORK_ERROR;
			} catch (Exception e) {
				return TaskResult.FAILED;
			}

			return isSuccess ? TaskResult.OK : TaskResult.FAILED;
		}
	}

	/**
	 * 登录事件回调
	 */
	private TaskListener mSignTaskListener = new TaskAdapter() {
		@Override
		public void onPreExecute(GenericTask task) {
			onSignBegin();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The message defaults to the failure text, so a result not matched below leaves the
			// dialog as it is but still shows a failure toast.
			String msg = getString(R.string.login_status_failure);
			if (result == TaskResult.USERNAME_OR_PASSWORD_ERROE) {
				onSignFailure();
				msg = getString(R.string.login_status_invalid_username_or_password);
			} else if (result == TaskResult.OK) {
				onSignSuccess();
				msg = getString(R.string.login_status_success);
			} else if (result == TaskResult.FAILED) {
				onSignFailure();
				msg = getString(R.string.login_status_failure);
			} else if (result == TaskResult.NETWORK_ERROR) {
				onSignFailure();
				msg = getString(R.string.login_status_network_or_connection_error);
			}
			// The toast uses the application context, so it still shows after onSignSuccess has
			// finished this activity.
			Toast.makeText(LoginActivity.this.getApplicationContext(), msg,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public String getName() {

			return "SendTask";
		}
	};

}

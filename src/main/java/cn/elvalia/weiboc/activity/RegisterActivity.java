/*
 * Drives phone-number sign-up for the configured microblog service, then signs the new account in.
 * For services other than "wangyi", the reg button sends a register command through RegisterTask.
 * mProgressHandler then counts a fixed wait on a progress dialog, asks control whether the number
 * is registered, and on success starts SignTask with the password control returns. For "wangyi",
 * ControlTask runs two server calls, regWangyi for the number and checkRegister for number plus
 * yzm, and a passing check signs in with the yzm as password. SignTask stores the session in the
 * shared api, preferences, the token table and blog.xml, then starts BindWeibo, and a successful
 * sign-in opens HomeActivity.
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
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.elvalia.weiboc.AccountManageActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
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

import java.util.Date;
import java.util.List;

import bravelio.User;
import bravelio.Weibo;
import bravelio.WeiboException;
import bravelio.http.AccessToken;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends WithHeaderActivity {

	/**
	 * String Tag for register usage
	 */
	private static final String TAG = "RegisterActivity";

	/**
	 * Task for register.
	 */
	private GenericTask mRegisterTask;

	/**
	 * Task for login.
	 */
	private GenericTask mSignTask;

	/**
	 * Task for control.
	 */
	private GenericTask mControlTask;
	/**
	 * ProgressDialog for register usage
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Phone number from edit text.
	 */
	private String mPhoneNumber;

	/**
	 * Number used by the "wangyi" flow, set when the yzm button validates or when regWangyi
	 * succeeds; the wait-and-check flow uses mPhoneNumber instead.
	 */
	private String phoneNumber;

	private static final int DIALOG_REGISTER_DOUBLE_ERROR = 1;
	private static final int DIALOG_REGISTER_NO_PHONE_NUMBER_ERROR = 2;
	private static final int DIALOG_REGISTER_ING = 3;
	private static final int DIALOG_REGISTER_FAILURE = 4;
	private static final int DIALOG_REGISTER_WANGYI = 5;
	private static final int DIALOG_REGISTER_YZM_WANGYI = 6;
	private static final int DIALOG_REGISTER_NO_SIMCARD_ERROR = 7;
	private static final int DIALOG_REGISTER_NO_NETWORD_ERROR = 8;
	private static final int DIALOG_LOADING = 9;
	/**
	 * Ticks counted before the registration result is checked; at 120 ms per tick that is at least
	 * 120 × 120 ms = 14.4 s. Also the progress dialog's max.
	 */
	private final int mProgressMax = 120;
	/**
	 * Tick count advanced by mProgressHandler; reset to 0 on each reg tap, so a retry waits the
	 * full 120 ticks again.
	 */
	private int mProgress;
	private Button btnReg;
	private CheckBox checkBox;
	private String resultMsg; // 服务端提示信息
	/**
	 * Shared controller from getInstance, called both on the UI thread and from ControlTask,
	 * RegisterTask and mProgressHandler's worker thread.
	 */
	private ElvaliaMBlogControl control;
	private int mRegisterStep = 1; // 用来判断注册运行到第几步，主要是防止注册两次

	/**
	 * Builds the screen only when the base setup succeeds; returning false leaves no views or
	 * listeners set up. Listeners for both the ll_reg and ll_reg_wy blocks are wired, though only
	 * one block is visible.
	 */
	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {

		if (super._onCreate(savedInstanceState)) {
			control = ElvaliaMBlogControl.getInstance(this);
			setContentView(R.layout.dialog_register);
			initHeader(HEADER_STYLE_BACK_ONLY);
			setHeaderTitle(getString(R.string.login_label_register) + " - "
					+ ConfigUtil.weiboname);
			// 根据当前服务商判断显示哪一个界面
			String serviceType = ConfigUtil.currentUserType;
			if ("wangyi".equals(serviceType)) {
				findViewById(R.id.ll_reg_wy).setVisibility(View.VISIBLE);
				findViewById(R.id.ll_reg).setVisibility(View.GONE);
			} else {
				findViewById(R.id.ll_reg_wy).setVisibility(View.GONE);
				findViewById(R.id.ll_reg).setVisibility(View.VISIBLE);
			}
			checkBox = (CheckBox) findViewById(R.id.reg_follow);
			btnReg = (Button) findViewById(R.id.reg_btn);
			// Checks run in order: network up but no operator name shows the SIM-card error, no
			// network shows the network error, then the two entries must match and pass
			// Utils.isMobileNO before registration starts.
			btnReg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					EditText edit1 = (EditText) findViewById(R.id.reg_phone_number_1);
					EditText edit2 = (EditText) findViewById(R.id.reg_phone_number_2);
					String str1 = edit1.getText().toString();
					String str2 = edit2.getText().toString();
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					if (Utils.isNetworkAvailable(RegisterActivity.this)
							&& Utils.isEmpty(tm.getNetworkOperatorName())) {
						showDialog(DIALOG_REGISTER_NO_SIMCARD_ERROR);
						if (!Utils.isNetworkAvailable(RegisterActivity.this))
							showDialog(DIALOG_REGISTER_NO_NETWORD_ERROR);
					} else if (!Utils.isNetworkAvailable(RegisterActivity.this))
						showDialog(DIALOG_REGISTER_NO_NETWORD_ERROR);
					else if (str1.equals(str2)) {
						if (Utils.isMobileNO(str2)) {
							// showDialog must come before the progress calls below: it creates the
							// dialog on first use and onPrepareDialog points mProgressDialog at
							// it, which could otherwise be null or still the sign-in dialog.
							showDialog(DIALOG_REGISTER_ING);
							// gotoRegister sends the command only once per resume; a later tap
							// still restarts the wait and re-checks the number stored by the first
							// call.
							gotoRegister(str2);
							mProgress = 0;
							mProgressDialog.setProgress(0);
							// Message 0 starts the tick loop in mProgressHandler.
							mProgressHandler.sendEmptyMessage(0);
						} else
							showDialog(DIALOG_REGISTER_NO_PHONE_NUMBER_ERROR);
					} else
						showDialog(DIALOG_REGISTER_DOUBLE_ERROR);
				}
			});
			final EditText number = (EditText) findViewById(R.id.reg_wy_phone_number);
			findViewById(R.id.reg_wy_phone_number_btn).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View arg0) {
							String text = number.getText().toString();
							// A valid number goes to regWangyi through ControlTask; success comes
							// back as OVERTOP and shows resultMsg in DIALOG_REGISTER_WANGYI.
							if (Utils.isMobileNO(text)) {
								TaskParams params = new TaskParams();
								params.put("text", text);
								doControl(false, params);
							} else
								showDialog(DIALOG_REGISTER_NO_PHONE_NUMBER_ERROR);

						}
					});
			findViewById(R.id.reg_wy_yzm_btn).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View arg0) {
							// Reads the same number field as the button above, so the check uses
							// whatever is in it now; an empty yzm shows DIALOG_REGISTER_YZM_WANGYI
							// without any request.
							String text = number.getText().toString();
							if (Utils.isMobileNO(text)) {
								phoneNumber = text;
								EditText yzm = (EditText) findViewById(R.id.reg_wy_yzm_number);
								String strYZM = yzm.getText().toString();
								if (Utils.isEmpty(strYZM)
										|| Utils.isEmpty(phoneNumber)) {
									showDialog(DIALOG_REGISTER_YZM_WANGYI);
								} else {
									TaskParams params = new TaskParams();
									params.put("number", phoneNumber);
									params.put("yzm", strYZM);
									doControl(true, params);
								}
							} else
								showDialog(DIALOG_REGISTER_NO_PHONE_NUMBER_ERROR);
						}
					});
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets gotoRegister send a fresh register command after the activity comes back to the
		// foreground.
		mRegisterStep = 1; 
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused, so text read from resultMsg here
		// applies only to the first showing; onPrepareDialog refreshes it.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_REGISTER_DOUBLE_ERROR:
			dialog = new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(R.string.login_label_register)
					.setMessage(R.string.register_input_phone_number_error)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_REGISTER_NO_PHONE_NUMBER_ERROR:
			dialog = new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(R.string.login_label_register)
					.setMessage(R.string.register_input_no_phone_number_error)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_REGISTER_ING:
			// Not cancelable, so the wait cannot be left; its max equals mProgressMax so each tick
			// is one step.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.register_desc1));
			mProgressDialog.setMax(mProgressMax);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;
		case DIALOG_REGISTER_FAILURE:
			dialog = new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(R.string.login_label_register)
					.setMessage(resultMsg)
					.setPositiveButton(R.string.login_label_signin,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The sign-in button closes this activity; the close button
									// only dismisses, leaving the form open for another try.
									finish();
								}
							})
					.setNegativeButton(R.string.register_close,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_REGISTER_WANGYI:
			dialog = new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(R.string.login_label_register)
					.setMessage(resultMsg)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_REGISTER_YZM_WANGYI:
			dialog = new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(R.string.login_label_register)
					.setMessage(R.string.register_wangyi_yzm_error)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_REGISTER_NO_SIMCARD_ERROR:
			dialog = new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(R.string.login_label_register)
					.setMessage(R.string.register_input_no_sim_card_error)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_REGISTER_NO_NETWORD_ERROR:
			dialog = new AlertDialog.Builder(RegisterActivity.this)
					.setTitle(R.string.login_label_register)
					.setMessage(R.string.register_input_no_netword_error)
					.setPositiveButton(R.string.general_lable_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		
		case DIALOG_LOADING:
			// Shown by ControlTask.onPreExecute and dismissed through mProgressDialog in
			// mControlTaskListener.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.clear_pic_cache_ing));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call, whether the dialog is new or cached.
		switch (id) {
		case DIALOG_REGISTER_FAILURE:
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(resultMsg);
			break;
		case DIALOG_REGISTER_WANGYI:
			alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(resultMsg);
			break;
		case DIALOG_REGISTER_ING:
		case DIALOG_LOADING:
			// showDialog reuses the dialog made the first time, while onSignBegin points the
			// field at its own sign-in dialog; point it back at the one shown now.
			mProgressDialog = (ProgressDialog) dialog;
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * 发送register命令
	 * 
	 * @param phonenumber
	 */
	private void gotoRegister(String phonenumber) {
		// Stores the number for the later check and sign-in and starts RegisterTask; mRegisterStep
		// moves from 1 to 2, so further calls do nothing until onResume.
		if (mRegisterStep == 1) { // 防止注册两次
			mRegisterStep++;
			mPhoneNumber = phonenumber;
			mRegisterTask = new RegisterTask();
			mRegisterTask.execute();
		}
	}

	/**
	 * Sign up task.
	 * 
	 * @see AsyncTask
	 */
	private class SignTask extends GenericTask {

		/**
		 * Signs in with the username and password from the params and records the session,
		 * returning OK, FAILED or USERNAME_OR_PASSWORD_ERROE for mSignTaskListener.
		 */
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			boolean succeed = false;
			TaskParams param = params[0];
			try {
				final String username = param.getString("username");
				final String passWord = param.getString("password");
				// Replaces the application-wide api instance, which BindWeibo and getUserInfo
				// later read.
				WeiboConApplication.mApi = new Weibo();
				String user_id = null;
				String user_name = null;
				AccessToken accessToken = null;
				// 根据不同的服务商来获取各自的WEIBOID和WEIBONAME
				if (ConfigUtil.matchConsumerType("sina")) {
					// Every service gets a token the same way and stores it in OAuthConstant
					// before verifyCredentials; only the source of the id and name differs: sina
					// reads user_id from the token, sohu and wangyi from the user, and sohu takes
					// the screen name.
					accessToken = getApi().getXAuthAccessToken(username,
							passWord);// 获取access_token
					OAuthConstant.getInstance().setAccessToken(accessToken);
					User user = WeiboConApplication.mApi.verifyCredentials();
					user_id = accessToken.getParameter("user_id");
					user_name = String.valueOf(user.getName());
				} else if (ConfigUtil.matchConsumerType("sohu")) {
					accessToken = getApi().getXAuthAccessToken(username,
							passWord);// 获取access_token
					OAuthConstant.getInstance().setAccessToken(accessToken);
					User user = WeiboConApplication.mApi.verifyCredentials();
					user_id = String.valueOf(user.getId());
					user_name = String.valueOf(user.getScreenName());
				} else if (ConfigUtil.matchConsumerType("wangyi")) {
					accessToken = getApi().getXAuthAccessToken(username,
							passWord);// 获取access_token
					OAuthConstant.getInstance().setAccessToken(accessToken);
					User user = WeiboConApplication.mApi.verifyCredentials();
					user_id = String.valueOf(user.getId());
					user_name = String.valueOf(user.getName());
				}
				// The session is saved and set on the api only when both a token and an id were
				// found.
				if (accessToken != null && user_id != null) {
					saveUserWrapperToDB(accessToken, user_id, user_name,
							ConfigUtil.currentUserType);
					WeiboConApplication.mApi.setToken(accessToken.getToken(),
							accessToken.getTokenSecret());
					WeiboConApplication.mApi.setUserId(user_id);
				}
				succeed = true;
				// 绑定微博
				BindWeibo bindWeibo = new BindWeibo();
				// BindWeibo gets the same user_id and reports to mTaskListener, which syncs the
				// bound-account list on success.
				TaskParams taskParams = new TaskParams();
				taskParams.put("user_id", user_id);
				bindWeibo.setListener(mTaskListener);
				bindWeibo.execute(taskParams);

				// Records the login a second time through insertLoginUser with the service as
				// channel, then adds it to blog.xml.
				UserTokenTable mTable = new UserTokenTable(RegisterActivity.this);
				UserToken tokenWrapper = new UserToken();
				tokenWrapper.setToken(accessToken.getToken());
				tokenWrapper.setSecret(accessToken.getTokenSecret());
				tokenWrapper.setUser_id(user_id);
				tokenWrapper.setUserName(user_name);
				tokenWrapper.setChannel(ConfigUtil.currentUserType);
				tokenWrapper.setUserType(UserTokenTable.PERSONAL);
				mTable.insertLoginUser(tokenWrapper);
				// 取消通知
				WeibokongService.cancelNotification(RegisterActivity.this);
				XMLUtil.addNode("blog.xml", tokenWrapper,
						RegisterActivity.this);
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				// 401 and 403 both map to USERNAME_OR_PASSWORD_ERROE, shown as an invalid name or
				// password; every other status gives FAILED.
				if (e.getStatusCode() == 403) {
					return TaskResult.USERNAME_OR_PASSWORD_ERROE;
				} else if (e.getStatusCode() == 401) {
					return TaskResult.USERNAME_OR_PASSWORD_ERROE;
				} else if (e.getStatusCode() == 400) {
					return TaskResult.FAILED;
				} else {
					return TaskResult.FAILED;
				}
			}
			return succeed ? TaskResult.OK : TaskResult.FAILED;
		}

	}

	/**
	 * Binds the account through control with the token and secret currently set on
	 * WeiboConApplication.mApi, so it must run after SignTask has set them; user_id fills both of
	 * the last two arguments. A missing user_id or any exception gives FAILED.
	 */
	class BindWeibo extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			String user_id;
			try {
				user_id = params[0].getString("user_id");
			} catch (WeiboException e) {
				Log.e("Account", e.getMessage(), e);
				return TaskResult.FAILED;
			}
			if (user_id != null) {
				try {
					ElvaliaMBlogControl control = ElvaliaMBlogControl
							.getInstance(RegisterActivity.this);
					control.bind(ConfigUtil.currentUserType, WeiboConApplication.mApi
									.getCurWeiboToken(), WeiboConApplication.mApi
									.getCurWeiboSecret(), user_id, user_id);
				} catch (WeiboException e) {
					return TaskResult.FAILED;
				} catch (Exception e) {
					return TaskResult.FAILED;
				}
				return TaskResult.OK;
			}
			return TaskResult.FAILED;
		}
	}

	/**
	 * Sign up.
	 */

	private TaskListener mSignTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "SendTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			// Replaces mProgressDialog with a cancelable sign-in dialog; onPrepareDialog restores
			// the field when a managed dialog is shown later.
			onSignBegin();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Starts from the failure text so any other result still shows a toast.
			String success = getString(R.string.login_status_failure);
			if (result == TaskResult.USERNAME_OR_PASSWORD_ERROE) {
				onSignFailure();
				success = getString(R.string.login_status_invalid_username_or_password);
			} else if (result == TaskResult.OK) {
				onSignSuccess();
				success = getString(R.string.login_status_success);
			} else if (result == TaskResult.FAILED) {
				onSignFailure();
				success = getString(R.string.login_status_failure);
			}
			Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT)
					.show();
		}
	};

	/**
	 * Listens to BindWeibo; on OK a plain thread fetches the bound list, stores it with
	 * putSynWeiboList and passes what that returns to AccountManageActivity.unBindWeibo. Errors
	 * are only logged and other results are ignored.
	 */
	private TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "BindWeibo";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// 绑定列表的同步要访问网络，放在后台线程
				new Thread(new Runnable() {
					@Override
					public void run() {
						ElvaliaMBlogControl control = ElvaliaMBlogControl
								.getInstance(RegisterActivity.this);
						try {

							List<UserToken> mList = control.getBindWeiboList();
							if (mList != null) {
								UserTokenTable userTokenTable = new UserTokenTable(RegisterActivity.this);

								AccountManageActivity.unBindWeibo(userTokenTable
										.putSynWeiboList(mList),
										RegisterActivity.this);
							}
						} catch (WeiboException e) {
							Log.e("Account", e.getMessage(), e);

						} catch (Exception e) {
							Log.e("Account", e.getMessage(), e);

						}
					}
				}).start();
			}
		}

	};

	
	
	/**
	 * When using sign up.
	 */
	private void onSignBegin() {
		
		// Not managed by showDialog, so it can only be dismissed through this field.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.login_status_logging_in), true);
		if (mProgressDialog != null) {
			mProgressDialog.setCancelable(true);
		}
	}

	/**
	 * When sign up success.
	 */
	private void onSignSuccess() {
		// Passes the reg_follow checkbox state and the current service type to HomeActivity;
		// finish removes this screen from the back stack.
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(getString(R.string.login_status_success));
			mProgressDialog.dismiss();
		}
		// 登陆成功后，跳转到首页
		Intent startHome = HomeActivity.createIntent(this, ConfigUtil.currentUserType, true,
				checkBox.isChecked());
		startActivity(startHome);
		finish();
	}

	/**
	 * When sign up failure.
	 */
	private void onSignFailure() {
		// Dismisses whatever mProgressDialog points at, normally the sign-in dialog from
		// onSignBegin.
		mProgressDialog.setMessage(getString(R.string.login_status_failure));
		mProgressDialog.dismiss();
	}

	/**
	 * Runs one of the two "wangyi" server calls, chosen by the constructor flag: true checks
	 * number and yzm with checkRegister, false sends the number to regWangyi. Inputs are kept in
	 * fields so mControlTaskListener can read them back after the task ends.
	 */
	class ControlTask extends GenericTask {

		String number;
		String yzm;
		String text;
		boolean isCheckRegister = false;

		public ControlTask(boolean ischeck) {
			this.isCheckRegister = ischeck;
		}

		public String getNumber() {
			return number;
		}

		public String getYzm() {
			return yzm;
		}

		public String getText() {
			return text;
		}

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_LOADING);
			super.onPreExecute();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// Results: check success gives OK, regWangyi success gives OVERTOP, a server refusal
			// gives FAILED; an exception gives FAILED for the check but IO_ERROR for regWangyi,
			// which the listener treats the same.
			TaskResult result = TaskResult.FAILED;
			if (isCheckRegister)
				try {
					number = params[0].getString("number");
					yzm = params[0].getString("yzm");
					JSONObject obj = control.checkRegister(number, yzm);
					// resultMsg is set before the success test, so a refusal's text is ready for
					// DIALOG_REGISTER_FAILURE; it is written here in the background and read on
					// the UI thread.
					resultMsg = control.parseMsg(obj);
					if (control.isSuccess(obj, 0))
						result = TaskResult.OK;
					else
						result = TaskResult.FAILED;

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					result = TaskResult.FAILED;
				}
			else
				// 如果是注册网易，则显示网易注册页面
				try {
					text = params[0].getString("text");
					JSONObject obj = control.regWangyi(text);
					resultMsg = control.parseMsg(obj);
					if (control.isSuccess(obj, 0))
						result = TaskResult.OVERTOP;
					else
						result = TaskResult.FAILED;

				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					result = TaskResult.IO_ERROR;
				}
			return result;
		}
	}

	/**
	 * Dismisses the loading dialog first; then OK signs in with the number as username and yzm as
	 * password, FAILED or IO_ERROR shows the failure dialog, and OVERTOP keeps the number and
	 * shows DIALOG_REGISTER_WANGYI.
	 */
	TaskListener mControlTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "ControlTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			ControlTask controlTask = (ControlTask) task;
			// 如果两步都成功，则进行登陆操作
			if (result == TaskResult.OK)
				gotoSign(controlTask.getNumber(), controlTask.getYzm());
			else if (result == TaskResult.FAILED
					|| result == TaskResult.IO_ERROR) {
				showDialog(DIALOG_REGISTER_FAILURE);
			} else if (result == TaskResult.OVERTOP) {
				phoneNumber = controlTask.getText();
				showDialog(DIALOG_REGISTER_WANGYI);
			}

		}
	};

	/**
	 * Starts a new SignTask for the given pair; unlike doControl it does not check for one already
	 * running.
	 */
	private void gotoSign(String phoneNumber, String password) {
		mSignTask = new SignTask();
		mSignTask.setListener(mSignTaskListener);
		TaskParams params = new TaskParams();
		params.put("username", phoneNumber);
		params.put("password", password);
		mSignTask.execute(params);
	}

	void doControl(boolean ischeck, TaskParams params) {
		// A tap is ignored while a ControlTask is running, so a double tap sends one request; a
		// finished task is replaced because an AsyncTask runs only once.
		if (mControlTask == null
				|| mControlTask.getStatus() != AsyncTask.Status.RUNNING) {
			mControlTask = new ControlTask(ischeck);
			mControlTask.setListener(mControlTaskListener);
			mControlTask.execute(params);
		}
	}

	/**
	 * Register task.
	 * 
	 * @see AsyncTask
	 */

	class RegisterTask extends GenericTask {

		/**
		 * Only sends the command; whether registration worked is learned later by
		 * mProgressHandler's checkRegister call.
		 */
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			control.gotoRegister(mPhoneNumber);
			return null;
		}

	}

	/**
	 * 注册等待进度条，结束后在后台线程检查注册结果，结果以消息1交回
	 */
	Handler mProgressHandler = new Handler() {
		/** Gets called on every message that is received */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 is a tick and message 1 carries the check result; mProgress picks the
			// branch. Example: after a tap, ticks with mProgress 0 to 119 each add one and repost
			// after 120 ms; the message 0 that finds mProgress at 120 starts the check.
			if (mProgress >= mProgressMax && msg.what == 0) {
				mProgressDialog.dismiss();
				// checkRegister does network I/O, so it runs on a plain thread and posts its JSON
				// or its exception back as message 1 for the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Object obj;
						try {
							obj = control.checkRegister(mPhoneNumber);
						} catch (Exception e) {
							obj = e;
						}
						mProgressHandler.obtainMessage(1, obj).sendToTarget();
					}
				}).start();
			} else if (mProgress >= mProgressMax) {
				try {
					// An exception from the worker thread is rethrown so every failure reaches the
					// catches below and shows the network error dialog.
					if (msg.obj instanceof Exception)
						throw (Exception) msg.obj;
					JSONObject obj = (JSONObject) msg.obj;
					// On success the new account signs in with mPhoneNumber and the password
					// control holds; otherwise the server's text is shown in
					// DIALOG_REGISTER_FAILURE.
					if (control.isSuccess(obj, 0)) {
						mSignTask = new SignTask();
						mSignTask.setListener(mSignTaskListener);
						TaskParams params = new TaskParams();
						params.put("username", mPhoneNumber);
						params.put("password", control.getRegisterPassword());
						mSignTask.execute(params);
					} else {
						resultMsg = control.parseMsg(obj);
						showDialog(DIALOG_REGISTER_FAILURE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
					showDialog(DIALOG_REGISTER_NO_NETWORD_ERROR);
				} catch (WeiboException e) {
					Log.e(TAG, e.getMessage(), e);
					showDialog(DIALOG_REGISTER_NO_NETWORD_ERROR);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					showDialog(DIALOG_REGISTER_NO_NETWORD_ERROR);
				}
			} else {
				mProgress++; // 进度条每隔120毫秒增加1
				mProgressDialog.incrementProgressBy(1);
				mProgressHandler.sendEmptyMessageDelayed(0, 120L);
			}
		}
	};

	/**
	 * Saves the session to the default preferences and the token table, stamping the login time
	 * and both refresh times with now. commit writes synchronously and is called here from
	 * SignTask's background thread; WeiboConApplication.mPref is reassigned to the default
	 * preferences on the way.
	 */
	public void saveUserWrapperToDB(AccessToken accessToken, String user_id,
			String username, String channel) {
		UserTokenTable dbHelper = new UserTokenTable(RegisterActivity.this);
		UserToken tokenWrapper = new UserToken();
		tokenWrapper.setToken(accessToken.getToken());
		tokenWrapper.setSecret(accessToken.getTokenSecret());
		tokenWrapper.setUser_id(user_id);
		tokenWrapper.setUserName(username);
		tokenWrapper.setChannel(channel);
		tokenWrapper.setLoginTime(new Date(System.currentTimeMillis()));
		tokenWrapper.setUserType(UserTokenTable.PERSONAL);
		// 登录成功后，将name、token、secret保存在默认的preference中
		WeiboConApplication.mPref = PreferenceManager
				.getDefaultSharedPreferences(RegisterActivity.this);
		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("username", tokenWrapper.getUserName());
		editor.putString("accesstoken", tokenWrapper.getToken());
		editor.putString("access_secret", tokenWrapper.getSecret());
		editor.putString("current_user_id", tokenWrapper.getUser_id());
		editor.putLong("last_dm_refresh", Utils.getNowTime());
		editor.putLong("last_followers_refresh", Utils.getNowTime());
		editor.commit();
		dbHelper.insert(tokenWrapper); // 把用户存入到数据库
	}

	/**
	 * Loads the token from OAuthConstant into the shared api before asking for the user, and turns
	 * a WeiboException into null.
	 */
	public User getUserInfo(String user_id) {
		Weibo api = WeiboConApplication.mApi;
		api.setToken(OAuthConstant.getInstance().getToken(), OAuthConstant
				.getInstance().getTokenSecret());
		try {
			return api.showUser(user_id);
		} catch (WeiboException e) {
			return null;
		}
	}
}

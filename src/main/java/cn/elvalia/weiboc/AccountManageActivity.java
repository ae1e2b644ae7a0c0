package cn.elvalia.weiboc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.activity.ChannelActivity;
import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.activity.LoginActivity;
import cn.elvalia.weiboc.activity.RegisterActivity;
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

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import bravelio.User;
import bravelio.Weibo;
import bravelio.WeiboException;
import bravelio.http.AccessToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All setup lives in _onCreate, which does its work only after the WithHeaderActivity base has
 * accepted creation.
 */
public class AccountManageActivity  extends WithHeaderActivity {
	private static final String TAG = "AccountManageActivity";

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; the four values must stay distinct.
	 */
	private static final int DIALOG_REGISTER_NOTIFY = 1;
	private static final int DIALOG_REGISTER_SUCCESS = 2;
	private static final int DIALOG_REGISTER_FAILURE = 3;
	private static final int DIALOG_REGISTER_WANGYI = 4;
	/**
	 * Set by the delete confirmation and cleared by the next Back press in onKeyDown. Because it
	 * is static, it outlives this instance and is seen by any later AccountManageActivity.
	 */
	public static boolean delBlog = false;
	/**
	 * Fallback account chosen after the current account was deleted; onKeyDown re-logs in with it.
	 * It stays null when no other account of the channel remained, and Back then does only its
	 * default action.
	 */
	public static UserToken currentUser;

	private ElvaliaMBlogControl control;

	private Button addAccount;
	private Button registerAccount;
	private ListView accountLayout;
	/**
	 * Rows shown in the list. Click positions index straight into this list, so it is always
	 * replaced together with a new adapter whenever it is reloaded.
	 */
	private List<UserToken> userTokens;
	private AccountAdapter accountAdapter;
	/**
	 * Kept so that onDestroy can cancel the sign-in task if it is still running.
	 */
	private GenericTask mSignTask;
	/**
	 * Kept so that onDestroy can cancel the registration task if it is still running.
	 */
	private GenericTask mRegisterTask;
	private TextView titleTextView;
	// 进度条
	private ProgressDialog mProgressDialog;
	private UserTokenTable dbHelper;

	/**
	 * Message parsed from the last registration response; shown as the body of
	 * DIALOG_REGISTER_FAILURE and DIALOG_REGISTER_WANGYI.
	 */
	private String resultMsg;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Returning false passes the base class's refusal on, and no view or listener is set up.
		if (super._onCreate(savedInstanceState)) {
			dbHelper = new UserTokenTable(this);
			setContentView(R.layout.account_manage);
			initHeader(HEADER_STYLE_ONLYBACK);
			setHeaderTitle(R.string.account_manager);

			titleTextView = (TextView) findViewById(R.id.title_text);

			accountLayout = (ListView) findViewById(R.id.account_layout);
			addAccount = (Button) findViewById(R.id.add_account_imgbtn);
			addAccount.setOnClickListener(mClickListener);
			registerAccount = (Button) findViewById(R.id.register_account_imgbtn);
			registerAccount.setOnClickListener(mClickListener);
			// Only accounts of the current channel whose user type is PERSONAL are listed; the
			// type is passed in its string form.
			userTokens = dbHelper.getUserList(ConfigUtil.currentUserType, String.valueOf(UserTokenTable.PERSONAL));
			accountAdapter = new AccountAdapter(userTokens, this);
			accountLayout.setAdapter(accountAdapter);

			control = ElvaliaMBlogControl.getInstance(this);
			accountLayout.setOnItemLongClickListener(mLongClickListener);
			accountLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					UserToken mUserToken = userTokens.get(position);
					// ConfigUtil is primed with the tapped row's own channel before any
					// credentials are applied.
					ConfigUtil.getInstance(mUserToken.getChannel());
					// The shared API object is created here only if no earlier screen made one;
					// the row's token, secret and user id then become its active credentials.
					if (WeiboConApplication.mApi == null) {
						WeiboConApplication.mApi = new Weibo();
					}
					UserToken user = userTokens.get(position);
					WeiboConApplication.mApi.setToken(user.getToken(), user.getSecret());
					WeiboConApplication.mApi.setUserId(user.getUser_id());
					// Writes the same preference keys as saveUserWrapperToDB, so a switch and a
					// fresh sign-in leave the preferences in the same shape; both refresh
					// timestamps are reset to now.
					WeiboConApplication.mPref = PreferenceManager.getDefaultSharedPreferences(AccountManageActivity.this);
					SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
					editor.putString("username", user.getUserName());
					editor.putString("accesstoken", user.getToken());
					editor.putString("access_secret", user.getSecret());
					editor.putString("current_user_id", user.getUser_id());
					editor.putLong("last_dm_refresh", Utils.getNowTime());
					editor.putLong("last_followers_refresh", Utils.getNowTime());
					editor.commit();

					// 后台绑定所选帐号
					String user_id = userTokens.get(position).getUser_id();
					// BindWeibo reads the credentials just set on mApi. Its listener's
					// onPostExecute does nothing, so the screen never reacts to the bind outcome.
					BindWeibo bindWeibo = new BindWeibo();
					TaskParams taskParams = new TaskParams();
					taskParams.put("user_id", user_id);
					bindWeibo.setListener(mTaskListener);
					bindWeibo.execute(taskParams);

					// A copy of the row, stamped with the screen's channel and PERSONAL type, is
					// stored as the login user both in the table and in blog.xml before the
					// hand-off to OAuthActivity.
					UserTokenTable mTable = new UserTokenTable(AccountManageActivity.this);
					UserToken tokenWrapper = new UserToken();
					tokenWrapper.setToken(user.getToken());
					tokenWrapper.setSecret(user.getSecret());
					tokenWrapper.setUser_id(user.getUser_id());
					tokenWrapper.setUserName(user.getUserName());
					tokenWrapper.setChannel(ConfigUtil.currentUserType);
					tokenWrapper.setUserType(UserTokenTable.PERSONAL);
					mTable.insertLoginUser(tokenWrapper);
					XMLUtil.addNode("blog.xml", tokenWrapper, AccountManageActivity.this);
					// reLogin also sets the application's screen name to this account's name
					// before the intent starts.
					startActivity(reLogin(mUserToken, AccountManageActivity.this));
				}
			});
			settingTitle();
			return true;
		}
		return false;
	}

	/**
	 * Picks the header text by comparing currentUserType case-insensitively; an unknown value
	 * keeps the sina default. Only the "qq" channel hides the register button.
	 */
	private void settingTitle() {
		String txtString = getString(R.string.sina);
		if ("sina".equalsIgnoreCase(ConfigUtil.currentUserType)) {
			txtString = getString(R.string.sina);
		} else if ("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
			txtString = getString(R.string.qq);
			registerAccount.setVisibility(View.GONE);
		} else if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)) {
			txtString = getString(R.string.wangyi);
		} else if ("sohu".equalsIgnoreCase(ConfigUtil.currentUserType)) {
			txtString = getString(R.string.sohu);
		}
		titleTextView.setText(txtString);
	}

	@Override
	protected void onResume() {
		// Reloads the list every time the screen comes back, so accounts stored while another
		// screen was on top appear. The null checks skip the reload when _onCreate refused and no
		// views exist.
		if (userTokens != null && accountLayout != null){
			userTokens = dbHelper.getUserList(ConfigUtil.currentUserType, String.valueOf(UserTokenTable.PERSONAL));
			accountAdapter = new AccountAdapter(userTokens, this);
			accountLayout.setAdapter(accountAdapter);
		}
		super.onResume();
	}

	/**
	 * Shared by the add and register buttons and dispatched on the clicked view's id.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_account_imgbtn:
				{
					ConfigUtil.getInstance(ConfigUtil.currentUserType);
					// "qq" goes through ChannelActivity tagged with type "AccountManage"; every
					// other channel goes straight to LoginActivity.
					if("qq".equals(ConfigUtil.currentUserType)) {
						Intent intent = new Intent(AccountManageActivity.this,ChannelActivity.class);
						intent.putExtra("type", "AccountManage");
						startActivity(intent);
					} else {
						startActivity(new Intent(AccountManageActivity.this,LoginActivity.class));
					}
					break;
				}
			case R.id.register_account_imgbtn:
				{
					ConfigUtil.getInstance(ConfigUtil.currentUserType);
					String phoneNumber = control.getPhoneNumber();
					// A non-empty phone number from the control starts the in-app registration
					// dialog chain; a null or empty number falls back to RegisterActivity.
					if(!"".equals(phoneNumber) && phoneNumber != null) {
						showDialog(DIALOG_REGISTER_NOTIFY);
					} else {
						startActivity(new Intent(AccountManageActivity.this,RegisterActivity.class));
					}
					break;
				}
			default:
				break;
			}
		}
	};

	/**
	 * Adapter over a list reference it shares rather than copies, which is why a new adapter is
	 * built on every reload. getItem returns the position itself, not the UserToken, so callers
	 * index userTokens directly.
	 */
	class AccountAdapter extends BaseAdapter {

		private Context mContext;
		private List<UserToken> mList;

		public AccountAdapter(List<UserToken> mList, Context mContext) {
			this.mContext = mContext;
			this.mList = mList;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private TextView accountName;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored; the row whose user
			// id matches the application's own id gets the selected background.
			View view = LayoutInflater.from(mContext).inflate(R.layout.account_manage_item, null);
			final UserToken user = mList.get(position);
			accountName = (TextView) view.findViewById(R.id.account_name);
			accountName.setText(user.getUserName());
			boolean flag = checkCurrentAccount(user.getUser_id());
			if (flag) {
				view.findViewById(R.id.llaccount).setBackgroundResource(R.drawable.account_selected);
			} else {
				view.findViewById(R.id.llaccount).setBackgroundResource(R.drawable.account_normal);
			}
			return view;
		}
	}
	/**
	 * Case-insensitive match against WeiboConApplication.getMyselfId(). Used both to highlight a
	 * row and to decide whether a deletion must unbind first.
	 */
	private boolean checkCurrentAccount(String account){
		boolean reBoolean = false;
		String myselfId = WeiboConApplication.getMyselfId();
		if(myselfId.equalsIgnoreCase(account)) {
			reBoolean = true;
		}		
		return reBoolean;
	}
	private AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final UserToken mUserToken = userTokens.get(position);
			String accountName = mUserToken.getUserName();
			// MessageFormat fills the account name into the del_account_info template, so that
			// string's placeholder must be written as {0}.
			String message = MessageFormat.format(getString(R.string.del_account_info), accountName);
			// Captured before the dialog is shown, so the branch taken depends on which account
			// was current at the time of the long press.
			final boolean flag = checkCurrentAccount(mUserToken.getUser_id());
			AlertDialog.Builder dialog = new AlertDialog.Builder(AccountManageActivity.this).setTitle(R.string.del_button_label).setMessage(message)
					.setPositiveButton(R.string.general_lable_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Set before the outcome is known, so Back tries to re-login with
							// currentUser even when the unbind fails.
							delBlog = true;
							ElvaliaMBlogControl control = ElvaliaMBlogControl.getInstance(AccountManageActivity.this);
							// Only the current account needs the server unbind and a fallback; any
							// other account is simply removed from the table.
							if(flag){
								try {
									// The local row is deleted only when the control reports
									// success for the unbind response; otherwise a failure toast
									// is shown and the row stays.
									boolean isSuccess = control.isSuccess(control.unBind(mUserToken.getChannel(), mUserToken.getToken(), mUserToken.getSecret()), 6);
									if(isSuccess){
										dbHelper.delete(mUserToken.getUser_id());
										// Falls back to the most recent remaining login account of
										// the same channel; when there is none, the deleted user's
										// node is removed from blog.xml instead.
										UserToken lastUser = dbHelper.getLastLoginId(mUserToken.getChannel(),String.valueOf(UserTokenTable.PERSONAL));										
										if(lastUser != null){
											// Rebinds the fallback account. Only when
											// ResultBoolean is true does it become the login user
											// in the table and in blog.xml, but currentUser and
											// the application's own id switch to it either way.
											JSONObject jsonObj = control.bind(ConfigUtil.currentUserType,lastUser.getToken(), lastUser.getSecret(),lastUser.getUserName(), lastUser.getUser_id());
											boolean isSuceess = jsonObj.getBoolean("ResultBoolean");
											if(isSuceess){
												//更新微博控制数据库当前登录帐号
												UserToken tokenWrapper = new UserToken();
												tokenWrapper.setToken(lastUser.getToken());
												tokenWrapper.setSecret(lastUser.getSecret());
												tokenWrapper.setUser_id(lastUser.getUser_id());
												tokenWrapper.setUserName(lastUser.getUserName());
												tokenWrapper.setChannel(ConfigUtil.currentUserType);
												dbHelper.insertLoginUser(tokenWrapper);
												//更新Android本地上次登录帐号
												XMLUtil.addNode("blog.xml",lastUser,AccountManageActivity.this);		
											}											
											AccountManageActivity.currentUser = lastUser;
											WeiboConApplication.setMyselfId(AccountManageActivity.currentUser);
										}else{
											XMLUtil.deleteBlogNode("blog.xml", mUserToken.getUser_id(),AccountManageActivity.this);
										}
										// Reconciles the table with the control's bound list;
										// every account that putSynWeiboList returns is then
										// unbound.
										List<UserToken> mList = control.getBindWeiboList();
										if(mList != null) {
											List<UserToken> noUser = dbHelper.putSynWeiboList(mList);
											unBindWeibo(noUser, AccountManageActivity.this);
										}
									} else {
										Toast.makeText(AccountManageActivity.this, R.string.del_account_failed, Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									Log.e("Account", e.getMessage(), e);
									Toast.makeText(AccountManageActivity.this, R.string.del_account_failed, Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Log.e("Account", e.getMessage(), e);
									Toast.makeText(AccountManageActivity.this, R.string.del_account_failed, Toast.LENGTH_SHORT).show();
								}
							} else {
								dbHelper.delete(mUserToken.getUser_id());
							}
							// Reload runs after either branch. With no accounts left for this
							// channel the screen finishes and ChannelActivity opens; otherwise a
							// new adapter replaces the old one.
							userTokens = dbHelper.getUserList(ConfigUtil.currentUserType, String.valueOf(UserTokenTable.PERSONAL));
							if(userTokens.size() == 0){
								AccountManageActivity.this.finish();
								Intent intent = new Intent(AccountManageActivity.this, ChannelActivity.class);
								startActivity(intent);
							} else {
								accountAdapter = new AccountAdapter(userTokens, AccountManageActivity.this);
								accountLayout.setAdapter(accountAdapter);
							}

						}
					}).setNegativeButton(R.string.general_lable_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.create().show();
			return true;
		}
	};

	/**
	 * Acts only after a deletion. Back clears delBlog and opens OAuthActivity for the fallback if
	 * one exists; the default Back handling still runs afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//如果删除帐号后再次加载
		if(delBlog){
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				delBlog = false;
				if(currentUser != null){
					Intent reintent = AccountManageActivity.reLogin(currentUser, AccountManageActivity.this);
					startActivity(reintent);
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Only tasks in the RUNNING state are cancelled; pending or finished tasks are left alone.
		super.onDestroy();
		if (mRegisterTask != null && mRegisterTask.getStatus() == AsyncTask.Status.RUNNING)
			mRegisterTask.cancel(true);
		if (mSignTask != null && mSignTask.getStatus() == AsyncTask.Status.RUNNING)
			mSignTask.cancel(true);
	}
	/**
	 * Unbinds each account in turn through the control. An exception for one account is logged and
	 * the loop moves on to the next; a null list does nothing.
	 */
	public static void unBindWeibo(List<UserToken> noUserOfmList,Context context) {
		if(noUserOfmList !=null){			
			ElvaliaMBlogControl control = ElvaliaMBlogControl.getInstance(context);
			for(int i=0;i<noUserOfmList.size();i++) {
				UserToken noUserToken = noUserOfmList.get(i);
				try {
					JSONObject jsonObj = control.unBind(noUserToken.getChannel(), noUserToken.getToken(), noUserToken.getSecret());
					boolean isSuccess = control.isSuccess(jsonObj, 6);
				} catch (JSONException e) {
					Log.e("Account", e.getMessage(), e);
				} catch (Exception e) {
					Log.e("Account", e.getMessage(), e);
				}
			}
		}
	}
	/**
	 * Background bind for the account picked in the list. A missing user_id parameter, which
	 * surfaces as WeiboException, or a null value yields FAILED before any network call.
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
			if (user_id == null) {
				return TaskResult.FAILED;
			}
			try {
				ElvaliaMBlogControl control = ElvaliaMBlogControl.getInstance(AccountManageActivity.this);
				// Token and secret come from the shared API object that onItemClick filled just
				// before execute; user_id is passed as both the name and the id argument.
				JSONObject json = control.bind(ConfigUtil.currentUserType, WeiboConApplication.mApi.getCurWeiboToken(), WeiboConApplication.mApi.getCurWeiboSecret(), user_id, user_id);					
				boolean isSuccess = control.isSuccess(json, 3);
				// The bound list is synced only on success; an unsuccessful bind still returns OK,
				// and only an exception yields FAILED.
				if (isSuccess) {
					List<UserToken> mList = control.getBindWeiboList();
					if(mList != null) {
						UserTokenTable userTokenTable = new UserTokenTable(AccountManageActivity.this);
						List<UserToken> noUser = userTokenTable.putSynWeiboList(mList);
						unBindWeibo(noUser, AccountManageActivity.this);
					}
				}
			} catch (Exception e) {
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Listener for BindWeibo that only supplies the task's name and ignores its result.
	 */
	private TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "BindWeibo";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
		}
	};
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_REGISTER_NOTIFY: {
			dialog = new AlertDialog.Builder(AccountManageActivity.this).setTitle(R.string.login_label_register).setMessage(R.string.register_desc)
					.setPositiveButton(R.string.general_lable_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// "wangyi" registers the phone number first and then asks for a code
							// in DIALOG_REGISTER_WANGYI. Other channels start RegisterTask and
							// show the success dialog at once, without waiting for the task to
							// finish.
							if ("wangyi".equals(ConfigUtil.currentUserType)) {
								try {
									JSONObject obj = control.regWangyi(control.getPhoneNumber());
									resultMsg = control.parseMsg(obj);
									if (control.isSuccess(obj, 0)) {
										showDialog(DIALOG_REGISTER_WANGYI);
									} else {
										showDialog(DIALOG_REGISTER_FAILURE);
									}
								} catch (JSONException e) {
									Log.e(TAG, e.getMessage(), e);
									Toast.makeText(AccountManageActivity.this, R.string.register_input_no_netword_error, Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									Log.e(TAG, e.getMessage(), e);
									Toast.makeText(AccountManageActivity.this, R.string.register_input_no_netword_error, Toast.LENGTH_SHORT).show();
								}
							} else {
								gotoRegister();
								showDialog(DIALOG_REGISTER_SUCCESS);
							}

						}
					})

					.setNegativeButton(R.string.general_lable_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		}
		case DIALOG_REGISTER_SUCCESS: {
			dialog = new AlertDialog.Builder(AccountManageActivity.this).setTitle(R.string.login_label_register).setMessage(R.string.register_success)
					.setPositiveButton(R.string.general_lable_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// Asks the control for the registration status; success leads to
								// sign-in through gotoSign, otherwise the parsed message is shown
								// in the failure dialog.
								JSONObject obj = control.checkRegister();
								resultMsg = control.parseMsg(obj);
								if (control.isSuccess(obj, 0)) {
									gotoSign();
								} else {
									showDialog(DIALOG_REGISTER_FAILURE);
								}
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
								Toast.makeText(AccountManageActivity.this, R.string.register_input_no_netword_error, Toast.LENGTH_SHORT).show();
							}
						}
					}).create();
			break;
		}
		case DIALOG_REGISTER_FAILURE: {
			dialog = new AlertDialog.Builder(AccountManageActivity.this).setTitle(R.string.login_label_register).setMessage(resultMsg).setPositiveButton(R.string.general_lable_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		}
		case DIALOG_REGISTER_WANGYI: {
			LayoutInflater factory = LayoutInflater.from(this);
			// The code typed into the yzm field is sent to checkRegister together with the phone
			// number.
			final View textEntryView = factory.inflate(R.layout.reg_wangyi_yzm, null);
			final EditText yzm = (EditText) textEntryView.findViewById(R.id.yzm);
			dialog = new AlertDialog.Builder(AccountManageActivity.this).setTitle(R.string.login_label_register).setMessage(resultMsg).setView(textEntryView).setPositiveButton(R.string.general_lable_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String phoneNumber = control.getPhoneNumber();
					try {
						JSONObject obj = control.checkRegister(phoneNumber, yzm.getText().toString());
						resultMsg = control.parseMsg(obj);
						if (control.isSuccess(obj, 0)) {
							gotoSign();
						} else {
							showDialog(DIALOG_REGISTER_FAILURE);
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
						Toast.makeText(AccountManageActivity.this, R.string.register_input_no_netword_error, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						Toast.makeText(AccountManageActivity.this, R.string.register_input_no_netword_error, Toast.LENGTH_SHORT).show();
					}
				}
			}).setNegativeButton(R.string.general_lable_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		}
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Runs control.gotoRegister in the task's background step and maps any exception to FAILED. No
	 * listener is attached, so the result is not reported.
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
	 * Signs in using the phone number as the user name; mSignTaskListener drives the progress
	 * dialog and what happens next.
	 */
	private void gotoSign() {
		String phoneNumber = control.getPhoneNumber();
		mSignTask = new SignTask();
		mSignTask.setListener(mSignTaskListener);
		TaskParams params = new TaskParams();
		params.put("username", phoneNumber);
		// 密码为注册时生成的随机密码
		params.put("password", control.getRegisterPassword());
		mSignTask.execute(params);
	}

	private void gotoRegister() {
		mRegisterTask = new RegisterTask();
		mRegisterTask.execute();
	}

	/**
	 * Turns the task result into toast text; a result not handled below keeps the generic failure
	 * text. Only OK leads to HomeActivity through onSignSuccess.
	 */
	private TaskListener mSignTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			onSignBegin();
		}

		@Override
		public String getName() {
			return "SendTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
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
			} else if (result == TaskResult.NETWORK_ERROR) {
				onSignFailure();
				success = getString(R.string.login_status_network_or_connection_error);
			}

			Toast.makeText(getApplicationContext(), success, Toast.LENGTH_SHORT).show();

		}
	};

	private void onSignBegin() {
		// Indeterminate progress dialog the user may cancel; onSignFailure and onSignSuccess
		// dismiss it.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.login_status_logging_in), true);
		if (mProgressDialog != null) {
			mProgressDialog.setCancelable(true);
		}
	}

	private void onSignFailure() {
		mProgressDialog.setMessage(getString(R.string.login_status_failure));
		mProgressDialog.dismiss();
	}

	/**
	 * Errors from dismiss are swallowed; HomeActivity then opens for the current channel, and this
	 * screen finishes with RESULT_OK.
	 */
	private void onSignSuccess() {
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(getString(R.string.login_status_success));
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		Intent startHome = HomeActivity.createIntent(this,ConfigUtil.currentUserType, true, false);
		startActivity(startHome);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Signs in with the user name and password from the params via xAuth for the sina, sohu and
	 * wangyi channels; the channels differ only in where the user id and name come from.
	 */
	private class SignTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			boolean isSuccess = false;
			TaskParams param = params[0];
			try {
				String username = param.getString("username");
				String passWord = param.getString("password");
				// A fresh API object replaces the shared one before the token is requested.
				WeiboConApplication.mApi = new Weibo();
				AccessToken accessToken = null;
				String user_id = null;
				String user_name = null;
				// sina takes the user id from the token's user_id parameter and the name from
				// getName; sohu and wangyi take the id from the verified user, with sohu using the
				// screen name.
				if (ConfigUtil.matchConsumerType("sina")) {
					accessToken = getApi().getXAuthAccessToken(username, passWord);
					OAuthConstant.getInstance().setAccessToken(accessToken);
					User user = WeiboConApplication.mApi.verifyCredentials();
					user_id = accessToken.getParameter("user_id");
					user_name = String.valueOf(user.getName());
				} else if (ConfigUtil.matchConsumerType("sohu")) {
					accessToken = getApi().getXAuthAccessToken(username, passWord);
					OAuthConstant.getInstance().setAccessToken(accessToken);
					User user = WeiboConApplication.mApi.verifyCredentials();
					user_id = String.valueOf(user.getId());
					user_name = String.valueOf(user.getScreenName());
				} else if (ConfigUtil.matchConsumerType("wangyi")) {
					accessToken = getApi().getXAuthAccessToken(username, passWord);
					OAuthConstant.getInstance().setAccessToken(accessToken);
					User user = WeiboConApplication.mApi.verifyCredentials();
					user_id = String.valueOf(user.getId());
					user_name = String.valueOf(user.getName());
				}

				// Credentials are saved and applied to the API only when both the token and the
				// user id exist.
				if (accessToken != null && user_id != null) {
					saveUserWrapperToDB(accessToken, user_id, user_name, ConfigUtil.currentUserType);
					WeiboConApplication.mApi.setToken(accessToken.getToken(), accessToken.getTokenSecret());
					WeiboConApplication.mApi.setUserId(user_id);
				}
				JSONObject json = null;
				if(user_id != null) {
					json = control.bind(ConfigUtil.currentUserType, accessToken.getToken(), accessToken.getTokenSecret(), user_name, user_id);
				}
				//把刚登录的帐号存入账号库
				UserTokenTable mTable = new UserTokenTable(AccountManageActivity.this);
				UserToken tokenWrapper = new UserToken();
				tokenWrapper.setToken(accessToken.getToken());
				tokenWrapper.setSecret(accessToken.getTokenSecret());
				tokenWrapper.setUser_id(user_id);
				tokenWrapper.setUserName(user_name);
				tokenWrapper.setChannel(ConfigUtil.currentUserType);
				mTable.insertLoginUser(tokenWrapper);
				
				// Syncs the bound list only when bind answered ResultBoolean true; unbind errors
				// here are logged and do not fail the sign-in.
				if(json != null && json.getBoolean("ResultBoolean")) {
					List<UserToken> mList = control.getBindWeiboList();
					if(mList != null) {
						UserTokenTable userTokenTable = new UserTokenTable(AccountManageActivity.this);
						List<UserToken> noUser = userTokenTable.putSynWeiboList(mList);
						try {
							unBindWeibo(noUser, AccountManageActivity.this);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}				
				isSuccess = true;
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				if (e.getStatusCode() == 403) {
					return TaskResult.USERNAME_OR_PASSWORD_ERROE;
				} else if (e.getStatusCode() == 401) {
					return TaskResult.USERNAME_OR_PASSWORD_ERROE;
				} else if (e.getStatusCode() == 400) {
					// wangyi is mobile phone number is error
					if ("wangyi".equals(ConfigUtil.currentUserType)) {
						return TaskResult.USERNAME_OR_PASSWORD_ERROE;
					} else {
						return TaskResult.NETWORK_ERROR;
					}
				} else {
					return TaskResult.NETWORK_ERROR;
				}
			} catch (UnknownHostException e) {
				return TaskResult.NETWORK_ERROR;
			} catch (Exception e) {
				return TaskResult.FAILED;
			}
			return isSuccess ? TaskResult.OK : TaskResult.FAILED;
		}
	}

	/**
	 * Builds the OAuthActivity intent carrying the account as the "existingUser" parcelable and
	 * "first_author" set to "no". It sets the application's screen name as a side effect; callers
	 * start the intent themselves.
	 */
	public static Intent reLogin(UserToken mToken,Context contxt) {
		WeiboConApplication.setMyselfScreenName(mToken.getUserName());
		Intent intent = new Intent(contxt, OAuthActivity.class);
		Bundle bundl = new Bundle();
		bundl.putParcelable("existingUser", mToken);
		intent.putExtra("first_author","no");
		intent.putExtras(bundl);
		return intent;
	}

	/**
	 * Persists a fresh sign-in by writing the same preference keys as a list click, inserting the
	 * row with login time now and PERSONAL type, updating the screen name, cancelling
	 * WeibokongService notifications and adding the node to blog.xml. It uses its own local
	 * UserTokenTable, which shadows the field of the same name.
	 */
	public void saveUserWrapperToDB(AccessToken accessToken, String user_id, String username, String channel) {
		UserTokenTable dbHelper = new UserTokenTable(this);
		UserToken tokenWrapper = new UserToken();
		tokenWrapper.setToken(accessToken.getToken());
		tokenWrapper.setSecret(accessToken.getTokenSecret());
		tokenWrapper.setUser_id(user_id);
		tokenWrapper.setUserName(username);
		tokenWrapper.setChannel(channel);
		tokenWrapper.setLoginTime(new Date(System.currentTimeMillis()));
		tokenWrapper.setUserType(UserTokenTable.PERSONAL);
		WeiboConApplication.mPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("username", tokenWrapper.getUserName());
		editor.putString("accesstoken", tokenWrapper.getToken());
		editor.putString("access_secret", tokenWrapper.getSecret());
		editor.putString("current_user_id", tokenWrapper.getUser_id());
		editor.putLong("last_dm_refresh", Utils.getNowTime());
		editor.putLong("last_followers_refresh", Utils.getNowTime());
		editor.commit();

		dbHelper.insert(tokenWrapper);
		//更新WeiboConApplicaiton myselfscreenName
		WeiboConApplication.setMyselfScreenName(tokenWrapper.getUserName());
		WeibokongService.cancelNotification(this);
		XMLUtil.addNode("blog.xml", tokenWrapper,AccountManageActivity.this);
	}
}

/*
 * Lets the user bind weibo accounts, browse a fixed channel catalogue and open a special-friends
 * screen for whichever accounts are currently logged in, each in its own pane switched by three
 * title tabs. Binding buttons first select a channel configuration through ConfigUtil.getInstance.
 * Most then start LoginActivity with request code 0. The "qq" button instead runs QQAuthTask in
 * the background to request a token and build an authorize URL, then opens AuthorizationActivity.
 * The field mQQLoginGuard is shared by the click handler, dialogs, task listener and onResume, so
 * that only one "qq" attempt is pending at a time. Tapping the "more" channel group runs a timed
 * progress loop through mProgressHandler that ends in a no-update dialog.
 */
package cn.elvalia.weiboc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.adapter.ChannelExpandListAdapter;
import cn.elvalia.weiboc.adapter.SpecialFriendsApapter;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.inputedit.SpecialFriendsActivity;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;
import cn.elvalia.weiboc.util.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravelio.Weibo;
import bravelio.tencent.beans.OAuth;
import bravelio.tencent.utils.OAuthClient;

public class ChannelActivity extends Activity{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog, so each value must stay
	 * distinct.
	 */
	private static final int DIALOG_MORE_NO_UPDATE = 0;
	private static final int DIALOG_MORE_CHECK_CHANNEL = 1;
	private static final int DIALOG_QQ_LOGIN = 2;
	private static final int DIALOG_QQ_NOTIFY = 3;
	private static final int DIALOG_SOHU_NOTIFY = 4;
	/**
	 * Parallel to group: child.get(i) holds the item strings of group i, and addChannelInfo
	 * appends to both lists together so their sizes and order always match.
	 */
	private List<List<String>> child;
    private List<String> group;
    private ExpandableListView add_channel_expandList;
    private LinearLayout add_blogLayout;
    private LinearLayout add_channelLayout;
    private LinearLayout add_special_friends_layout;
    private LinearLayout special_friends_none_layout;
    private ListView special_friends_channel_list;
    /**
     * Logged-in tokens in the fixed order sina, qq, sohu, wangyi, with absent users skipped, so a
     * row position maps straight to an entry; e.g. with only qq and wangyi logged in, position 1
     * is the wangyi token.
     */
    private List<UserToken> list ;
    private String type;
    /**
     * Request code for SpecialFriendsActivity; onActivityResult finishes this activity on
     * RESULT_OK for this code or for 0, the code used for every LoginActivity launch.
     */
    public final static int SPECIALFRIENDS_REQUESTCODE = 66;
    private UserToken uTokenSina;
    private UserToken uTokenSohu;
    private UserToken uTokenQQ;
    private UserToken uTokenWangyi;
    private QQAuthTask mAuthTask;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mQQProgressDialog;
    /**
     * Tick counter for the update-check loop; with mProgressMax 50 and a 50 ms delay per tick, the
     * dialog stays up about 50 × 50 ms = 2.5 seconds before the no-update dialog replaces it.
     */
    private int mProgress;
    private final int mProgressMax = 50;    
	/**
	 * Public static and reassigned by getQQAuthorizeUrl on every "qq" attempt, so they keep the
	 * latest request token after this activity is gone.
	 */
	public static OAuth oauth;
    public static OAuthClient oauthClient;
    /**
     * 1 means no "qq" attempt is pending; the click handler raises it to 2, and onResume, the
     * loading dialog's dismiss, the notify dialogs' cancel and the task's onPostExecute put it
     * back to 1.
     */
    private int mQQLoginGuard = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Thread.setDefaultUncaughtExceptionHandler is process-wide, so each creation of this
    	// activity replaces the handler for every thread.
    	Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));//异常处理
    	setContentView(R.layout.add_channel);
    	group = new ArrayList<String>();
    	child = new ArrayList<List<String>>();
    	// The call order fixes the group positions: the "more" group added last ends up at index
    	// 5, which onGroupClick tests for.
    	addChannelInfo(getString(R.string.channel_browser), getResources().getStringArray(R.array.channel_browse_array));
    	addChannelInfo(getString(R.string.channel_forword), getResources().getStringArray(R.array.channel_forword_array));
    	addChannelInfo(getString(R.string.channel_hottopic), getResources().getStringArray(R.array.channel_hottopic_array));
    	addChannelInfo(getString(R.string.channel_star), getResources().getStringArray(R.array.channel_star_array));
    	addChannelInfo(getString(R.string.channel_news), getResources().getStringArray(R.array.channel_news_array));
    	addChannelInfo(getString(R.string.channel_more), getResources().getStringArray(R.array.channel_more_array));
		// May be null when the extra is absent; equalsIgnoreCase then returns false, so close
		// takes the path back to WeiboEntryActivity.
		type = getIntent().getStringExtra("type");
    	add_channel_expandList = (ExpandableListView) findViewById(R.id.add_channel_expandList);
    	add_blogLayout = (LinearLayout) findViewById(R.id.add_blog_layout);
    	add_channelLayout = (LinearLayout) findViewById(R.id.add_channel_layout);
    	add_special_friends_layout = (LinearLayout) findViewById(R.id.add_special_friends_layout);
	    special_friends_none_layout = (LinearLayout) findViewById(R.id.special_friends_none_layout);
	    special_friends_channel_list = (ListView) findViewById(R.id.special_friends_channel_list);
    	add_channel_expandList.setAdapter(new ChannelExpandListAdapter(group, child, this));
    	// 绑定微博
    	findViewById(R.id.title_add_blog).setOnClickListener(btnClickListener);
		findViewById(R.id.title_add_channel).setOnClickListener(btnClickListener);
		findViewById(R.id.add_channel_special_friends).setOnClickListener(btnClickListener);
		// The bind pane starts selected, matching the title_add_blog branch of btnClickListener.
		findViewById(R.id.title_add_blog).setBackgroundResource(R.drawable.add_channel_blog_selected);
		// 返回
		findViewById(R.id.back).setOnClickListener(btnClickListener);
		findViewById(R.id.mblog_sina).setOnClickListener(btnClickListener);
		findViewById(R.id.mblog_qq).setOnClickListener(btnClickListener);
		findViewById(R.id.mblog_wangyi).setOnClickListener(btnClickListener);
		findViewById(R.id.mblog_sohu).setOnClickListener(btnClickListener);//绑定搜狐
		if (("AccountManage").equalsIgnoreCase(type)) {
			hideBottom();
		}
		add_channel_expandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				//检查更新
				if(groupPosition == 5){
					showDialog(DIALOG_MORE_CHECK_CHANNEL);
	            	mProgress =0;
	            	mProgressDialog.setProgress(0);
					mProgressHandler.sendEmptyMessage(0);
				}
				// Returning false keeps the default expand and collapse behaviour for every group,
				// including the one that starts the check.
				return false;
			}
		});
		initSpecialFriends();
    }
    /*
	 * 初始化数据
	 */
	private void initSpecialFriends() {
		// Queries one current login user per channel key; each non-null result is both stored in
		// its own field and appended to list.
		UserTokenTable dbHelper = new UserTokenTable(this);
		list = new ArrayList<UserToken>();
		uTokenSina = dbHelper.getCurrentLoginUser("sina");// 当前用户sina
		if(uTokenSina!=null){
			list.add(uTokenSina);// 当前登录用户
		}
		uTokenQQ = dbHelper.getCurrentLoginUser("qq");// 当前用户qq
		if(uTokenQQ!=null){
			list.add(uTokenQQ);// 当前登录用户
		}
		uTokenSohu = dbHelper.getCurrentLoginUser("sohu");// 当前用户sohu
		if(uTokenSohu!=null){
			list.add(uTokenSohu);// 当前登录用户
		}
		uTokenWangyi = dbHelper.getCurrentLoginUser("wangyi");// 当前用户wangyi
		if(uTokenWangyi!=null){
			list.add(uTokenWangyi);// 当前登录用户
		}
		// With no logged-in account the list is hidden and the empty-state layout shown instead,
		// so the item listener below never fires on an empty list.
		if(list.size() == 0 ){
			//显示没用微博布局
			special_friends_none_layout.setVisibility(View.VISIBLE);
			special_friends_channel_list.setVisibility(View.GONE);
		}else{
			special_friends_none_layout.setVisibility(View.GONE);
			special_friends_channel_list.setVisibility(View.VISIBLE);
			special_friends_channel_list.setAdapter(new SpecialFriendsApapter(this, list));
		}
		special_friends_channel_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				toSpecialFriends(list.get(position));
			}
		});
	}
	/**
	 * Created on the main thread, so each tick runs on the UI thread and may touch the dialog
	 * directly; message what 0 is the only code used, which lets onDestroy remove it.
	 */
	Handler mProgressHandler = new Handler() {  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            // Each message below the maximum re-posts itself after 50 ms; the 51st message,
            // arriving at mProgress 50, ends the loop instead of posting again.
            if (mProgress >= mProgressMax) {  
            	mProgressDialog.dismiss();
            	showDialog(DIALOG_MORE_NO_UPDATE); 
            } else {  
                mProgress++;  
    			mProgressDialog.incrementProgressBy(1);
                mProgressHandler.sendEmptyMessageDelayed(0, 50);
            }  
        }  
    };
    
	@Override
	protected void onDestroy() {
		// Stops a pending QQ auth request and the update-check progress so neither runs against a
		// destroyed activity.
		if (mAuthTask != null && mAuthTask.getStatus() == AsyncTask.Status.RUNNING) {
			mAuthTask.cancel(true);
		}
		// Removing pending what-0 messages breaks the self-posting loop so no tick touches the
		// dialog after the activity is destroyed.
		mProgressHandler.removeMessages(0);
		super.onDestroy();
	}
	
	// 初始化Group数据
	public void addChannelInfo(String group_name, String[] str) {
		group.add(group_name);
		List<String> item = new ArrayList<String>();
		for (int i = 0; i < str.length; i++) {
			item.add(str[i]);
		}
		child.add(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//恢复QQ腾讯按钮
		mQQLoginGuard = 1;
	}
	
	private void hideBottom(){
	}
	
	// 处理返回键
	private void close() {
		// From account management the back action only finishes; otherwise WeiboEntryActivity is
		// brought forward with CLEAR_TOP, which removes activities stacked above an existing
		// instance of it.
		if(!("AccountManage").equalsIgnoreCase(type)){
			Intent intent = new Intent(this, WeiboEntryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    // Request code 0 comes from every LoginActivity launch; a successful login or
	    // special-friends result closes this screen, and any other result leaves it open.
	    if (requestCode == 0 && resultCode == RESULT_OK) {
	    	//登录页面过来的
			finish();
		}else if(requestCode == SPECIALFRIENDS_REQUESTCODE && resultCode == RESULT_OK){
			//特别关注过来的
			finish();
		}
	}
	/*
	 * 特别关注
	 */
	private void toSpecialFriends(UserToken uToken){
		// The selected token travels to SpecialFriendsActivity as the parcelable extra "User"; a
		// null token only shows a toast.
		if(uToken!=null){
			ConfigUtil.getInstance(uToken.getChannel());//配置当前选择的不同的weibo信息
			Intent i = new Intent(this, SpecialFriendsActivity.class);
			Bundle bundle = new Bundle(); 
			bundle.putParcelable("User", uToken);
			i.putExtras(bundle);
			startActivityForResult(i, SPECIALFRIENDS_REQUESTCODE);
		}else{
			Toast.makeText(this, R.string.no_bind_blog, Toast.LENGTH_SHORT).show();
		}
	}
	// 点击事件
	View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				close();
				break;
			// Each tab shows one of the three panes and hides the other two, then gives the
			// selected background to its own title and the normal background to the other titles.
			case R.id.title_add_blog:// 绑定微博
				add_channelLayout.setVisibility(View.GONE);
				add_blogLayout.setVisibility(View.VISIBLE);
				add_special_friends_layout.setVisibility(View.GONE);
				findViewById(R.id.title_add_channel).setBackgroundResource(R.drawable.add_channel_blog_normal);
				findViewById(R.id.title_add_blog).setBackgroundResource(R.drawable.add_channel_blog_selected);
				findViewById(R.id.add_channel_special_friends).setBackgroundResource(R.drawable.add_channel_blog_normal);
				break;
			case R.id.title_add_channel:// 频道选择
				add_blogLayout.setVisibility(View.GONE);
				add_channelLayout.setVisibility(View.VISIBLE);
				add_special_friends_layout.setVisibility(View.GONE);
				findViewById(R.id.title_add_blog).setBackgroundResource(R.drawable.add_channel_blog_normal);
				findViewById(R.id.title_add_channel).setBackgroundResource(R.drawable.add_channel_channel_selected);
				findViewById(R.id.add_channel_special_friends).setBackgroundResource(R.drawable.add_channel_blog_normal);
				break;
			case R.id.add_channel_special_friends:// 特别关注
				findViewById(R.id.title_add_blog).setBackgroundResource(R.drawable.add_channel_blog_normal);
				findViewById(R.id.title_add_channel).setBackgroundResource(R.drawable.add_channel_blog_normal);
				findViewById(R.id.add_channel_special_friends).setBackgroundResource(R.drawable.add_channel_channel_selected);
				add_blogLayout.setVisibility(View.GONE);
				add_channelLayout.setVisibility(View.GONE);
				add_special_friends_layout.setVisibility(View.VISIBLE);
				break;
			case R.id.mblog_sina:// 新浪微博绑定
				ConfigUtil.getInstance("sina");//配置当前选择的不同的weibo信息
				// Request code 0 makes onActivityResult finish this activity when the login
				// reports RESULT_OK.
				startActivityForResult(new Intent(ChannelActivity.this, LoginActivity.class), 0);
				break;
			case R.id.mblog_qq:
				// Only the "qq" path checks connectivity first, because it contacts the network
				// from this activity through QQAuthTask.
				if(Utils.isNetworkAvailable(ChannelActivity.this)){
					// Ignores repeated taps until the current QQ login attempt ends and resets the guard.
					if(mQQLoginGuard==1){
						mQQLoginGuard++;
						ConfigUtil.getInstance("qq");//配置当前选择的不同的weibo信息
						//读取是否在当前页面显示过通知日期设置
						if (Utils.isShowLoginNotify(getBaseContext(), "QqNotify")) {
				    		showDialog(DIALOG_QQ_NOTIFY);
						}else{
							// The loading dialog is shown before the task starts, so
							// mQQProgressDialog exists when onPostExecute tries to dismiss it.
							showDialog(DIALOG_QQ_LOGIN);
							doLoad();
						}
					}
				}else{
					Toast.makeText(ChannelActivity.this, R.string.no_netword, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.mblog_sohu:
				ConfigUtil.getInstance("sohu");//配置当前选择的不同的weibo信息
				//读取是否在当前页面显示过通知日期设置
				if (Utils.isShowLoginNotify(getBaseContext(), "SohuNotify")) {
					showDialog(DIALOG_SOHU_NOTIFY);
				}else{
					startActivityForResult(new Intent(ChannelActivity.this, LoginActivity.class), 0);
				}
				break;
			case R.id.mblog_wangyi:
				ConfigUtil.getInstance("wangyi");//配置当前选择的不同的weibo信息
				startActivityForResult(new Intent(ChannelActivity.this, LoginActivity.class), 0);
			default:
				break;
			}
		}
	};
	
	/**
	 * Handles the back key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// close can throw, and finish is the fallback; the method returns false for every key,
		// including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				close();
			} catch (Exception e) {
				finish();
			}
		}
		return false;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MORE_NO_UPDATE:// 无更新提示
			dialog = new AlertDialog.Builder(this)
			.setMessage(R.string.channel_more_desc)
			.setPositiveButton(R.string.general_lable_ok,
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		case DIALOG_MORE_CHECK_CHANNEL:// 频道更新
			// Created once per activity by showDialog; the ticks in mProgressHandler drive its bar
			// up to mProgressMax.
			mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.channel_more_update));
            mProgressDialog.setMax(mProgressMax);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            dialog = mProgressDialog;
			break;
		case DIALOG_QQ_LOGIN:// 对腾讯登录进行认证
			mQQProgressDialog = new ProgressDialog(this);
			mQQProgressDialog.setMessage(getString(R.string.loading));
            mQQProgressDialog.setIndeterminate(true);
            mQQProgressDialog.setCancelable(true);
            // A back press cancels the dialog, which also dismisses it, so this listener stops a
            // running QQAuthTask and frees the guard; it also runs when onPostExecute dismisses
            // the dialog.
            mQQProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mAuthTask != null && mAuthTask.getStatus() == AsyncTask.Status.RUNNING) {
						mAuthTask.cancel(true);
					}
					mQQLoginGuard = 1;
				}
            });
            dialog = mQQProgressDialog;
			break;
		case DIALOG_QQ_NOTIFY:
            // The message formats the current date into the qq_notify text; showDialog builds the
            // dialog only once per activity, so the date shown is the one from the first display.
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.alert)
                    .setMessage(MessageFormat.format(getString(R.string.qq_notify),
                    		Utils.AGO_FULL_DATE_FORMATTER.format(Calendar.getInstance().getTime())))
                    .setPositiveButton(R.string.qq_no_notify, new DialogInterface.OnClickListener() {
                        // Turns the notice off for later taps, then starts the same loading dialog
                        // and task as the direct path.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	showDialog(DIALOG_QQ_LOGIN);
                        	//设置不显示通知日期设置
                            Utils.setShowLoginNotify(ChannelActivity.this, "QqNotify", false);
                           	doLoad();
                        }

                    })
                    .setNeutralButton(R.string.set_datetime, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Opens the system date settings; this closes the dialog without a
							// cancel, so the guard stays raised until onResume lowers it on
							// return.
							startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
						}
                    })
                    .setNegativeButton(R.string.qq_yes_notify, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	showDialog(DIALOG_QQ_LOGIN);
                           	doLoad();
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Backing out of the notice ends the attempt, so the "qq" button works
							// again.
							mQQLoginGuard = 1;//取消不再请求登录
						}
                    }).create();
            break;
		case DIALOG_SOHU_NOTIFY:
            // Uses the same qq_notify text as the "qq" notice, but its buttons lead to
            // LoginActivity with request code 0 instead of the auth task.
            dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.alert)
                    .setMessage(MessageFormat.format(getString(R.string.qq_notify),
                    		Utils.AGO_FULL_DATE_FORMATTER.format(Calendar.getInstance().getTime())))
                    .setPositiveButton(R.string.qq_no_notify, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	//设置不显示通知日期设置
                            Utils.setShowLoginNotify(ChannelActivity.this, "SohuNotify", false);
                            startActivityForResult(new Intent(ChannelActivity.this, LoginActivity.class), 0);
                        }

                    })
                    .setNeutralButton(R.string.set_datetime, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
						}
                    })
                    .setNegativeButton(R.string.qq_yes_notify, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	startActivityForResult(new Intent(ChannelActivity.this, LoginActivity.class), 0);
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// This dialog also lowers the "qq" guard when it is cancelled.
							mQQLoginGuard = 1;//取消不再请求登录
						}
                    }).create();
            break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * 执行进入认证处理
	 */
	private void doLoad() {
		// A new task per attempt; the field lets onDestroy and the dismiss listener cancel it and
		// lets onPostExecute read its URL.
		mAuthTask = new QQAuthTask();
		mAuthTask.setListener(mQQAuthTaskListener);
		mAuthTask.execute();
	};
	
	/**
	 * 异步认证任务
	 */
	class QQAuthTask extends GenericTask {
		/**
		 * Set on the background thread and read by the listener's onPostExecute after the task
		 * completes.
		 */
		private String url;
		
		public String getUrl() {
			return url;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			//调用腾讯获取认证url过程
			try {
				// getQQAuthorizeUrl catches its own exceptions and returns null, so a failed
				// request usually arrives here as OK with a null URL, which the listener handles.
				url = getQQAuthorizeUrl();
			} catch (Exception e) {
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	};

	TaskListener mQQAuthTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "QQAuthTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Frees the guard before anything else, whatever the outcome.
			mQQLoginGuard = 1;
			if (mQQProgressDialog != null && mQQProgressDialog.isShowing()) {
				mQQProgressDialog.dismiss();
			}
			if (result == TaskResult.OK) { // 成功获取认证URL
				String url = mAuthTask.getUrl();
				// Without a usable URL the same failure toast as the FAILED branch is shown.
				if (!Utils.isEmpty(url)) {
					Intent intent = new Intent(ChannelActivity.this, AuthorizationActivity.class);
					intent.putExtra("oauthURL", url);
					intent.putExtra("currentWeibo", ConfigUtil.currentUserType);
					startActivity(intent);
				} else {
					Toast.makeText(ChannelActivity.this, R.string.load_faire, Toast.LENGTH_SHORT).show();
				}
			} else { // 获取认证URL失败
				Toast.makeText(ChannelActivity.this, R.string.load_faire, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	// 获得请求授权网址
    private String getQQAuthorizeUrl() {
			//创建微博对象
			WeiboConApplication.mApi = new Weibo();
			String authorizeURL = null;
			//创建认证对象
			oauth=new  OAuth(ConfigUtil.callBackUrl);
			//创建认证调用对象
			oauthClient=new OAuthClient();
			try {
				//通过认证安全类获取认证url
				oauth= oauthClient.requestToken(oauth);
				if (oauth.getStatus()!=1) {
					authorizeURL="https://open.t.qq.com/cgi-bin/authorize"+"?oauth_token="+oauth.getOauth_token();
				}
			} catch (Exception e) {
				// This runs on the task's background thread, so the toast is posted to the UI
				// thread.
				runOnUiThread(new Runnable() { public void run() {
				Toast.makeText(ChannelActivity.this, R.string.load_faire, Toast.LENGTH_SHORT).show();
				}});
				Log.e("ChannelActivity", e.getMessage(), e);
			}
			return authorizeURL;
	}
    
}

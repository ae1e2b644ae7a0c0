/*
 * Runs the app's main tabbed screen: a TabActivity with Home, Message, Pub and More tabs switched
 * from a radio group, a top grid of cards for the stored login accounts, and a refresh button.
 * onCreate builds the tabs, calls setupHeader to fill the card grid, then calls setTabHost with
 * the TYPEMESSAGE extra to pick a Message sub-list, and may start a follow task or dialog. The
 * static Utils.refreshType is shared state: CardListener and setTabHost write it, and the refresh
 * button reads it to choose which refresh action to broadcast. Tapping an account card calls
 * switchAccount, which rewrites the global client, token and preferences before relaunching this
 * screen.
 */
package cn.elvalia.weiboc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import cn.elvalia.weiboc.CommentActivity;
import cn.elvalia.weiboc.DmActivity;
import cn.elvalia.weiboc.MentionActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConActivity;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.activity.square.SearchActivity;
import cn.elvalia.weiboc.adapter.CardImageAdapter;
import cn.elvalia.weiboc.data.OAuthConstant;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.service.MessageStateTask;
import cn.elvalia.weiboc.service.ObtainFollowingService;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskManager;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;
import cn.elvalia.weiboc.util.Utils;

import java.util.List;

import bravelio.Weibo;
import bravelio.WeiboException;
import bravelio.http.AccessToken;

public class HomeActivity extends TabActivity {
	/**
	 * Broadcast once in each onCreate, after the login time is stored.
	 */
	private static final String ACTION_WARN = "cn.elvalia.warn";
	private static final String TAG = HomeActivity.class.getSimpleName();

	/**
	 * Both intent factories use this implicit action, so they resolve only through an intent
	 * filter that declares it.
	 */
	public static final String LAUNCH_ACTION = "elvalia.action.weibo.TWEETS";
	/**
	 * Tab tags; setTabHost also accepts the value "Message" as a request for the mention list.
	 */
	public static final String TAB_HOME = "Home";
	public static final String TAB_MESSAGE = "Message";
	public static final String TAB_PROFILE = "Profile";
	public static final String TAB_PUB = "Pub";
	public static final String TAB_MORE = "More";

	private ImageButton ibGotoTop;
	private RadioGroup group;
	private TabHost tabHost;
	/**
	 * Tag of the tab last chosen; onCreate replaces this default with the TYPEMESSAGE extra, which
	 * is null when the launch intent lacks it.
	 */
	private String typemessage = TAB_HOME;
	/** The refresh target of the list the Messages tab shows, kept while another tab is up. */
	private String messageRefreshType = "atme";
	/**
	 * Channel that was current at creation; onResume passes it to ConfigUtil again.
	 */
	private String homeChannel;
	/**
	 * Set in each onCreate, so it refers to the most recently created instance.
	 */
	public static HomeActivity mThis;
	private GridView gvTopBar;
	private CardImageAdapter topImgAdapter;
	public RadioButton mRadioButton0;
	public RadioButton mRadioButton1;
	public RadioButton mRadioButton2;
	public RadioButton mRadioButton3;
	public RadioButton mRadioButton4;
	RelativeLayout gvTopRelativeLayout;

	/**
	 * Builds the relaunch intent, and when the check_updates preference is true it also starts a
	 * MessageStateTask at once, as a side effect of the call. NEW_TASK lets a non-activity context
	 * start it, and CLEAR_TOP drops activities stacked above an existing instance.
	 */
	public static Intent createIntent(final Context context, String channel,
			boolean login, boolean follow) {
		boolean updateStatus = WeiboConApplication.mPref.getBoolean(
				"check_updates", false);
		if (updateStatus) {
			MessageStateTask mTask = new MessageStateTask(context);
			mTask.setListener(mTask.mRetrieveTaskListener);
			mTask.execute();
		}
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("firstLogin", login);
		intent.putExtra("cbFollow", follow);
		return intent;
	}

	/**
	 * Carries only a TYPEMESSAGE tab name. For example, "dm" makes onCreate pass "dm" to
	 * setTabHost, which opens the Message tab on the direct-message list.
	 */
	public static Intent createPendingIntent(Context context, String tabType) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TYPEMESSAGE", tabType);
		return intent;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Installed before any other setup, so a crash in the rest of onCreate also reaches this
		// handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.maintabs);

		homeChannel = ConfigUtil.currentUserType;
		mThis = this;
		Utils.setFaceOfBlog(this);
		// Home is the starting tab, so refresh starts aimed at the home timeline.
		Utils.refreshType = "weiboc";
		typemessage = getIntent().getStringExtra("TYPEMESSAGE");
		gvTopBar = (GridView) findViewById(R.id.gvTopBar);
		group = (RadioGroup) findViewById(R.id.main_radio);
		mRadioButton0 = (RadioButton) findViewById(R.id.radio_button0);
		mRadioButton1 = (RadioButton) findViewById(R.id.radio_button1);
		mRadioButton2 = (RadioButton) findViewById(R.id.radio_button2);
		mRadioButton3 = (RadioButton) findViewById(R.id.radio_button3);
		mRadioButton4 = (RadioButton) findViewById(R.id.radio_button4);
		tabHost = getTabHost();

		// Home Tab
		tabHost.addTab(tabHost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME)
				.setContent(new Intent(this, WeiboConActivity.class)));
		// Message Tab
		tabHost.addTab(tabHost.newTabSpec(TAB_MESSAGE).setIndicator(TAB_MESSAGE)
				.setContent(new Intent(this, MessageActivity.class)));
		// Pub Tab
		tabHost.addTab(tabHost.newTabSpec(TAB_PUB).setIndicator(TAB_PUB)
				.setContent(new Intent(this, SearchActivity.class)));
		// More Tab
		tabHost.addTab(tabHost.newTabSpec(TAB_MORE).setIndicator(TAB_MORE)
				.setContent(new Intent(this, MoreActivity.class)));

		// Needs gvTopBar, which is found above, to fill the card grid.
		setupHeader();
		// The middle radio button opens the editor instead of a tab; CardListener has no case for
		// it.
		findViewById(R.id.radio_button2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(HomeActivity.this,
								EditActivity.class));
					}
				});

		UserTokenTable userTokenTable = new UserTokenTable(HomeActivity.this);
		String loginId = WeiboConApplication.getMyselfId();
		// Stamps the current account's row with the login time, formatted by the table's date
		// formatter; this is skipped when no account id is known.
		if (loginId != null) {
			ContentValues cv = new ContentValues();
			cv.put("loginTime",
					UserTokenTable.DB_DATE_FORMATTER.format(System
							.currentTimeMillis()));
			userTokenTable.updateLoginTime(loginId, cv);
		}
		sendBroadcast(new Intent(ACTION_WARN));

		setResult(RESULT_OK);

		// setTabHost switches tabs through the TabHost, not the radio group, so it does not fire
		// this listener.
		group.setOnCheckedChangeListener(new CardListener());
		setTabHost(typemessage);

		Intent intent = getIntent();
		if (intent != null) {
			boolean firstLogin = intent.getBooleanExtra("firstLogin", false);
			boolean follow = intent.getBooleanExtra("cbFollow", false);
			// A true cbFollow starts the follow task directly and takes precedence over
			// firstLogin, so the follow dialog appears only on a first login without that flag.
			if (follow) {
				Follow545k follow545k = new Follow545k();
				TaskParams params = new TaskParams();
				params.put("userId", featch545k());
				follow545k.setListener(mTaskListener);
				follow545k.execute(params);
			} else if (firstLogin) {
				showDialog();
			}
		}
		// Started on every onCreate.
		Intent i = new Intent(HomeActivity.this, ObtainFollowingService.class);
		startService(i);
	}

	/**
	 * Asks before following. OK runs the same Follow545k task that onCreate can start, and cancel
	 * only dismisses the dialog.
	 */
	private void showDialog() {
		Dialog dialog = new AlertDialog.Builder(HomeActivity.this)
				.setMessage(R.string.follow545k)
				.setPositiveButton(R.string.general_lable_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								Follow545k follow545k = new Follow545k();
								TaskParams params = new TaskParams();
								params.put("userId", featch545k());
								follow545k.setListener(mTaskListener);
								follow545k.execute(params);
							}
						})
				.setNeutralButton(R.string.general_lable_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).create();
		dialog.show();
	}

	/**
	 * Maps radio ids to tabs and sets Utils.refreshType to match: the home timeline, the saved
	 * Message sub-list, or empty for Pub and More, which makes the refresh button send nothing.
	 */
	class CardListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Runs before the switch changes typemessage. If the Message tab is the one being
			// left, its current sub-list (for example "dm") is saved here and restored when the
			// user returns to that tab.
			if (TAB_MESSAGE.equals(typemessage)) messageRefreshType = Utils.refreshType;
			switch (checkedId) {
			case R.id.radio_button0:
				tabHost.setCurrentTabByTag(TAB_HOME);
				typemessage = TAB_HOME;
				Utils.refreshType = "weiboc";
				break;
			case R.id.radio_button1:
				tabHost.setCurrentTabByTag(TAB_MESSAGE);
				typemessage = TAB_MESSAGE;
				Utils.refreshType = messageRefreshType;
				break;
			case R.id.radio_button3:
				tabHost.setCurrentTabByTag(TAB_PUB);
				typemessage = TAB_PUB;
				Utils.refreshType = "";
				break;
			case R.id.radio_button4:
				tabHost.setCurrentTabByTag(TAB_MORE);
				typemessage = TAB_MORE;
				Utils.refreshType = "";
				break;
			default:
				break;
			}
		}
	}

	/** Returns the id of the account to follow for the current channel. */
	private String featch545k() {
		// Stays null when the channel matches none of the four strings.
		String userId = null;
		if ("sina".equals(ConfigUtil.currentUserType)) {
			userId = "2132263041";
		} else if ("qq".equals(ConfigUtil.currentUserType)) {
			userId = "sampleaccount";
		} else if ("wangyi".equals(ConfigUtil.currentUserType)) {
			userId = "-8509648451067279068";
		} else if ("sohu".equals(ConfigUtil.currentUserType)) {
			userId = "119166042";
		}
		return userId;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ConfigUtil.getInstance(homeChannel);
	}

	/**
	 * Opens the Message tab and embeds one child activity in its containerBody for "comment",
	 * "dm", "atme" or "Message"; any other value, including null or empty, does nothing. Each
	 * branch highlights the matching title button and, except for "Message", sets
	 * Utils.refreshType and broadcasts that list's refresh action.
	 */
	public void setTabHost(String tab) {
		if (!Utils.isEmpty(tab)) {
			// These four values select the Message tab first, so that getCurrentView() returns
			// the view that holds containerBody and the three title buttons. Every other value
			// leaves the tabs as they are, since no other tab has that view.
			if ("comment".equals(tab) || "atme".equals(tab)
					|| "dm".equals(tab) || "Message".equals(tab)) {
				tabHost.setCurrentTabByTag(TAB_MESSAGE);
			} else {
				return;
			}
			View v = tabHost.getCurrentView();
			LinearLayout containerBody = (LinearLayout) v
					.findViewById(R.id.containerBody);
			Button titleatment = (Button) v.findViewById(R.id.titleat);
			Button titlecomment = (Button) v.findViewById(R.id.titlecomment);
			Button titlemessage = (Button) v.findViewById(R.id.titlemessage);
			View view;
			// Clears the previously embedded list, so the new child's decor view becomes the
			// container's only content.
			containerBody.removeAllViews();
			if ("comment".equals(tab)) {
				view = getLocalActivityManager()
						.startActivity(
								"comment",
								new Intent(this, CommentActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				containerBody.addView(view);
				titlecomment
						.setBackgroundResource(R.drawable.message_group_title_bar_selected);
				titleatment
						.setBackgroundResource(R.drawable.message_group_title_bar_normal);
				titlemessage
						.setBackgroundResource(R.drawable.message_group_title_bar_normal);
				Utils.refreshType = "comment";
				sendBroadcast(new Intent(HomeActivity.REFRESH_COMMENT));
			} else if ("dm".equals(tab)) {
				containerBody.removeAllViews();
				view = getLocalActivityManager()
						.startActivity(
								"dm",
								new Intent(this, DmActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				containerBody.addView(view);
				titlecomment
						.setBackgroundResource(R.drawable.message_group_title_bar_normal);
				titlemessage
						.setBackgroundResource(R.drawable.message_group_title_bar_selected);
				titleatment
						.setBackgroundResource(R.drawable.message_group_title_bar_normal);
				Utils.refreshType = "dm";
				sendBroadcast(new Intent(HomeActivity.REFRESH_MESSAGE));
			} else if ("atme".equals(tab)) {
				view = getLocalActivityManager()
						.startActivity(
								"atme",
								new Intent(this, MentionActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				containerBody.addView(view);
				titlecomment
						.setBackgroundResource(R.drawable.message_group_title_bar_normal);
				titlemessage
						.setBackgroundResource(R.drawable.message_group_title_bar_normal);
				titleatment
						.setBackgroundResource(R.drawable.message_group_title_bar_selected);
				Utils.refreshType = "atme";
				sendBroadcast(new Intent(HomeActivity.REFRESH_AT));
			} else if ("Message".equals(tab)) {
				// Uses the same "atme" id and MentionActivity as the mention branch, but leaves
				// Utils.refreshType unchanged and sends no broadcast.
				view = getLocalActivityManager()
						.startActivity(
								"atme",
								new Intent(this, MentionActivity.class)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				containerBody.addView(view);
				titlecomment
						.setBackgroundResource(R.drawable.message_group_title_bar_normal);
				titleatment
						.setBackgroundResource(R.drawable.message_group_title_bar_selected);
				titlemessage
						.setBackgroundResource(R.drawable.message_group_title_bar_normal);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Wires the back-to-top button, builds the account card grid from the tokens of logged-in
	 * users, and wires the refresh button.
	 */
	private void setupHeader() {
		ibGotoTop = (ImageButton) findViewById(R.id.btn_back_to_top);
		ibGotoTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels all running tasks and the notification before going back to the entry
				// screen.
				TaskManager.getInstance().cancelAll();
				WeibokongService.cancelNotification(HomeActivity.this);
				Intent i = new Intent(HomeActivity.this,
						WeiboEntryActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		UserTokenTable dbHelper = new UserTokenTable(HomeActivity.this);
		final List<UserToken> userTokens = dbHelper.getLoginUser();
		// One card per stored account, plus an add card while there are fewer than four accounts.
		// For example, 2 accounts give 3 columns [icon, icon, add], and 4 accounts give 4 columns
		// with no add card.
		int tobbarSize = userTokens.size();
		if (userTokens.size() < 4) {
			tobbarSize++;
		}
		int[] topbar_image_array = new int[tobbarSize];
		gvTopBar.setNumColumns(topbar_image_array.length);
		gvTopBar.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvTopBar.setGravity(Gravity.CENTER);
		gvTopBar.setVerticalSpacing(0);

		// A channel outside the four strings leaves its slot at 0.
		for (int i = 0; i < userTokens.size(); i++) {
			String channel = userTokens.get(i).getChannel();
			if (channel.equals("sina")) {
				topbar_image_array[i] = R.drawable.sina_icon_new;
			} else if (channel.equals("qq")) {
				topbar_image_array[i] = R.drawable.qq_icon_new;
			} else if (channel.equals("sohu")) {
				topbar_image_array[i] = R.drawable.sohu_icon_new;
			} else if (channel.equals("wangyi")) {
				topbar_image_array[i] = R.drawable.wangyi_icon_new;
			}
		}

		if (userTokens.size() < 4) {
			topbar_image_array[userTokens.size()] = R.drawable.add_icon_new;
		}

		Resources res = getResources();
		// The fixed grid width is split evenly among the cards. For example, a width of 300 over 3
		// cards gives 100 each, and integer division drops any remainder.
		int width = res.getInteger(R.integer.title_gridview_width)
				/ tobbarSize;
		int heigth = res.getInteger(R.integer.title_gridview_height);
		topImgAdapter = new CardImageAdapter(this, topbar_image_array, width,
				heigth, R.drawable.card_focuse_new);
		gvTopBar.setAdapter(topImgAdapter);
		gvTopBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the add card sits at index size(), so with four or more accounts this
				// branch never runs.
				if (position == userTokens.size()) {
					cardOnClick();
				} else {
					String currentUserType = userTokens.get(position)
							.getChannel();
					WeiboConApplication.setMyselfScreenName(userTokens.get(
							position).getUserName());
					// Running tasks are cancelled before switchAccount replaces the global client.
					// The screen is then relaunched for the new channel with no first-login or
					// follow action.
					TaskManager.getInstance().cancelAll();
					Runtime.getRuntime().gc();
					switchAccount(currentUserType);

					startActivity(createIntent(HomeActivity.this,
							currentUserType, false, false));
				}
			}
		});
		// Highlights the card for the active channel.
		topImgAdapter.setFocus(getCardIndex(ConfigUtil.currentUserType,
				userTokens));
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("comment".equals(Utils.refreshType)) {
					sendBroadcast(new Intent(REFRESH_COMMENT));
				} else if ("dm".equals(Utils.refreshType)) {
					sendBroadcast(new Intent(REFRESH_MESSAGE));
				} else if ("atme".equals(Utils.refreshType)) {
					sendBroadcast(new Intent(REFRESH_AT));
				} else if ("weiboc".equals(Utils.refreshType)) {
					sendBroadcast(new Intent(REFRESH));
				}
			}
		});
	}

	/**
	 * Returns the index of the first account whose channel equals type, or 0 when none does, which
	 * highlights the first card.
	 */
	private int getCardIndex(String type, List<UserToken> userTokens) {
		int index = 0;
		for (int i = 0; i < userTokens.size(); i++) {
			if (type.equals(userTokens.get(i).getChannel())) {
				index = i;
				break;
			}
		}
		return index;
	}

	public void cardOnClick() {
		Intent intent = new Intent(this, ChannelActivity.class);
		intent.putExtra("type", "AccountManage");
		startActivity(intent);
	}

	/**
	 * Loads the last personal token stored for the channel and pushes it into OAuthConstant, a
	 * fresh Weibo client and the default preferences, which are fetched again before editing. Both
	 * refresh timestamps are reset to now.
	 */
	private void switchAccount(String type) {
		WeibokongService.cancelNotification(this);
		ConfigUtil.getInstance(type);
		WeiboConApplication.mApi = new Weibo();
		Utils.setFaceOfBlog(this);
		UserTokenTable dbHelper = new UserTokenTable(HomeActivity.this);
		UserToken userToken = dbHelper.getLastLoginId(type, String.valueOf(UserTokenTable.PERSONAL));
		AccessToken token = new AccessToken(userToken.getToken(),
				userToken.getSecret());
		// 同步到授权器中。
		OAuthConstant.getInstance().setAccessToken(token);
		WeiboConApplication.mApi.setToken(userToken.getToken(),
				userToken.getSecret());
		WeiboConApplication.mApi.setUserId(userToken.getUser_id());
		WeiboConApplication.mPref = PreferenceManager
				.getDefaultSharedPreferences(HomeActivity.this);
		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("username", userToken.getUserName());
		editor.putString("accesstoken", userToken.getToken());
		editor.putString("access_secret", userToken.getSecret());
		editor.putString("current_user_id", userToken.getUser_id());
		editor.putLong("last_dm_refresh", Utils.getNowTime());
		editor.putLong("last_followers_refresh", Utils.getNowTime());
		editor.commit();
	}

	/**
	 * Follows the given user id with the global client; a WeiboException is only logged, and the
	 * result is still OK.
	 */
	class Follow545k extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				String userId = params[0].getString("userId");
				WeiboConApplication.mApi.createFriendshipByUserid(userId);
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return TaskResult.OK;
		}
	}

	/**
	 * On OK, writes follow=false to the follow545k preferences. Because the task reports OK even
	 * after a failed call, this happens whether or not the follow succeeded.
	 */
	private TaskListener mTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "Follow545k";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (TaskResult.OK == result) {
				SharedPreferences mPreferences = getSharedPreferences(
						"follow545k", MODE_PRIVATE);
				SharedPreferences.Editor mEditor = mPreferences.edit();
				mEditor.putBoolean("follow", false);
				mEditor.commit();
			}
		}
	};

	/**
	 * Actions that the refresh button and setTabHost broadcast for the comment, mention,
	 * direct-message and home lists.
	 */
	private static final String REFRESH_COMMENT = "action.elvalia.refresh.cm";
	private static final String REFRESH_AT = "action.elvalia.refresh.mt";
	private static final String REFRESH_MESSAGE = "action.elvalia.refresh.dm";
	private static final String REFRESH = "action.elvalia.refresh";
	/**
	 * Assigned in setupHeader, which is also where its click listener is set.
	 */
	private ImageButton btn_refresh;
}

/*
 * Shows the statuses of one hot topic in a list backed by a database cursor. The header button
 * refreshes the list, and radio buttons let the user post into the topic, collect it or uncollect
 * it, or pick another topic from a popup. The starting topic comes from the "userId" and
 * "username" extras. When userId is one of three placeholder ids, GetStarsTask loads the topic
 * list from a day-old cache file or the server, and its listener switches to the first topic.
 * Switching records the topic name in the API, the preferences, the database and blog.xml, then
 * reloads messages. mTrends is filled by the background task and read on the main thread.
 */
package cn.elvalia.weiboc;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.adapter.HottopicAdapter;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WeiboConCursorActivity;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;
import cn.elvalia.weiboc.util.XMLUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import bravelio.Trend;
import bravelio.Trends;
import bravelio.WeiboException;

public class HottopicEntryActivity extends WeiboConCursorActivity {
	private static final String TAG = "HottopicActivity";
	/**
	 * Page number passed both to the topic-list request and to the topic-status request, so only
	 * the first page of either is fetched.
	 */
	private static final String MAXITECHMBLOGPAGE = "1";
	private ListView popupList;
	private String userName;
	/**
	 * Query string of the current topic, which getMessageSinceId sends to the server. It is
	 * static, so every instance of this activity shares it.
	 */
	private static String userId;
	private GetStarsTask getStarsTask;
	private LinearLayout hottopic_layout;
	private LinearLayout stars_layout;
	private RadioButton joinButton;
	private RadioButton cancelButton;
	private RadioButton collectionButton;
	private RadioButton otherButton;
	private HottopicAdapter popupItemTrendsAdapter;
	private PopupWindow popupWindow;
	/**
	 * Topic list filled by GetStarsTask. It stays null until a load succeeds, and popup positions
	 * index into it.
	 */
	private Trend[] mTrends;
	private UserTokenTable userTokenTable;
	private RelativeLayout HeaderBar;
	private ElvaliaMBlogControl mBlogControl;
	/**
	 * Path of the serialized topic-list cache, with one file per current user type under the app
	 * cache directory's temp folder.
	 */
	private String BLOG_HOTTOPIC_TEMP;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		BLOG_HOTTOPIC_TEMP = new File(getCacheDir(), "temp/" + ConfigUtil.currentUserType + "/hottopic").getPath();
		// Read before super._onCreate, whose first retrieve reads userId.
		userId = getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("username");
		if (super._onCreate(savedInstanceState)) {
			mBlogControl = ElvaliaMBlogControl.getInstance(this);
			userTokenTable = new UserTokenTable(this);
			Utils.setFaceOfBlog(this);
			HeaderBar = (RelativeLayout) findViewById(R.id.HeaderBar);
			hottopic_layout = (LinearLayout) findViewById(R.id.hottopic_layout);
			stars_layout = (LinearLayout) findViewById(R.id.stars_layout);
			joinButton = (RadioButton) this.findViewById(R.id.radio_join);
			joinButton.setOnClickListener(new RadioButtonListener());
			otherButton = (RadioButton) this.findViewById(R.id.radio_other);
			otherButton.setOnClickListener(new RadioButtonListener());
			collectionButton = (RadioButton) this.findViewById(R.id.radio_collection);
			collectionButton.setOnClickListener(new RadioButtonListener());
			cancelButton = (RadioButton) this.findViewById(R.id.radio_cancel);
			cancelButton.setOnClickListener(new RadioButtonListener());
			initHeader(HEADER_STYLE_ONLYBACK);
			hottopic_layout.setVisibility(View.VISIBLE);
			stars_layout.setVisibility(View.GONE);
			setHeaderTitle(MessageFormat.format(getString(R.string.hottopic_msg), userName));
			
			// The header's save button is reused as a refresh button that reruns the retrieve.
			mHeaderSend=(Button)findViewById(R.id.HeaderSave);
			mHeaderSend.setBackgroundResource(R.drawable.hottopic_refresh_selector);
			mHeaderSend.setText(R.string.icon_label_refresh);
			mHeaderSend.setVisibility(View.VISIBLE);
			mHeaderSend.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					doRetrieve();
				}
			});
			// Placeholder ids: load the hot topic list and switch to its first entry
			if ("sina545khottopic".equals(userId) 
					|| "qq545khottopic".equals(userId)
					|| "wangyi545khottopic".equals(userId)) {
				if (getStarsTask != null && getStarsTask.getStatus() == AsyncTask.Status.RUNNING) {
					return true;
				}
				getStarsTask = new GetStarsTask();
				TaskParams taskParams = new TaskParams();
				// With false, the task returns OK instead of POPUPWINDOW, so the listener switches
				// to the first topic rather than opening the popup.
				taskParams.put("popupwindow", false);
				getStarsTask.setListener(getStarsListener);
				getStarsTask.execute(taskParams);
			}

			// Only one of the collect and cancel buttons is visible, chosen by whether the token
			// table marks this topic name as collected. The same toggle is repeated after every
			// topic switch and every collect or cancel.
			if (userTokenTable.checkCollection(userName)) {
				collectionButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
			} else {
				cancelButton.setVisibility(View.GONE);
				collectionButton.setVisibility(View.VISIBLE);
			}
			return true;
		}
		return false;

	}

	/**
	 * Builds the popup once, then acts as a toggle. If the popup is hidden, it starts a load with
	 * popupwindow set to true, and the handler shows the popup when that load finishes; if it is
	 * showing, it closes it. A click while a load is running does nothing.
	 */
	private void popupWindowShow() {
		if (popupWindow == null) {
			LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.popupwindow, null);
			Resources res = getResources();
			popupWindow = new PopupWindow(layout, res.getInteger(R.integer.hottoppic_pupupwindow_w), res.getInteger(R.integer.hottoppic_pupupwindow_h));
			// A background drawable is set because PopupWindow needs one for outside touches and
			// the back key to close it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupList = (ListView) layout.findViewById(R.id.popupList);
			popupList.setFocusable(false);
			popupList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					// Unchecks the "other" radio button whenever the popup closes, so it does not
					// stay selected.
					otherButton.setChecked(false);

				}
			});
			popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					popupWindow.dismiss();
					// Cancels any retrieve still running for the previous topic before the switch
					// changes userId.
					if (mRetrieveTask != null && mRetrieveTask.getStatus() == AsyncTask.Status.RUNNING) {
						mRetrieveTask.cancel(true);
						mRetrieveTask = null;
					}
					// The position indexes mTrends, the same array the popup adapter was built
					// from in handleMessage.
					changeStarsOrhottopic(position);
					setHeaderTitle("#" + userName + "#");
					reloadMessages();
				}
			});
		}


		if (popupWindow.isShowing() == false) {
			if (getStarsTask != null && getStarsTask.getStatus() == AsyncTask.Status.RUNNING) {
			} else {
				getStarsTask = new GetStarsTask();
				TaskParams taskParams = new TaskParams();
				taskParams.put("popupwindow", true);
				getStarsTask.setListener(getStarsListener);
				getStarsTask.execute(taskParams);
			}
		} else {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}

	}

	/**
	 * Makes the topic at this position current. userId becomes its query, which later fetches use,
	 * and userName becomes its display name. The topic name is then stored as the user id and user
	 * name in the API, in the "username" and "current_user_id" preferences, in the database and in
	 * blog.xml as a HOTTOP entry. It needs mTrends loaded and the position in range.
	 */
	private void changeStarsOrhottopic(int position) {

		userId = mTrends[position].getQuery();
		userName = mTrends[position].getName();
		if (userTokenTable.checkCollection(userName)) {
			collectionButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
			collectionButton.setVisibility(View.VISIBLE);
		}
		UserToken mToken = new UserToken();
		mToken.setUser_id(userName);
		mToken.setChannel(ConfigUtil.currentUserType);
		mToken.setUserName(userName);
		mToken.setUserType(UserTokenTable.HOTTOP);
		WeiboConApplication.mApi.setUserId(userName);
		WeiboConApplication.mPref = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("username", mToken.getUserName());
		editor.putString("current_user_id", mToken.getUser_id());
		// commit writes the preferences synchronously, before the database and blog.xml are
		// updated.
		editor.commit();
		XMLUtil.saveUserWrapperToDB(userName, userName, ConfigUtil.currentUserType, UserTokenTable.HOTTOP, this);
		XMLUtil.addNode("blog.xml", mToken, this);
	}

	/**
	 * A separate instance is attached to each of the four buttons, and it picks the action by view
	 * id.
	 */
	class RadioButtonListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.radio_join:
					if (checkIsLogedIn()) {
						// Posting needs a personal account, so it switches to the last personal
						// login of the current user type. It then opens the editor prefilled with
						// hottopic_msg formatted with the topic name.
						UserToken userTokenPerson = userTokenTable.getLastLoginId(ConfigUtil.currentUserType, String.valueOf(UserTokenTable.PERSONAL));
						settingLogin(userTokenPerson);
						startActivity(EditActivity.createNewTweetIntent(MessageFormat.format(getString(R.string.hottopic_msg), userName)));
					} else {
						Toast.makeText(HottopicEntryActivity.this, getString(R.string.no_bind_blog), Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.radio_other:
					popupWindowShow();
					break;
				case R.id.radio_collection:
					// Collecting sets the table flag to "1" and adds a HOTTOP_DETAIL node to
					// blog.xml. Cancel undoes both: it sets "0" and deletes the node by name and
					// that type.
					userTokenTable.updateCollection(userName, "1");
					UserToken userToken = new UserToken();
					userToken.setUser_id(userName);
					userToken.setUserName(userName);
					userToken.setChannel(ConfigUtil.currentUserType);
					userToken.setUserType(UserTokenTable.HOTTOP_DETAIL);
					XMLUtil.addHotOrStarsNode(HottopicEntryActivity.this, "blog.xml", userToken);
					collectionButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
					Toast.makeText(HottopicEntryActivity.this, getString(R.string.collection_hottopic_string), Toast.LENGTH_SHORT).show();
					break;
				case R.id.radio_cancel:
					userTokenTable.updateCollection(userName, "0");
					XMLUtil.delNode(HottopicEntryActivity.this, "blog.xml", userName, UserTokenTable.HOTTOP_DETAIL);
					cancelButton.setVisibility(View.GONE);
					collectionButton.setVisibility(View.VISIBLE);
					Toast.makeText(HottopicEntryActivity.this, getString(R.string.cancel_hottopic_string), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	class GetStarsTask extends GenericTask {
		/**
		 * Loads the hot topics from the cache file if it is fresh, otherwise from the server,
		 * then either asks for the popup or switches to the first topic.
		 */
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				// Both callers set this flag: true when opening the popup, false on the first load
				// in _onCreate.
				boolean popupwindow = params[0].getBoolean("popupwindow");
				File file = new File(BLOG_HOTTOPIC_TEMP);
				// The cache is reused while it is under 24 hours old. A file written 23 hours ago
				// is read back; one written 25 hours ago triggers a server fetch that rewrites it.
				if (file.exists() && !isUpdate(file)) {
					mTrends = (Trend[]) XMLUtil.deserializationOfObject(file);
				} else {
					List<Trends> mList = mBlogControl.getPublicHottop(ConfigUtil.currentUserType, MAXITECHMBLOGPAGE);
					if (mList != null) {
						// Only the first Trends element is used. An empty list throws here and
						// ends as FAILED through the catch, and a null list leaves mTrends
						// unchanged.
						mTrends = mList.get(0).getTrends();
					}
					File dir = file.getParentFile();
					// Creates the cache directory if needed; the write is skipped when it cannot
					// be created or no list came back.
					boolean flag = mList != null && dir != null && (dir.isDirectory() || dir.mkdirs());
					if (flag)
						XMLUtil.serializationOfObject(mTrends, file);
				}
				// The popup path returns POPUPWINDOW even when mTrends is still null;
				// handleMessage checks for null before building the adapter.
				if (popupwindow) {
					return TaskResult.POPUPWINDOW;
				}
				// The listener switches to mTrends[0] on the main thread; an empty list fails here.
				if (mTrends == null || mTrends.length == 0) {
					return TaskResult.FAILED;
				}

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}

	}

	private boolean isUpdate(File file) {
		// True when the file is older than 86,400,000 ms (24*60*60*1000); the L suffix makes the
		// product a long.
		return (System.currentTimeMillis() - file.lastModified()) > 24 * 60 * 60 * 1000L;
	}

	/**
	 * Runs on the main thread after GetStarsTask. FAILED and any other result leave the screen
	 * unchanged.
	 */
	private TaskListener getStarsListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "RefreshTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// OK comes only from the path that switches to the first topic.
			if (result == TaskResult.OK) {
				changeStarsOrhottopic(0);
				setHeaderTitle("#" + userName + "#");
				reloadMessages();
			} else if (result == TaskResult.POPUPWINDOW) {
				// An empty message is enough, because the handler reads mTrends directly rather
				// than anything carried in the message.
				Message message = new Message();
				handler.sendMessageAtFrontOfQueue(message);
			}

		}
	};

	/**
	 * Fills the popup from mTrends and shows it above hottopic_layout, centred under the header.
	 * The x offset is half the width difference: a 480-pixel header and a 300-pixel popup give 90.
	 * The negative y offset of the popup height plus the layout height lifts the popup above the
	 * layout.
	 */
	private Handler handler = new Handler(

	) {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (mTrends != null && popupList != null) {
				popupItemTrendsAdapter = new HottopicAdapter(mTrends,HottopicEntryActivity.this);
				popupList.setAdapter(popupItemTrendsAdapter);
			}
			if (popupWindow != null) {
				popupWindow.update();
				popupWindow.showAsDropDown(hottopic_layout, (HeaderBar.getWidth() - popupWindow.getWidth()) / 2,
						-(popupWindow.getHeight() + hottopic_layout.getHeight()));
			}
		};
	};
	@Override
	protected Handler getHandler() {
		return null;
	}

	@Override
	protected int getPageType() {
		return 2;
	}

	@Override
	protected String getActivityTitle() {
		return getResources().getString(R.string.channel_hottopic);
	}

	@Override
	public int addMessages(ArrayList<Tweet> timeline, boolean isUnread) {
		// Statuses of every topic go into the same browse slice of the owner's rows, so the list
		// shows whatever that slice holds.
		return getDb().putTweets(timeline, getOwnerId(), StatusTable.TYPE_BROWSE, isUnread);
	}

	@Override
	public String fetchMaxId() {
		return getDb().fetchMaxTweetId(getOwnerId(), StatusTable.TYPE_BROWSE);
	}

	@Override
	public String fetchMinId() {
		// No older-page paging: this and getMoreMessageFromId both return null.
		return null;
	}

	@Override
	protected Cursor fetchMessages() {
		return getDb().fetchAllTweets(getOwnerId(), StatusTable.TYPE_BROWSE);
	}

	@Override
	public List<bravelio.Status> getMessageSinceId(String maxId) throws WeiboException {
		ElvaliaMBlogControl mBlogControl = ElvaliaMBlogControl.getInstance(this);
		List<bravelio.Status> mList = null;
		// Fetches only for a real topic query; a null or placeholder userId returns null. The
		// maxId argument is not used, and the request always asks for the first page.
		if (userId != null && (!"sina545khottopic".equals(userId) && !"qq545khottopic".equals(userId) && !"wangyi545khottopic".equals(userId))) {
			mList = mBlogControl.getPublicTrendStatus(ConfigUtil.currentUserType, MAXITECHMBLOGPAGE, userId);//TODO 不支持maxId ,只支持 page
		}
		return mList;
	}

	@Override
	public List<bravelio.Status> getMoreMessageFromId(String minId) throws WeiboException {
		return null;
	}

	@Override
	public int getDatabaseType() {
		return StatusTable.TYPE_BROWSE;
	}

	@Override
	protected void markAllRead() {
		getDb().markAllTweetsRead(getOwnerId(), StatusTable.TYPE_BROWSE);
	}

	@Override
	public String getOwnerId() {
		// The owner is the app's signed-in user from WeiboConApplication, whichever topic is
		// shown.
		return WeiboConApplication.getMyselfId();
	}
	
	@Override
	protected int getUserType() {
		return UserTokenTable.HOTTOP;
	}

	@Override
	protected void onDestroy() {
		// Closes the popup so it is not left attached to the destroyed activity's window.
		super.onDestroy();
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
}

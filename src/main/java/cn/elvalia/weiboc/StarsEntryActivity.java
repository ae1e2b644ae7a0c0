/*
 * Shows the statuses of one star account and lets the user switch to another star from a popup
 * list, mention the current star in a new post, or add or remove it from the saved collection.
 * Creation reads the id, name and type from the Intent, wires the header and radio buttons, and,
 * when the id is one of four fixed list ids, starts GetStarsTask so that the first star in the
 * list replaces it. GetStarsTask reads the star list from a per-channel cache file less than a day
 * old, or fetches and saves it. Its listener then either switches to the first star or posts to
 * the handler that fills and shows the popup. Picking a star makes it the current user in the API,
 * preferences, database and blog.xml, then reloads the timeline, which is stored under the
 * signed-in owner id with the browse type.
 */
package cn.elvalia.weiboc;

import android.content.Intent;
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
import cn.elvalia.weiboc.adapter.PopupItemStarsAdapter;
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
import java.util.ArrayList;
import java.util.List;

import bravelio.User;
import bravelio.WeiboException;

public class StarsEntryActivity extends WeiboConCursorActivity {

	private static final String TAG = "StarsEntryActivity";

	/**
	 * Static, so it survives across instances and is overwritten whenever a star is picked;
	 * getMessageSinceId reads whatever value was stored last.
	 */
	private static String userId;

	private static int type;

	private String userName;

	private static final String MAXITECHMBLOGPAGE = "1";

	/**
	 * Built when the instance is created from the channel current at that moment, so each channel
	 * gets its own cache file under the app cache directory.
	 */
	private String BLOG_STARS_TEMP = "weibokong/temp/"
			+ ConfigUtil.currentUserType + "/stars";

	private ElvaliaMBlogControl mBlogControl;

	private ArrayList<User> mStarsUsers;

	private ListView popupList;

	private PopupItemStarsAdapter popupItemStarsAdapter;

	private PopupWindow popupWindow;

	private RadioButton stars_atme;

	private RadioButton stars_other;

	private RadioButton stars_collection;

	private RadioButton stars_cancel;

	private boolean collection;

	private GetStarsTask getStarsTask;

	private RelativeLayout HeaderBar;

	private LinearLayout hottopic_layout;

	private LinearLayout stars_layout;

	private UserTokenTable userTokenTable;

	/**
	 * Runs on the main thread after GetStarsTask ends with POPUPWINDOW. It rebuilds the adapter
	 * only if a list exists, then shows the popup even when the list is null.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (mStarsUsers != null) {
				if (popupList != null) {
					popupItemStarsAdapter = new PopupItemStarsAdapter(
							mStarsUsers, StarsEntryActivity.this);
					popupList.setAdapter(popupItemStarsAdapter);
				}
			}

			if (popupWindow != null) {
				popupWindow.update();
				// showAsDropDown places the popup below the anchor, so the y offset lifts it by
				// its own height plus the anchor height, putting its bottom at the top of
				// stars_layout. The x offset centres it under the header: with a header 480 wide,
				// popup 300 wide and 400 high, and stars_layout 60 high, the offsets are 90 and
				// -460.
				popupWindow.showAsDropDown(stars_layout, (HeaderBar.getWidth() - popupWindow.getWidth()) / 2, -(popupWindow.getHeight() + stars_layout.getHeight()));
			}
		};
	};

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Read before super._onCreate, whose first retrieve reads userId.
		type = getIntent().getIntExtra("usertype", 5);
		userId = getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("username");
		if (super._onCreate(savedInstanceState)) {
			mBlogControl = ElvaliaMBlogControl.getInstance(this);
			Utils.setFaceOfBlog(this);
			HeaderBar = (RelativeLayout) findViewById(R.id.HeaderBar);
			hottopic_layout = (LinearLayout) findViewById(R.id.hottopic_layout);
			stars_layout = (LinearLayout) findViewById(R.id.stars_layout);
			stars_atme = (RadioButton) findViewById(R.id.stars_atme);
			stars_atme.setOnClickListener(new RadioButtonListener());
			stars_other = (RadioButton) findViewById(R.id.stars_other);
			stars_other.setOnClickListener(new RadioButtonListener());
			stars_collection = (RadioButton) findViewById(R.id.stars_collection);
			stars_collection.setOnClickListener(new RadioButtonListener());
			stars_cancel = (RadioButton) findViewById(R.id.stars_cancel);
			stars_cancel.setOnClickListener(new RadioButtonListener());

			initHeader(HEADER_STYLE_ONLYBACK);
			hottopic_layout.setVisibility(View.GONE);
			stars_layout.setVisibility(View.VISIBLE);
			setHeaderTitle(userName);

			userTokenTable = new UserTokenTable(this);
			// Shows the collect button or the cancel button, never both, based on the stored flag
			// for this id.
			collection = userTokenTable.checkCollection(userId);
			if (collection) {
				stars_collection.setVisibility(View.GONE);
				stars_cancel.setVisibility(View.VISIBLE);
			} else {
				stars_cancel.setVisibility(View.GONE);
				stars_collection.setVisibility(View.VISIBLE);
			}
			mHeaderSend = (Button) findViewById(R.id.HeaderSave);
			mHeaderSend
					.setBackgroundResource(R.drawable.hottopic_refresh_selector);
			mHeaderSend.setText(R.string.icon_label_refresh);
			mHeaderSend.setVisibility(View.VISIBLE);
			mHeaderSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doRetrieve();
				}
			});


			// These ids name a list rather than a single star, so the list is fetched first and,
			// on success, the listener switches to its first entry before any timeline is loaded.
			if("sina545kstars".equals(userId)||"sohu545kstars".equals(userId)||"qq545kstars".equals(userId)||"wangyi545kstars".equals(userId)){
				// If a list load is already running, it is not started twice.
				if (getStarsTask != null
						&& getStarsTask.getStatus() == AsyncTask.Status.RUNNING) {
					return true;
				} else {
					getStarsTask = new GetStarsTask();
					getStarsTask.setListener(getStarsListener);
					TaskParams taskParams = new TaskParams();
					taskParams.put("popupwindow", false);
					getStarsTask.execute(taskParams);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Handles the four radio buttons. Collect and cancel keep two stores in step: the flag in
	 * UserTokenTable ("1" or "0") and a STARS_DETAIL node in blog.xml. Both buttons are swapped so
	 * the one shown matches the new state.
	 */
	class RadioButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.stars_atme:
				// Mentioning needs a bound account; without one, only a toast is shown.
				if (checkIsLogedIn()) {
					Intent intent = EditActivity
							.createNewTweetIntent(String.format("@%s ",
									userName));
					intent.putExtra("stars_at", true);
					startActivity(intent);
				} else {
					Toast.makeText(StarsEntryActivity.this, getString(R.string.no_bind_blog), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stars_other:
				popupWindowShow();
				break;
			case R.id.stars_collection:
				userTokenTable.updateCollection(userId, "1");
				UserToken userToken1 = new UserToken();
				userToken1.setUser_id(userId);
				userToken1.setUserName(userName);
				userToken1.setChannel(ConfigUtil.currentUserType);
				userToken1.setUserType(UserTokenTable.STARS_DETAIL);
				XMLUtil.addHotOrStarsNode(StarsEntryActivity.this, "blog.xml",
						userToken1);
				stars_collection.setVisibility(View.GONE);
				stars_cancel.setVisibility(View.VISIBLE);
				Toast.makeText(
						StarsEntryActivity.this,
						StarsEntryActivity.this
								.getString(R.string.collection_hottopic_string),
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.stars_cancel:
				userTokenTable.updateCollection(userId, "0");
				XMLUtil.delNode(StarsEntryActivity.this, "blog.xml", userId,
						UserTokenTable.STARS_DETAIL);
				stars_cancel.setVisibility(View.GONE);
				stars_collection.setVisibility(View.VISIBLE);
				Toast.makeText(
						StarsEntryActivity.this,
						StarsEntryActivity.this
								.getString(R.string.cancel_hottopic_string),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	/**
	 * 显示PopupWindow对话框
	 */
	private void popupWindowShow() {
		// The popup and its list are built only once, on first use, and then reused.
		if (popupWindow == null) {
			LinearLayout popupWindow_layout = (LinearLayout) View.inflate(
					StarsEntryActivity.this, R.layout.popupwindow, null);
			Resources resources = getResources();
			popupWindow = new PopupWindow(popupWindow_layout,
					resources.getInteger(R.integer.stars_pupupwindow_w),
					resources.getInteger(R.integer.stars_pupupwindow_h));

			// A background drawable is set so that, with outside touch enabled, a tap outside the
			// popup dismisses it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupList = (ListView) popupWindow_layout
					.findViewById(R.id.popupList);
			popupList.setFocusable(false);
			popupList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			popupWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Clears the "other" button on every dismissal, whether it came from
							// an item pick, an outside tap or a second press.
							stars_other.setChecked(false);
						}
					});
			popupList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Any running timeline load is cancelled before the star changes, so
							// results for the previous star are not added after the switch.
							popupWindow.dismiss();
							if (mRetrieveTask != null && mRetrieveTask.getStatus() == AsyncTask.Status.RUNNING) {
								mRetrieveTask.cancel(true);
								mRetrieveTask = null;
							}
							changeStarsOrhottopic(position);
							setHeaderTitle(userName);
							reloadMessages();
						}
					});
		}
		// Pressing the button again while the popup is showing closes it; otherwise the list is
		// loaded and the handler shows the popup once the task ends.
		if (!popupWindow.isShowing()) {
			if (getStarsTask != null
					&& getStarsTask.getStatus() == AsyncTask.Status.RUNNING) {
				// a load is already in progress
			} else {
				getStarsTask = new GetStarsTask();
				getStarsTask.setListener(getStarsListener);
				TaskParams taskParams = new TaskParams();
				taskParams.put("popupwindow", true);
				getStarsTask.execute(taskParams);
			}
		} else {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}
	}

	class GetStarsTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult trs = TaskResult.FAILED;
			try {
				// True when started from the popup button, false when started from creation.
				boolean popupwindow = params[0].getBoolean("popupwindow");
				File file = new File(StarsEntryActivity.this.getCacheDir(),
						BLOG_STARS_TEMP);
				// The cache is used only if it exists and is less than a day old; otherwise the
				// list comes from the network and the file is written again.
				if (file.exists() && !isUpdate(file)) {
					mStarsUsers = (ArrayList<User>) XMLUtil
							.deserializationOfObject(file);
				} else {
					mStarsUsers = (ArrayList<User>) mBlogControl.getStarsUser(
							ConfigUtil.currentUserType, MAXITECHMBLOGPAGE);
					File parent = file.getParentFile();
					// If no list came back or the cache directory cannot be created, nothing is
					// saved, so the next load fetches again.
					boolean flag = mStarsUsers != null && (parent.isDirectory() || parent.mkdirs());
					if (flag) {
						XMLUtil.serializationOfObject(mStarsUsers, file);
					}
				}

				// A popup request always returns POPUPWINDOW, even with a null or empty list.
				// Without the popup flag, OK needs at least one star, and FAILED leaves the
				// listener doing nothing.
				if (popupwindow) {
					trs = TaskResult.POPUPWINDOW;
				} else if (mStarsUsers != null && !mStarsUsers.isEmpty()) {
					// The listener switches to the first star on the main thread.
					trs = TaskResult.OK;
				}
			} catch (Exception e) {
				// Any failure, in the cache read, the fetch or the write, is only logged, and the
				// task returns FAILED.
				Log.e(TAG, e.getMessage(), e);
			}
			return trs;
		}

	};

	/**
	 * Makes the star at this position the current one. The caller must have a loaded mStarsUsers
	 * with at least position + 1 entries.
	 */
	private void changeStarsOrhottopic(int position) {
		userId = mStarsUsers.get(position).getId();
		// For the "wangyi" channel the plain name is used as the display name; every other channel
		// uses the screen name.
		if ("wangyi".equals(ConfigUtil.currentUserType)) {
			userName = mStarsUsers.get(position).getName();
		} else {
			userName = mStarsUsers.get(position).getScreenName();
		}
		if (userTokenTable.checkCollection(userId)) {
			stars_collection.setVisibility(View.GONE);
			stars_cancel.setVisibility(View.VISIBLE);
		} else {
			stars_cancel.setVisibility(View.GONE);
			stars_collection.setVisibility(View.VISIBLE);
		}
		UserToken mToken = new UserToken();
		mToken.setUser_id(userId);
		mToken.setChannel(ConfigUtil.currentUserType);
		mToken.setUserName(userName);
		mToken.setUserType(type);
		// From here on the star becomes the current user in the shared API object, in the default
		// preferences (written synchronously by commit), in the database and in blog.xml, so that
		// the next reload reads this star.
		WeiboConApplication.mApi.setUserId(userId);
		WeiboConApplication.mPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = WeiboConApplication.mPref.edit();
		editor.putString("username", mToken.getUserName());
		editor.putString("current_user_id", mToken.getUser_id());
		editor.commit();
		XMLUtil.saveUserWrapperToDB(userId, userName, ConfigUtil.currentUserType, type,
				StarsEntryActivity.this);
		XMLUtil.addNode("blog.xml", mToken, StarsEntryActivity.this);
	}

	private TaskListener getStarsListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "RefreshTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// Index 0 is safe here because OK is returned only for a non-empty list.
				changeStarsOrhottopic(0);
				setHeaderTitle(userName);
				reloadMessages();
			} else if (result == TaskResult.POPUPWINDOW) {
				Message message = new Message();
				// Put at the front of the queue so the popup is shown before other pending
				// messages on this thread.
				handler.sendMessageAtFrontOfQueue(message);
			}
		}

	};

	@Override
	protected String getActivityTitle() {
		return getResources().getString(R.string.channel_star);
	}

	@Override
	public int addMessages(ArrayList<Tweet> tmsgs, boolean isUnread) {
		// Statuses are stored under the signed-in user's id with the browse type, not under the
		// star's id, and fetchMaxId, fetchMessages and markAllRead use the same pair.
		return getDb().putTweets(tmsgs, getOwnerId(), StatusTable.TYPE_BROWSE,
				isUnread);
	}

	@Override
	public String fetchMaxId() {
		return getDb().fetchMaxTweetId(getOwnerId(), StatusTable.TYPE_BROWSE);
	}

	@Override
	protected Cursor fetchMessages() {
		return getDb().fetchAllTweets(getOwnerId(), StatusTable.TYPE_BROWSE);
	}

	@Override
	public List<bravelio.Status> getMessageSinceId(String maxId) throws WeiboException {
		List<bravelio.Status> mList = null;
		ElvaliaMBlogControl mBlogControl = ElvaliaMBlogControl
				.getInstance(this);
		// Returns null for a null id or for one of the four list ids, so nothing is fetched until
		// a real star has been chosen; otherwise it fetches page "1" of that star's public
		// statuses.
		if (userId != null
				&& (!"sina545kstars".equals(userId)
				&& !"qq545kstars".equals(userId)
				&& !"wangyi545kstars".equals(userId)
				&& !"sohu545kstars".equals(userId))) {
			mList = mBlogControl.getPublicStars(ConfigUtil.currentUserType,
					MAXITECHMBLOGPAGE, userId);
		}
		return mList;
	}

	@Override
	protected void markAllRead() {
		getDb().markAllTweetsRead(getOwnerId(), StatusTable.TYPE_BROWSE);
	}

	@Override
	public String fetchMinId() {
		return null;
	}

	@Override
	public List<bravelio.Status> getMoreMessageFromId(String minId)
			throws WeiboException {
		return null;
	}

	@Override
	public int getDatabaseType() {
		return StatusTable.TYPE_BROWSE;
	}

	@Override
	public String getOwnerId() {
		return WeiboConApplication.getMyselfId();
	}

	@Override
	protected int getUserType() {
		return type;
	}

	@Override
	protected int getPageType() {
		return 6;
	}

	@Override
	protected Handler getHandler() {
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so that the popup window does not outlive the activity.
		if (popupWindow != null)
			popupWindow.dismiss();
	}

	// the cached stars list is considered stale after one day
	private boolean isUpdate(File file) {
		boolean flag = false;
		// One day is 86,400,000 ms, which still fits in an int. A file last changed 25 hours ago
		// counts as stale and is fetched again; one changed 23 hours ago is read from the cache.
		if (System.currentTimeMillis() - file.lastModified() > 1 * 24 * 60 * 60 * 1000) {
			flag = true;
		}
		return flag;
	}

}

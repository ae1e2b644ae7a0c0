/*
 * Shows a list of suggested users for one category, fetched with getApi().getHotUsers(category) on
 * a background SearchTask. _onCreate works out whose suggestions these are and which category to
 * show, then sets the title. It either redraws users restored from a retained State or starts
 * doSearch. The task converts each fetched user with User.create and hands the list to addUsers,
 * which swaps mUsers and moves the page counter. The listener then draws that list into mAdapter
 * and ends the pull-to-refresh. A pull-down runs doRetrieve, which marks the load as a refresh and
 * searches again.
 */
package cn.elvalia.weiboc.activity.square;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.adapter.UserArrayAdapter;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.User;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.UserListActivity;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SuggestionResultActivity extends UserListActivity {
	/**
	 * Also returned by getActivityTitle as this screen's title.
	 */
	private static final String TAG = "SuggestionResultActivity";
	/**
	 * createIntent builds its intent around this action string.
	 */
	private static final String LAUNCH_ACTION = "elvalia.action.weibo.SuggestionResult";
	protected View mListHeader;
	protected ProgressBar loadMoreGIF;
	protected View mListFooter;
	/**
	 * _onCreate reads the same key as the literal "userId".
	 */
	private static final String USER_ID = "userId";
	private UserArrayAdapter mAdapter;
	private ArrayList<User> mUsers;
	private ListView mTweetList;
	private GenericTask mSearchTask;
	private GenericTask mSearchMoreTask;
	private TextView textView;

	private String userId;
	String myself = "";
	private String category = "default";
	private String categoryName = "人气关注";
	private boolean isRefresh;
	/**
	 * Starts at 1; addUsers resets it on a refresh or increments it otherwise, and State copies
	 * it.
	 */
	private int mNextPage = 1;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// If the base setup fails, nothing here runs and false is passed on.
		if (!super._onCreate(savedInstanceState)) {
			return false;
		} else {

			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			Log.i(TAG,category);
			// Precedence: the id from extras, else the signed-in id; a data URI then overrides
			// both, so a URI ending in /123 gives userId "123".
			if (extras != null) {
				userId = extras.getString("userId");
				// Extras without these keys keep the defaults; createIntent puts only userId.
				category = extras.getString("category", category);
				categoryName = extras.getString("categoryName", categoryName);
			} else {
				userId = WeiboConApplication.getMyselfId();
			}
			Uri data = intent.getData();
			if (data != null) {
				userId = data.getLastPathSegment();
			}
			myself = WeiboConApplication.getMyselfId();
			// Suggestions for the signed-in account itself get their own title.
			if (myself != null && myself.equals(getOwnerId())) {
				setHeaderTitle("我还可以关注谁？");
			} else {
				setHeaderTitle(categoryName);
			}

			// A retained State is drawn straight away without a network call; otherwise a fresh
			// search starts.
			State state = (State) getLastNonConfigurationInstance();
			if (state != null) {
				mUsers = state.mUsers;

				draw();
			} else {
				doSearch();
			}

			return true;
		}
	}

	@Override
	protected void setupState() {
		// addUsers or a restored State replaces this empty list wholesale.
		mUsers = new ArrayList<User>();
		mTweetList = (ListView) findViewById(R.id.tweet_list);
		((PullToRefreshListView) mTweetList)
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						// The pull-down gesture goes through doRetrieve so the load counts as a
						// refresh.
						doRetrieve();
					}
				});
		// Footer text shown once the last page has been loaded
		textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(22);
		// The footer is added before setAdapter, which older ListView versions require.
		mTweetList.addFooterView(textView, null, true);
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			}
		});

		// The adapter gets data only through draw(), which passes it mUsers.
		mAdapter = new UserArrayAdapter(this, false, false);
		mTweetList.setAdapter(mAdapter);
	}

	private void draw() {
		mAdapter.refresh(mUsers);
	}

	private void doSearch() {
		Log.i(TAG, "Attempting search.");

		// A request made while a search is running is dropped, not queued; otherwise a new task is
		// built, because an AsyncTask can execute only once.
		if (mSearchTask == null
				|| mSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
			mSearchTask = new SearchTask();
			mSearchTask.setListener(mSearchTaskListener);
			mSearchTask.execute();
		}
	}

	/**
	 * Runs on the search worker thread, so it is synchronized; it replaces the list with a new one
	 * rather than appending, so the adapter keeps the shown one until draw() on the UI thread. A
	 * refresh resets the page to 1, any other load advances it by one.
	 */
	private synchronized void addUsers(ArrayList<User> users) {
		mUsers = new ArrayList<User>(users);
		// Example: two normal loads move mNextPage from 1 to 2 to 3, and a refresh sets it back to
		// 1.
		if (isRefresh) {
			mNextPage = 1;
		} else {
			mNextPage++;
		}

	}

	/**
	 * Same steps as mSearchTaskListener, reported under the name SearchMoreTask.
	 */
	private TaskListener mSearchMoreTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			if (mNextPage == 1) {
				updateProgress(getString(R.string.page_status_refreshing));
			} else {
				updateProgress(getString(R.string.page_status_refreshing));
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			draw();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			if (result == TaskResult.AUTH_ERROR) {
				logout();
			} else if (result == TaskResult.OK) {
				draw();
			}

			((PullToRefreshListView) mTweetList).onRefreshComplete();
			updateProgress("");
			textView.setText("已经是最后一页了");
		}

		@Override
		public String getName() {
			return "SearchMoreTask";
		}

	};

	/**
	 * doSearch attaches this listener to each SearchTask it starts.
	 */
	private TaskListener mSearchTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {

			if (mNextPage == 1) {
				updateProgress(getString(R.string.page_status_refreshing));
			} else {
				updateProgress(getString(R.string.page_status_refreshing));
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			draw();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			// An auth error logs out and only OK redraws; IO_ERROR or CANCELLED keep the list
			// shown, but the steps below still run.
			if (result == TaskResult.AUTH_ERROR) {
				logout();
			} else if (result == TaskResult.OK) {
				draw();
			}

			((PullToRefreshListView) mTweetList).onRefreshComplete();
			updateProgress("");
			// The footer text is set after every completion, whatever the result.
			textView.setText("已经是最后一页了");
		}

		@Override
		public String getName() {
			return "SearchTask";
		}
	};

	public static Intent createIntent(String userId) {
		Intent intent = new Intent(LAUNCH_ACTION);
		// If this activity is already in the task, the activities above it are finished and it is
		// brought to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(USER_ID, userId);
		return intent;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main;
	}

	/**
	 * Snapshot of the list and page counter; it holds the same list object, not a copy.
	 */
	private static class State {
		public int mNextPage;
		public ArrayList<User> mUsers;

		State(SuggestionResultActivity activity) {
			mUsers = activity.mUsers;
			mNextPage = activity.mNextPage;
		}
	}

	private class SearchTask extends GenericTask {
		/**
		 * This list belongs to the task; addUsers copies it into the activity's list. Each
		 * doSearch builds a new task, so it starts empty.
		 */
		ArrayList<User> mUsers = new ArrayList<User>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((PullToRefreshListView) mTweetList).prepareForRefresh();
		}

		protected TaskResult _doInBackground(TaskParams... params) {
			// The API's user type; each one is converted with User.create before display.
			List<bravelio.User> usersList = null;
			try {
				// A failed fetch reports IO_ERROR and leaves the shown list as it is.
				usersList = getApi().getHotUsers(category);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				return TaskResult.IO_ERROR;
			}
			// A null result is treated like an empty one: addUsers gets the empty task list and
			// the task still returns OK.
			if (usersList != null) {
				for (bravelio.User user : usersList) {
					// On cancel addUsers is skipped, so the visible list keeps its previous
					// contents.
					if (isCancelled()) {
						return TaskResult.CANCELLED;
					}
					mUsers.add(User.create(user));
					if (isCancelled()) {
						return TaskResult.CANCELLED;
					}
				}
				addUsers(mUsers);
				return TaskResult.OK;
			} else {
				addUsers(mUsers);
				return TaskResult.OK;
			}

		}

	}

	@Override
	protected ListView getUserList() {
		return mTweetList;
	}

	@Override
	protected TweetAdapter getUserAdapter() {
		return null;
	}

	@Override
	protected String getActivityTitle() {
		return TAG;
	}

	@Override
	protected boolean useBasicMenu() {
		return true;
	}

	@Override
	protected void updateTweet(Tweet tweet) {

	}

	@Override
	protected User getContextItemUser(int position) {
		// onCreateContextMenu uses this to find the long-pressed user.
		return (User) mAdapter.getItem(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Same comparison as in _onCreate; the add-friend item uses id 5.
		if (myself != null && myself.equals(getOwnerId())) {
			// The cast relies on the menu coming from the list's AdapterView.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			User user = getContextItemUser(info.position);
			menu.add(
					0,
					CONTEXT_ADD_FRIEND_ID,
					0,
					getResources().getString(
							R.string.cmenu_user_addfriend_prefix)
							+ user.screenName
							+ getResources().getString(
									R.string.cmenu_user_friend_suffix));
		}
	}

	@Override
	public void doRetrieve() {
		// The flag makes addUsers reset the page counter to 1.
		isRefresh = true;
		doSearch();
	}

	@Override
	protected String getOwnerId() {
		// The id resolved in _onCreate; comparing it with myself picks the title and whether the
		// add-friend item appears.
		return userId;
	}
	private void updateProgress(String progress) {
		// mProgressText comes from the base class; passing "" clears it.
		mProgressText.setText(progress);
	}
}

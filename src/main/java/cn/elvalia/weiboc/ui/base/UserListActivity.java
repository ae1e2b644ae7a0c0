/*
 * Runs a user list screen: _onCreate builds the layout and hands setup to the subclass, taps and
 * context items pass through userAt to reject rows that are not users, and following runs one
 * FollowTask at a time off the UI thread with a toast for the outcome. mFollowTask is shared by
 * the menu handler and onDestroy, so a follow never overlaps another one and is cancelled with the
 * screen.
 */
package cn.elvalia.weiboc.ui.base;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.ProfileActivity;
import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.User;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;

import bravelio.WeiboException;

/**
 * Abstract base for user list screens. Subclasses supply the layout, list and the mapping from
 * list position to User; this class sets up the header, opens a profile on tap and follows the
 * user of context item 5 ("add friend").
 */
public abstract class UserListActivity extends WithHeaderActivity implements Refreshable {

	/**
	 * A context item with this id is handled here; any other id goes to the superclass.
	 */
	public static final int CONTEXT_ADD_FRIEND_ID = 5;

	protected TextView mProgressText;

	private GenericTask mFollowTask;

	protected abstract int getLayoutId();

	protected abstract void setupState();

	protected abstract ListView getUserList();

	protected abstract TweetAdapter getUserAdapter();

	protected abstract String getActivityTitle();

	protected abstract boolean useBasicMenu();

	protected abstract User getContextItemUser(int position);

	protected abstract void updateTweet(Tweet tweet);

	protected abstract String getOwnerId();

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Order matters: setupState runs after the content view and header exist, and getUserList
		// is used only after it, so the subclass may build the list there.
		if (super._onCreate(savedInstanceState)) {
			setContentView(getLayoutId());
			initHeader(HEADER_STYLE_BACK);
			mProgressText = (TextView) findViewById(R.id.progress_text);
			setupState();
			registerForContextMenu(getUserList());
			getUserList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					User user = userAt(position);
					if (user != null) {
						launchActivity(ProfileActivity.createIntent(user.id));
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * The user of a list position, or null for the header, the footers and rows that are gone.
	 * Row 0 is the refresh header.
	 */
	private User userAt(int position) {
		ListView list = getUserList();
		// Counts only adapter rows: 12 rows with one header and one footer leave 10 users, so
		// positions 1 to 10 are accepted.
		int users = list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
		if (position < 1 || position > users) {
			return null;
		}
		// The raw list position is passed on; the subclass maps it to its own data.
		return getContextItemUser(position);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == CONTEXT_ADD_FRIEND_ID) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			User user = userAt(info.position);
			// One follow at a time: a selection while one is running, or on a row that is not a
			// user, is consumed without effect.
			if (user != null && (mFollowTask == null
					|| mFollowTask.getStatus() != AsyncTask.Status.RUNNING)) {
				mFollowTask = new FollowTask();
				mFollowTask.setListener(mFollowTaskListener);
				TaskParams params = new TaskParams();
				// Passed by key, so the task reads it on the worker thread through
				// TaskParams.getString.
				params.put("userId", user.id);
				mFollowTask.execute(params);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps the toast callback from running after the screen is gone.
		if (mFollowTask != null && mFollowTask.getStatus() == AsyncTask.Status.RUNNING) {
			mFollowTask.cancel(true);
		}
	}

	private class FollowTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				getApi().createFriendshipByUserid(params[0].getString("userId"));
			} catch (WeiboException e) {
				// Every service error becomes FAILED, which the listener shows as follow_failed.
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	private TaskListener mFollowTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "FollowTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				Toast.makeText(UserListActivity.this, R.string.follow_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(UserListActivity.this, R.string.follow_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};
}

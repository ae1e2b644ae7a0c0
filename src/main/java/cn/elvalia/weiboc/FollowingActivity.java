/*
 * Loads the accounts a user follows, one page at a time, into a list held in memory. load starts a
 * RetrieveTask for a page unless one is running. The task converts the API users, and the listener
 * either starts the list over (page 1) or appends to it, then sets mNextPage and the footer text.
 * Subclasses swap the API call, the adapter flag and the title through fetchUsers, isFollowingList
 * and getActivityTitle. Nothing is stored in the database.
 */
package cn.elvalia.weiboc;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.adapter.UserArrayAdapter;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.User;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.RetrieveListener;
import cn.elvalia.weiboc.ui.base.UserListActivity;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * The users a user follows, a page at a time: pulling reloads the first page, the footer adds the
 * next one. FollowersActivity lists the other direction.
 */
public class FollowingActivity extends UserListActivity {
	private static final String TAG = "FollowingActivity";

	/**
	 * The extra naming the user whose list is shown: createIntent sets it and _onCreate reads it.
	 */
	protected static final String EXTRA_USER_ID = "userId";

	private String userId;

	/**
	 * Holds the users of every page loaded since the last first-page load.
	 */
	private ArrayList<User> mUsers = new ArrayList<User>();

	/**
	 * The page the footer loads next: 1 before any answer, page + 1 after a non-empty page, and -1
	 * once a page comes back empty.
	 */
	private int mNextPage = 1;

	private ListView mUserList;

	private UserArrayAdapter mAdapter;

	private TextView mFooter;

	private GenericTask mRetrieveTask;

	/**
	 * The caller sets the class.
	 */
	public static Intent createIntent(String userId) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_USER_ID, userId);
		return intent;
	}

	/**
	 * Runs on the task's background thread; subclasses return the other direction's users.
	 */
	protected List<bravelio.User> fetchUsers(String userId, Paging paging) throws WeiboException {
		return getApi().getFriendsStatuses(userId, paging);
	}

	/**
	 * Passed to the adapter as its first flag; FollowersActivity returns false.
	 */
	protected boolean isFollowingList() {
		return true;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.pages_following);
	}

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Set before super._onCreate, whose setupState builds the adapter from it.
		userId = getIntent().getStringExtra(EXTRA_USER_ID);
		if (super._onCreate(savedInstanceState)) {
			setHeaderTitle(getActivityTitle());
			doRetrieve();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRetrieveTask != null && mRetrieveTask.getStatus() == AsyncTask.Status.RUNNING) {
			mRetrieveTask.cancel(true);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main;
	}

	@Override
	protected void setupState() {
		mUserList = (ListView) findViewById(R.id.tweet_list);
		((PullToRefreshListView) mUserList)
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						doRetrieve();
					}
				});
		// The footer has no text until the first answer arrives.
		mFooter = new TextView(this);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setTextSize(22);
		mFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// -1 marks the end, so taps after the last page do nothing.
				if (mNextPage > 0) {
					load(mNextPage);
				}
			}
		});
		mUserList.addFooterView(mFooter, null, true);
		// The second flag is true only when the listed user is the signed-in account; a null
		// userId gives false.
		mAdapter = new UserArrayAdapter(this, isFollowingList(),
				userId != null && userId.equals(WeiboConApplication.getMyselfId()));
		mUserList.setAdapter(mAdapter);
	}

	@Override
	public void doRetrieve() {
		load(1);
	}

	private void load(int page) {
		// A tap or pull made while a load runs is dropped; for example, tapping the footer during
		// a page-1 load does nothing.
		if (mRetrieveTask == null || mRetrieveTask.getStatus() != AsyncTask.Status.RUNNING) {
			mRetrieveTask = new RetrieveTask(page);
			mRetrieveTask.setListener(mRetrieveTaskListener);
			mRetrieveTask.execute();
		}
	}

	private class RetrieveTask extends GenericTask {
		final int mPage;
		ArrayList<User> mResult = new ArrayList<User>();

		RetrieveTask(int page) {
			mPage = page;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only a first-page load shows the pull header's refreshing state; footer loads do
			// not.
			if (mPage == 1) {
				((PullToRefreshListView) mUserList).prepareForRefresh();
			}
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			List<bravelio.User> users;
			try {
				users = fetchUsers(userId, new Paging(mPage));
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
			if (users != null) {
				for (bravelio.User user : users) {
					// Checked for each user, so a cancel from onDestroy ends the loop with
					// CANCELLED instead of OK.
					if (isCancelled()) {
						return TaskResult.CANCELLED;
					}
					mResult.add(User.create(user));
				}
			}
			return TaskResult.OK;
		}
	}

	private TaskListener mRetrieveTaskListener = new RetrieveListener(this, "UserListTask") {
		@Override
		protected void onRetrieved(GenericTask task) {
			RetrieveTask retrieve = (RetrieveTask) task;
			if (retrieve.mPage == 1) {
				// Page 1 starts over, so pulling after three pages leaves only the new first
				// page's users.
				mUsers = new ArrayList<User>();
			}
			mUsers.addAll(retrieve.mResult);
			// An empty page ends the list.
			if (retrieve.mResult.isEmpty()) {
				mNextPage = -1;
				mFooter.setText(R.string.is_last_page);
			} else {
				// For example, a non-empty page 2 sets mNextPage to 3.
				mNextPage = retrieve.mPage + 1;
				mFooter.setText(R.string.page_label_get_more);
			}
			// The adapter gets the whole accumulated list each time, not just the new page.
			mAdapter.refresh(mUsers);
		}
	};

	@Override
	protected ListView getUserList() {
		return mUserList;
	}

	@Override
	protected TweetAdapter getUserAdapter() {
		return mAdapter;
	}

	@Override
	protected boolean useBasicMenu() {
		return true;
	}

	@Override
	protected User getContextItemUser(int position) {
		// The base passes list positions 1..n only; the adapter maps them one down.
		return (User) mAdapter.getItem(position);
	}

	@Override
	protected void updateTweet(Tweet tweet) {
	}

	@Override
	protected String getOwnerId() {
		// The owner is the listed user, which may not be the signed-in account.
		return userId;
	}
}

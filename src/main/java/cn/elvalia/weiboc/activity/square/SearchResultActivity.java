/*
 * Runs one status search and shows the results in a pull-to-refresh list. The base builds the
 * screen through getLayoutId and setupState, which has to have run before super._onCreate returns
 * because mTweets and mAdapter are only created there. SearchTask gathers the first page of
 * matches into its own list in the background; only on success does the listener replace mTweets
 * and push it to the adapter, so a failed retry keeps the old results. mTweets is passed to the
 * next instance across configuration changes through State.
 */
package cn.elvalia.weiboc.activity.square;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.adapter.TweetArrayAdapter;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WeiboConListActivity;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;
import cn.elvalia.weiboc.util.StatusTextHelper;

import java.util.ArrayList;
import java.util.List;

import bravelio.Query;

/**
 * Statuses matching the "query" extra (or the topic of a weibokong://trends link), first page
 * of the service's status search. Pull to refresh searches again.
 */
public class SearchResultActivity extends WeiboConListActivity {
	private static final String TAG = "SearchResultActivity";

	private ArrayList<Tweet> mTweets;
	private TweetArrayAdapter mAdapter;
	private ListView mTweetList;
	private String mSearchQuery;
	private GenericTask mSearchTask;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_BACK);
			Intent intent = getIntent();
			// SearchManager.QUERY is the key "query", the same extra HotTopicActivity sets on its
			// intent.
			mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
			if (TextUtils.isEmpty(mSearchQuery) && intent.getData() != null) {
				// Without the extra, the link's query parameter named by
				// StatusTextHelper.PARAM_UID supplies the search text.
				mSearchQuery = intent.getData().getQueryParameter(StatusTextHelper.PARAM_UID);
			}
			setHeaderTitle("搜索：" + mSearchQuery);
			// A retained list is shown again after a configuration change, without a new search.
			State state = (State) getLastNonConfigurationInstance();
			if (state != null) {
				// addAll copies the retained statuses into the fresh list built by setupState,
				// which the adapter then shows.
				mTweets.addAll(state.mTweets);
				mAdapter.refresh(mTweets);
			} else {
				doRetrieve();
			}
			return true;
		}
		return false;
	}

	private static class State {
		public ArrayList<Tweet> mTweets;

		State(SearchResultActivity activity) {
			// Keeps the list reference itself, not a copy.
			mTweets = activity.mTweets;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return new State(this);
	}

	@Override
	protected void onDestroy() {
		if (mSearchTask != null && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSearchTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void doRetrieve() {
		// A second request while a search runs is dropped, so pulls cannot start parallel
		// searches.
		if (mSearchTask == null || mSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
			mSearchTask = new SearchTask();
			mSearchTask.setListener(mSearchTaskListener);
			mSearchTask.execute();
		}
	}

	private class SearchTask extends GenericTask {
		/**
		 * Results gather here, apart from mTweets, so the visible list changes only in
		 * onPostExecute on the UI thread.
		 */
		ArrayList<Tweet> mFound = new ArrayList<Tweet>();

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			List<bravelio.Status> result;
			try {
				Query query = new Query(mSearchQuery);
				query.setPage(1);
				// Any exception from building or running the query becomes IO_ERROR after its
				// message is logged.
				result = getApi().search(query);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
			if (result == null) {
				return TaskResult.FAILED;
			}
			for (bravelio.Status status : result) {
				// Checked per status so a cancel from onDestroy stops the conversion early.
				if (isCancelled()) {
					return TaskResult.CANCELLED;
				}
				mFound.add(Tweet.create(status, null));
			}
			return TaskResult.OK;
		}
	}

	private TaskListener mSearchTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			((PullToRefreshListView) mTweetList).prepareForRefresh();
			mProgressText.setText(R.string.page_status_refreshing);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				mTweets.clear();
				mTweets.addAll(((SearchTask) task).mFound);
				mAdapter.refresh(mTweets);
			}
			// Checked after failures too: a failed retry that still has earlier results shows no
			// toast, while an empty or failed first search does.
			if (mTweets.size() == 0) {
				Toast.makeText(getApplicationContext(), R.string.no_data_message, Toast.LENGTH_SHORT).show();
			}
			((PullToRefreshListView) mTweetList).onRefreshComplete();
			mProgressText.setText("");
		}

		@Override
		public String getName() {
			return "SearchTask";
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.main;
	}

	@Override
	protected void setupState() {
		mTweets = new ArrayList<Tweet>();
		mTweetList = (ListView) findViewById(R.id.tweet_list);
		((PullToRefreshListView) mTweetList).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				doRetrieve();
			}
		});
		mAdapter = new TweetArrayAdapter(this);
		mTweetList.setAdapter(mAdapter);
	}

	@Override
	protected TweetAdapter getTweetAdapter() {
		return mAdapter;
	}

	@Override
	protected ListView getTweetList() {
		return mTweetList;
	}

	@Override
	protected String getActivityTitle() {
		return mSearchQuery;
	}

	@Override
	protected int getPageType() {
		return 8;
	}

	@Override
	protected Tweet getContextItemTweet(int position) {
		// Position 0 is the pull-to-refresh header.
		if (1 <= position && position <= mTweets.size()) {
			return mTweets.get(position - 1);
		}
		return null;
	}

	@Override
	protected boolean useBasicMenu() {
		return true;
	}
}

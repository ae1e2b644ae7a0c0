/*
 * Shows a pull-to-refresh list of posts, either the public timeline or the daily repost list,
 * depending on the type the launching intent carries. A SquareTask runs off the UI thread when the
 * screen first opens and on each pull. It fetches statuses through doGet, fetches per-post counts
 * for most account types, builds Tweet objects and passes the batch to addTweets, which swaps in a
 * new mTweets under the activity lock. The task listener then redraws the adapter on success and
 * always ends the pull-to-refresh state. Across a configuration change the list travels in a State
 * object, so the screen redraws without fetching again.
 */
package cn.elvalia.weiboc.activity.square;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import bravelio.Count;
import bravelio.WeiboException;

public class SquareActivity extends WeiboConListActivity {
	private static final String TAG = "SquareActivity";
	private ArrayList<Tweet> mTweets;
	private TweetArrayAdapter mAdapter;
	private GenericTask mSquareMoreTask;
	protected TextView loadMoreBtn;
	protected ProgressBar loadMoreGIF;
	protected View mListFooter;
	protected View mListHeader;
	private TextView textView;
	/**
	 * Page counter: starts at 1, becomes -1 when a batch comes back empty (see isLastPage), and is
	 * reset to 1 or incremented by addTweets.
	 */
	private int mNextPage = 1;
	private GenericTask mSquareTask;
	/**
	 * Both doRetrieve and doGetMore set this to true and no method here clears it, so addTweets
	 * takes the reset-to-1 branch after every task they start.
	 */
	private boolean isRefresh;
	/**
	 * Read in _onCreate, then used to pick the title and, in doGet, which API call to make.
	 */
	private String type;
	private static final String BROWSER="BROWSER";
	private static final String STAR="STAR";
	private static final String FORWORD="FORWORD";
	private ListView mTweetList;
	private class SquareMoreTask extends GenericTask {

		/**
		 * Each task instance collects its own batch, so every run starts from an empty list that
		 * addTweets copies.
		 */
		ArrayList<Tweet> mTweets = new ArrayList<Tweet>();

		@Override
		protected  TaskResult _doInBackground(TaskParams... params) {
			List<bravelio.Status> result;
			// Stays null on the count-free branch below, and also when the count request fails.
			HashMap<String, Count> counts = null;
			HashSet<String> imageUrls = new HashSet<String>();
			try {
				result = getApi().getPublicTimeline();
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
			if (result == null) {
				return TaskResult.FAILED;
			}
			if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType) ||"qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
				// 网易和QQ微博不获取计数，直接生成微博
				for (bravelio.Status status : result) {
					// Cancellation is checked before and after each conversion, so a cancelled run
					// stops within one item.
					if (isCancelled()) {
						return TaskResult.CANCELLED;
					}
					Tweet _tweet = Tweet.create(status, null);
					mTweets.add(_tweet);
					imageUrls.add(_tweet.profileImageUrl);
					if (isCancelled()) {
						return TaskResult.CANCELLED;
					}
				}
			} else {
				// If getCounts throws, counts stays null and the loop below is skipped, so the
				// batch is empty and addTweets only sets mNextPage to -1, keeping the old list.
				String ids = fetchIds(result);
				if (ids != null && !"".equals(ids)) {
					try {
						counts = getApi().getCounts(ids);
					} catch (WeiboException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
	
				if (result != null && counts != null) {
					for (int i = 0; i < result.size(); i++) {
						if (isCancelled()) {
							return TaskResult.CANCELLED;
						}
						// Counts are keyed by status id; an id missing from the map passes a null
						// Count to Tweet.create.
						Tweet _tweet = Tweet.create(result.get(i), counts.get(result.get(i).getId()));
						mTweets.add(_tweet);
						imageUrls.add(_tweet.profileImageUrl);
					}
				}

			}
			// Runs on the background thread; the new list only reaches the screen when draw() runs
			// in the listener.
			addTweets(mTweets);
			return TaskResult.OK;
		}
	}

	private TaskListener mSquareMoreTaskListener = new TaskAdapter() {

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
			// AUTH_ERROR logs the user out; other failures leave the current list as it is.
			if (result == TaskResult.AUTH_ERROR) {
				logout();
			} else if (result == TaskResult.OK) {
				((PullToRefreshListView)mTweetList).onRefreshComplete();
				draw();
			} else {
			}
			// Hidden after every result, including failures.
			loadMoreGIF.setVisibility(View.GONE);
			
			updateProgress("");
		}

		@Override
		public String getName() {
			return "SquareMoreTask";
		}
	};

	private class SquareTask extends GenericTask {

		ArrayList<Tweet> mTweets = new ArrayList<Tweet>();
		@Override
		protected void onPreExecute() {
			// Puts the list header into its refreshing state before the background work starts,
			// including for loads not started by a pull.
			super.onPreExecute();
			((PullToRefreshListView)mTweetList).prepareForRefresh();
		}
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			List<bravelio.Status> result;
			HashMap<String, Count> counts = null;
			HashSet<String> imageUrls = new HashSet<String>();
			try {
				// doGet returns null for STAR and for unknown types, which the null check below
				// turns into FAILED.
				result = doGet();

			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
			if (result == null) {
				return TaskResult.FAILED;
			}
			if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType) ||"qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
				// 网易和QQ微博不获取计数，直接生成微博
				for (bravelio.Status status : result) {
					if (isCancelled()) {
						return TaskResult.CANCELLED;
					}
					Tweet _tweet = Tweet.create(status, null);
					mTweets.add(_tweet);
					imageUrls.add(_tweet.profileImageUrl);
					if (isCancelled()) {
						return TaskResult.CANCELLED;
					}
				}
			} else {
				String ids = fetchIds(result);
				if (ids != null && !"".equals(ids)) {
					try {
						counts = getApi().getCounts(ids);
					} catch (WeiboException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
	
				if (result != null && counts != null) {
					for (int i = 0; i < result.size(); i++) {
						if (isCancelled()) {
							return TaskResult.CANCELLED;
						}
						Tweet _tweet = Tweet.create(result.get(i), counts.get(result.get(i).getId()));
						mTweets.add(_tweet);
						imageUrls.add(_tweet.profileImageUrl);
	
					}
	
				}

			}
			addTweets(mTweets);
			return TaskResult.OK;
		}
	}

	private TaskListener mSquareTaskListener = new TaskAdapter() {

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
			} else {
			}
			((PullToRefreshListView)mTweetList).onRefreshComplete();
			updateProgress("");
			// Set after every run, whatever the result or mNextPage.
			textView.setText("已经是最后一页了");
		}

		@Override
		public String getName() {
			return "SquareTask";
		}
	};

	/**
	 * Holds the same list reference and counter the activity had, so a recreated activity can show
	 * the list without a new fetch.
	 */
	private  static class State {
		public ArrayList<Tweet> mTweets;
		public int mNextPage;

		State(SquareActivity activity) {
			mTweets = activity.mTweets;
			mNextPage = activity.mNextPage;
		}
	}

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_BACK);
			Intent intent = getIntent();
			type = intent.getStringExtra("type");
			if (TextUtils.isEmpty(type)) {
				// Falls back to the last path segment of the intent's data URI when the extra is
				// absent or empty.
				type = intent.getData().getLastPathSegment();
			}
			// Any type other than FORWORD, including STAR, gets the browse title.
			if(type.equals(FORWORD)){
				setHeaderTitle(R.string.channel_forword);
			}else{
				setHeaderTitle(R.string.page_title_browse);
			}
			
			// Only mTweets is taken back from the saved State; otherwise a fresh load starts at
			// once.
			State state = (State) getLastNonConfigurationInstance();

			if (state != null) {
				mTweets = state.mTweets;
				draw();
			} else {
				doSquare();// 一旦进入立即加载数据
			}

			return true;
		}
		return false;
	}

	protected int getLayoutId(){
		return R.layout.main;
	};
	@Override
	protected void onResume() {
		super.onResume();
		checkIsLogedIn();
	}

	public Object onRetainNonConfigurationInstance() {
		return createState();
	}

	/**
	 * Synchronized with addTweets, so the State never mixes a list from one batch with a counter
	 * from another.
	 */
	private synchronized State createState() {
		return new State(this);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onDestroy() {
		// Only the main load is cancelled here; a running SquareMoreTask is left alone.
		if (mSquareTask != null && mSquareTask.getStatus() == GenericTask.Status.RUNNING) {
			mSquareTask.cancel(true);
		}
		super.onDestroy();
	}

	private void updateProgress(String progress) {
		mProgressText.setText(progress);
	}

	private void draw() {
		mAdapter.refresh(mTweets);
	}

	private void doSquare() {
		// A new task starts only when none is running, so pulls made during a load are ignored.
		if (mSquareTask == null || mSquareTask.getStatus() != GenericTask.Status.RUNNING) {
			mSquareTask = new SquareTask();
			mSquareTask.setListener(mSquareTaskListener);
			mSquareTask.execute(new TaskParams[0]);
		}
	}

	private void doMoreSquare() {
		if (mSquareMoreTask == null || mSquareMoreTask.getStatus() != GenericTask.Status.RUNNING) {
			mSquareMoreTask = new SquareMoreTask();
			mSquareMoreTask.setListener(mSquareMoreTaskListener);
			mSquareMoreTask.execute(new TaskParams[0]);
		}
	}

	/**
	 * Joins ids with a trailing comma, e.g. ids 11 and 12 give "11,12,"; an empty list gives "",
	 * which skips the count request.
	 */
	private String fetchIds(List<bravelio.Status> statuses) {
		StringBuffer sf = new StringBuffer();
		for (bravelio.Status status : statuses) {
			sf.append(status.getId());
			sf.append(",");
		}
		return sf.toString();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return  super.onCreateOptionsMenu(menu);
	}

	public boolean isLastPage() {
		return mNextPage == -1;
	}
	@Override
	protected void adapterRefresh() {
		mAdapter.refresh(mTweets);
	}

	@Override
	protected String getActivityTitle() {
		return TAG;
	}
	/**
	 * Synchronized with createState. An empty batch keeps the previous tweets and sets mNextPage
	 * to -1. Otherwise the list is replaced by a new one, so the adapter and the UI thread keep the
	 * shown one until draw(), and mNextPage either resets to 1 or advances.
	 */
	private synchronized void addTweets(ArrayList<Tweet> tweets) {
		if (tweets.size() == 0)
			mNextPage = -1;
		else {
			mTweets = new ArrayList<Tweet>(tweets);
			if (isRefresh)
				mNextPage = 1;
			else
				mNextPage++;
		}
	}
	@Override
	protected Tweet getContextItemTweet(int position) {
		// List positions are one ahead of adapter indices: position 1 maps to item 0 and position
		// size to the last item; anything else returns null.
		if (1 <= position && position <= mTweets.size()) {
			return (Tweet) mAdapter.getItem(position-1);
		}
		return null;
	}
	@Override
	protected TweetAdapter getTweetAdapter() {
		return mAdapter;
	}
	@Override
	protected ListView getTweetList() {
		return mTweetList;
	}
	/**
	 * Copies only the favorited flag, onto the first tweet with the same id; nothing happens if no
	 * id matches.
	 */
	protected void updateTweet(Tweet tweet) {
		for (Tweet t : mTweets) {
			if (t.id.equals(tweet.id)) {
				t.favorited = tweet.favorited;
				break;
			}
		}
	}
	@Override
	protected boolean useBasicMenu() {
		return true;
	}
	@Override
	protected void setupState() {
		mTweets = new ArrayList<Tweet>();
		mTweetList = (ListView) findViewById(R.id.tweet_list);
		((PullToRefreshListView)mTweetList).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				doRetrieve();				
			}
		});
		
		// 列表底部添加 footer，用于显示已经是最后一页
		textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(22);
		// Added before setAdapter below, the order older ListView versions require for footers.
		mTweetList.addFooterView(textView,null,true);
		textView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
			}
		});

		loadMoreBtn = (TextView)findViewById(R.id.ask_for_more);
		loadMoreGIF = (ProgressBar)findViewById(R.id.rectangleProgressBar);

		mAdapter = new TweetArrayAdapter(this);
		mTweetList.setAdapter(mAdapter);
	}
	/**
	 * Starts SquareMoreTask, which always reads the public timeline whatever type is set.
	 */
	protected void doGetMore() {
		isRefresh = true;
		doMoreSquare();
	}
	@Override
	public void doRetrieve() {
		isRefresh = true;
		doSquare();
	}
	/**
	 * BROWSER uses the QQ timeline call only when the user type is exactly "qq", otherwise the
	 * public timeline; FORWORD asks for the daily repost list with "20"; every other type returns
	 * null.
	 */
	private List<bravelio.Status> doGet() throws Exception {
		List<bravelio.Status> re=null;
		if(type.equals(BROWSER)){
			if("qq".equals(ConfigUtil.currentUserType)){
				re=getApi().getPublicTimelineQQ();
			}else{
				re=getApi().getPublicTimeline();
			}
		}else if(type.equals(FORWORD)){
			re=getApi().getRepostDaily("20");
		}else if(type.equals(STAR)){
		}
		return re;
	}
	@Override
	protected int getPageType() {
		return 8;
	}
}

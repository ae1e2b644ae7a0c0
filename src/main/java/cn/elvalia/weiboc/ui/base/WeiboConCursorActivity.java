/*
 * Abstract base screen that shows a database cursor of statuses in a pull-to-refresh list and
 * keeps it filled through two background tasks. RetrieveTask asks the subclass for statuses newer
 * than fetchMaxId, and GetMoreTask asks for statuses older than fetchMinId. Both wrap the results
 * as Tweets, with per-status counts for some user types, and store them through the subclass's
 * addMessages. Their listeners then redraw the adapter and reset the list and footer state.
 * Subclasses supply the cursor, the id bounds, the network calls and the persistence. The static
 * lastPosition is shared by every instance of every subclass.
 */
package cn.elvalia.weiboc.ui.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.adapter.TweetCursorAdapter;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskManager;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import bravelio.Count;
import bravelio.WeiboException;

public abstract class WeiboConCursorActivity extends WeiboConListActivity {

	private static final long REFRESH_THRESHOLD = 300000L;

	static final String TAG = "WeiboConCursorActivity";

	protected abstract Handler getHandler();

	/**
	 * Static, so one saved position serves all subclasses. onPause writes it, and onResume
	 * restores it only when it is non-zero.
	 */
	protected static int lastPosition = 0;// 保存的的listview的上次的位置

	/**
	 * Reset to 0 by onRetrieveBegin and on an empty fetch. Both tasks otherwise overwrite it with
	 * the value addMessages returns.
	 */
	protected int mRetrieveCount = 0;// 每次去服务器更新数据时新加的数据的条数

	protected TaskManager taskManager;

	protected ListView mTweetList;
	/**
	 * Created only for non-PERSONAL user types and null otherwise, which is why the retrieve
	 * listener null-checks it.
	 */
	private TextView textView;// 每個列表到頭後的分頁欄
	/**
	 * Inflated only for the PERSONAL user type and null otherwise, so both listeners guard it
	 * before changing its visibility.
	 */
	protected View mListFooter;// 列表脚
	protected LinearLayout mLayout;
	protected TweetCursorAdapter mTweetAdapter;// weibo的适配器
	protected TextView loadMoreBtn;// 加载更多
	protected ProgressBar loadMoreGIF;// 更多的图片
	protected abstract int getUserType();	
	
	
	@Override
	protected void setupState() {
		// The cursor is handed to the activity's managed-cursor mechanism, so the platform
		// deactivates and requeries it with the activity lifecycle.
		Cursor cursor = fetchMessages();
		setTitle(getActivityTitle());
		startManagingCursor(cursor);
		mLayout = (LinearLayout) findViewById(R.id.main_layout);
		mTweetList = (ListView) findViewById(R.id.tweet_list);
		setupListHeader(true);

		mTweetAdapter = new TweetCursorAdapter(this, cursor);
		mTweetList.setAdapter(mTweetAdapter); // must be after
		// addFooterView
		mTweetList
				.setOnScrollListener(new AbsListView.OnScrollListener()// listview的滚动的监听器
				{

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// The shared flag is false only while a fling is in progress; idle and
						// touch scrolling both set it true.
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 空闲
							Utils.ScrollState = true;
							break;

						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 触摸滚动
							Utils.ScrollState = true;
							break;

						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:// 用户在手指离开后还有惯性移动
							Utils.ScrollState = false;
							break;
						}
					}

	 				@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					 
					}
				});
	}

	public abstract String fetchMaxId();//获取最大的Id

	/**
	 * Replaces the adapter with one over a fresh cursor, then starts a new retrieve. The previous
	 * cursor stays registered with the activity's managed cursors.
	 */
	protected void reloadMessages() {

		Cursor cursor = fetchMessages();
		setTitle(getActivityTitle());
		startManagingCursor(cursor);
		mTweetAdapter = new TweetCursorAdapter(this, cursor);
		mTweetList.setAdapter(mTweetAdapter);
		doRetrieve();

	}
	
	/**
	 * 设置头部和尾部
	 */
	protected void setupListHeader(boolean addFooter) {
		((PullToRefreshListView)mTweetList)
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						doRetrieve();
					}
				});


		if(this.getUserType()!=UserTokenTable.PERSONAL){
			textView  = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(22.0F);
			mTweetList.addFooterView(textView, null, true);
			
			
			textView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
				}});
		}
		else
		{
			// Tapping this footer shows the progress bar and starts doGetMore. loadMoreGIF is
			// assigned below, before any tap can reach this listener.
			mListFooter = View.inflate(WeiboConCursorActivity.this,
					R.layout.listview_footer, null);
			mTweetList.addFooterView(mListFooter, null, true);
			mListFooter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					loadMoreGIF.setVisibility(View.VISIBLE);
					doGetMore();
				}
			});
		}
		
		// Both views are looked up in the activity layout, not in the inflated footer.
		loadMoreBtn = (TextView) findViewById(R.id.ask_for_more);
		// this is gif look
		loadMoreGIF = (ProgressBar) findViewById(R.id.rectangleProgressBar);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.main;
	}

	@Override
	protected ListView getTweetList() {
		return mTweetList;
	}

	@Override
	protected TweetAdapter getTweetAdapter() {
		return mTweetAdapter;
	}

	protected abstract Cursor fetchMessages();

	protected abstract void markAllRead();

	@Override
	protected boolean useBasicMenu() {
		return true;
	}

	@Override
	protected Tweet getContextItemTweet(int position) {

		// List position 0 is the pull-to-refresh header, so rows shift by one. For example,
		// position 1 maps to cursor row 0, and a footer position past getCount() yields null.
		position = position - 1;

		if (position >= 0 && position < mTweetAdapter.getCount()) {
			Cursor cursor = (Cursor) mTweetAdapter.getItem(position);
			if (cursor != null) {
				return StatusTable.parseCursor(cursor);
			}
		}
		return null;

	}

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {

		// taskManager must be set before doRetrieve, because doRetrieve registers its task there.
		if (super._onCreate(savedInstanceState)) {

			taskManager = TaskManager.getInstance();
			goTop();
			markAllRead();
			doRetrieve();
			return true;

		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {

		if (lastPosition != 0) {
			mTweetList.setSelection(lastPosition);
		}
		super.onResume();
		checkIsLogedIn();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a running retrieve is flagged; onRestoreInstanceState below just defers to the
		// superclass.
		if (mRetrieveTask != null
				&& mRetrieveTask.getStatus() == RetrieveTask.Status.RUNNING) {
			outState.putBoolean(SIS_RUNNING_KEY, true);

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Closes only the adapter's current cursor. Cursors from earlier reloads remain with the
		// activity's managed-cursor handling.
		if (mTweetAdapter != null && mTweetAdapter.getCursor() != null)
			mTweetAdapter.getCursor().close();
		if (mRetrieveTask != null
				&& mRetrieveTask.getStatus() == RetrieveTask.Status.RUNNING) {
			mRetrieveTask.cancel(true);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Subtracts the header row, so a last visible position of 11 is saved as 10.
		lastPosition = mTweetList.getLastVisiblePosition() - 1;

	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected String getActivityTitle() {

		return null;
	}

	@Override
	protected void adapterRefresh() {
		mTweetAdapter.notifyDataSetChanged();
		mTweetAdapter.refresh();
	}

	public void updateProgress(String progress) {
		mProgressText.setText(progress);
	}

	public void draw() {
		mTweetAdapter.refresh();
	}

	/**
	 * 返回上面
	 */
	public void goTop() {

		// Index 1 is the first status row after the header at index 0.
		mTweetList.setSelection(1);

	}

	public void onRetrieveBegin() {

		mRetrieveCount = 0;
		updateProgress(getString(R.string.page_status_refreshing));
	}

	// 获取数据
	private TaskListener mRetrieveTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "RetrieveTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// On success the refresh time and user type go to preferences, and stored statuses are
			// garbage-collected once 20 or more exist for this owner and type. The subclass
			// handler is notified only for page type 1 with the matching refresh type.
			if (result == TaskResult.OK) {
				SharedPreferences.Editor editor = getPreferences().edit();
				editor.putLong("last_tweet_refresh",
						Utils.getNowTime());
				editor.putString("last_channel_refresh",
						ConfigUtil.currentUserType);
				editor.commit();

				if (getDb().fetchOneOfWeiboCount(getOwnerId(),
						getDatabaseType()) >= 20) {
					getDb().gc(getOwnerId(), getDatabaseType());
				}
				
				if (getPageType() == 1 && "weiboc".equals(Utils.refreshType)) {
					getHandler().sendEmptyMessage(1);
				}

				draw();

				goTop();
				
				NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(WeibokongService.STATUS_NOTIFICATION_ID);
				
				if(mListFooter!=null)
					mListFooter.setVisibility(View.VISIBLE);
						
			} else if (result == TaskResult.NO_SINCE_ID) {
				Intent intent = new Intent(getApplicationContext(),
						WeiboEntryActivity.class);
				startActivity(intent);
			}

			// Runs for every result: the pager text, the pull-to-refresh state and the progress
			// text are all reset.
			if(textView!=null)
				textView.setText(R.string.is_last_page);
			
			((PullToRefreshListView)mTweetList).onRefreshComplete();
			updateProgress("");

		}

		@Override
		public void onPreExecute(GenericTask task) {
			onRetrieveBegin();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			draw();
		}
	};
	
	public GenericTask mRetrieveTask;

	@Override
	public void doRetrieve() {
		mRetrieveTask = new RetrieveTask();
		mRetrieveTask.setListener(mRetrieveTaskListener);
		mRetrieveTask.execute();
		taskManager.addTask(mRetrieveTask);
	}

	public abstract List<bravelio.Status> getMessageSinceId(String maxid) throws Exception;

	private class RetrieveTask extends GenericTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Selecting position 0 brings the header into view while the refresh runs.
			mTweetList.setSelection(0);
			((PullToRefreshListView)mTweetList).prepareForRefresh();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			HashMap<String, Count> countsList = null;
			
			ArrayList<Tweet> tweets = new ArrayList<Tweet>();

			// The subclass's newest stored id is passed as the lower bound for the fetch.
			String maxId = fetchMaxId();// 获取最大的Id
			List<bravelio.Status>  mSrcList;
			
			try {					
				mSrcList = getMessageSinceId(maxId);

			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}catch (NullPointerException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.NO_SINCE_ID;
			}catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}		
			
			// A null or empty fetch still counts as OK, so the listener records the refresh time
			// even though nothing was added.
			if (mSrcList == null || mSrcList.size()==0) {
				// 一次能取回多少条微博
				mRetrieveCount = 0;
				return TaskResult.OK;
			} 		

			// 获取状态评论转发等数据
			if (UserTokenTable.PERSONAL == getUserType()) {
				
				
				// For these two user types, tweets are built with a null Count. Other PERSONAL
				// types fetch all counts in one batch keyed by status id.
				if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)
						|| "qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
					
					Count mCount = null;
					for (bravelio.Status mStatus : mSrcList) {
						if (isCancelled()){
							return TaskResult.CANCELLED;
						}
						tweets.add(Tweet.create(mStatus,mCount));
					}
					
				} else {
					
					String Ids = fetchIds(mSrcList);
					if (Ids != null && !"".equals(Ids)) {
						try {
							countsList = getApi().getCounts(Ids);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							return TaskResult.IO_ERROR;
						}
					}
					
					// When getCounts throws, the task has already reported IO_ERROR above.
					if (mSrcList != null && countsList != null) {												
						// If getCounts returns null, no tweets are built and addMessages receives
						// an empty list.
						for (int i = 0; i < mSrcList.size(); i++) {
							if (isCancelled()){
								return TaskResult.CANCELLED;
							}
							// A status id missing from the map gives Tweet.create a null Count.
							Tweet tweet = Tweet.create(mSrcList.get(i), countsList.get(mSrcList.get(i).getId()));
							tweets.add(tweet);
						}
					}
				}
			}else{               				
				
				Count mCount = null;
				for (bravelio.Status mStatus : mSrcList) {
					if (isCancelled()){
						return TaskResult.CANCELLED;
					}
					tweets.add(Tweet.create(mStatus,mCount));
				}
			}

			// A last cancellation check before anything is written through addMessages.
			if (isCancelled()){
				return TaskResult.CANCELLED;
			}
			// 將取回的資料
			mRetrieveCount = addMessages(tweets,false);
			return TaskResult.OK;

		}
	}

	/**
	 * Joins ids with a trailing comma, so ids 5 and 7 become "5,7,". An empty list gives "", which
	 * both callers check for before calling getCounts.
	 */
	private String fetchIds(List<bravelio.Status> mSrcList) {
		StringBuffer sf = new StringBuffer();

		for (bravelio.Status mStatus : mSrcList) {
			sf.append(mStatus.getId()).append(",");
		}
		return sf.toString();
	}

	// 用于显示获取更多的微博数据
	private TaskListener getMoreListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "getMore";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			super.onPostExecute(task, result);

			// Every non-OK result, including FAILED, IO_ERROR, NO_DATA and CANCELLED, hides the
			// footer and shows the no-data toast. The spinner is hidden in all cases.
			if (result == TaskResult.OK) {
				draw();
			} else {
				if(mListFooter!=null)
					mListFooter.setVisibility(View.GONE);
				
				Toast.makeText(WeiboConCursorActivity.this,getString(R.string.no_data) , Toast.LENGTH_SHORT).show();
			}

			loadMoreGIF.setVisibility(View.GONE);

		}
	};

	private GenericTask mGetMoreTask;

	/**
	 *  足尾补数据
	 */
	public void doGetMore() {

		// While a get-more task is running, another tap only completes the pull-to-refresh state.
		// The spinner made visible by that tap stays on until the running task finishes.
		if (mGetMoreTask != null
				&& mGetMoreTask.getStatus() == GetMoreTask.Status.RUNNING) {
			((PullToRefreshListView)mTweetList).onRefreshComplete();
		} else {
			
			mGetMoreTask = new GetMoreTask();
			mGetMoreTask.setListener(getMoreListener);
			mGetMoreTask.execute();
			taskManager.addTask(mGetMoreTask);
		}
	}

	public abstract String fetchMinId();

	public abstract List<bravelio.Status> getMoreMessageFromId(String sinceId)
			throws Exception;

	/**
	 * 用于获取历史条目
	 *
	 */
	private class GetMoreTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			String minId = fetchMinId();
			// A null minimum id ends the task as FAILED, which the listener reports as no data.
			if (minId == null) {
				return TaskResult.FAILED;
			}
			
			List<bravelio.Status>  mSrcList;
			try {
				mSrcList = getMoreMessageFromId(minId);
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
				
			if (mSrcList == null) {
				return TaskResult.FAILED;
			}

			// The two listed types treat an empty result as the end of history. All others treat
			// exactly one item as the end. An empty result for the other types falls through,
			// builds no tweets and still returns OK.
			if (("sohu".equals(ConfigUtil.currentUserType))
					|| ("wangyi".equals(ConfigUtil.currentUserType))) {
				if (mSrcList.size() == 0) {
					return TaskResult.NO_DATA;
				}
			} else {

				if(mSrcList.size() == 1){					
					return TaskResult.NO_DATA ;
				}
			}

			ArrayList<Tweet> tweets = new ArrayList<Tweet>();
			Count mCount = null;
			
			HashMap<String, Count> countsList = null;
			// This branch does not check getUserType. A failed count request is only logged,
			// leaving countsList null, so no tweets are added and the task still returns OK.
			if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)||"qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
				
				for (bravelio.Status mStatus : mSrcList) {
					if (isCancelled()){
						return TaskResult.CANCELLED;
					}
					tweets.add(Tweet.create(mStatus,mCount));
					if (isCancelled()){
						return TaskResult.CANCELLED;
					}
				}
			}
			else
			{
				String Ids = fetchIds(mSrcList);
				if (Ids != null && !"".equals(Ids)) {
					try {
						countsList = getApi().getCounts(Ids);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
				
				if (mSrcList != null && countsList != null) {												
					for (int i = 0; i < mSrcList.size(); i++) {
						if (isCancelled()){
							return TaskResult.CANCELLED;
						}
						Tweet tweet = Tweet.create(mSrcList.get(i), countsList.get(mSrcList.get(i).getId()));
						tweets.add(tweet);
					}
				}
			}

			// Writes the same counter that RetrieveTask uses.
			mRetrieveCount = addMessages(tweets, false);
			return TaskResult.OK;

		}
	}

	/**
	 * Both tasks pass false, and the return value becomes mRetrieveCount.
	 */
	public abstract int addMessages(ArrayList<Tweet> tweets, boolean b);

	public abstract int getDatabaseType();

	public abstract String getOwnerId();

}

/*
 * Lists the current service's hot topics in a pull-to-refresh list. Loading runs in a TopicTask:
 * the background step asks the backend control for hot trends and keeps the first group's array in
 * mTrends, and the listener then installs a fresh HottopicAdapter on that array or shows a no-data
 * toast. At most one task runs at a time, whether started at creation or by a pull, and a running
 * one is cancelled on destroy.
 */
package cn.elvalia.weiboc.activity.square;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.adapter.HottopicAdapter;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.List;

import bravelio.Trend;
import bravelio.Trends;

/**
 * Hot topics of the current service, from the backend's hot trends. A tap searches the topic's
 * statuses in SearchResultActivity.
 */
public class HotTopicActivity extends WithHeaderActivity {

	private ListView mTopicList;
	private TextView mProgressText;
	/**
	 * Written by the background step and read in onPostExecute, which runs after it, so the
	 * listener sees the finished array.
	 */
	private Trend[] mTrends;
	private GenericTask mTopicTask;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.main);
			initHeader(HEADER_STYLE_BACK);
			setHeaderTitle(R.string.channel_hottopic);
			mProgressText = (TextView) findViewById(R.id.progress_text);
			mTopicList = (ListView) findViewById(R.id.tweet_list);
			((PullToRefreshListView) mTopicList).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				public void onRefresh() {
					doTopics();
				}
			});
			mTopicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is the pull-to-refresh header, whose item is null.
					Object item = parent.getItemAtPosition(position);
					if (item instanceof Trend) {
						Intent intent = new Intent(HotTopicActivity.this, SearchResultActivity.class);
						intent.putExtra("query", ((Trend) item).getQuery());
						startActivity(intent);
					}
				}
			});
			doTopics();
			return true;
		}
		return false;
	}

	private void doTopics() {
		// A request while one task runs is dropped, so a pull during the first load does not start
		// a parallel fetch.
		if (mTopicTask == null || mTopicTask.getStatus() != AsyncTask.Status.RUNNING) {
			mTopicTask = new TopicTask();
			mTopicTask.setListener(mTopicTaskListener);
			mTopicTask.execute();
		}
	}

	@Override
	protected void onDestroy() {
		if (mTopicTask != null && mTopicTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTopicTask.cancel(true);
		}
		super.onDestroy();
	}

	private class TopicTask extends GenericTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			List<Trends> list = ElvaliaMBlogControl.getInstance(getApplicationContext())
					.getPublicHottop(ConfigUtil.currentUserType, "1");
			// A null or empty reply, or a first group without trends, counts as failure and leaves
			// mTrends as it was.
			if (list == null || list.isEmpty() || list.get(0).getTrends() == null) {
				return TaskResult.FAILED;
			}
			mTrends = list.get(0).getTrends();
			return TaskResult.OK;
		}
	}

	private TaskListener mTopicTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			((PullToRefreshListView) mTopicList).prepareForRefresh();
			mProgressText.setText(R.string.page_status_refreshing);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				// A new adapter each time replaces the previous list instead of merging with it.
				mTopicList.setAdapter(new HottopicAdapter(mTrends, HotTopicActivity.this));
			} else {
				Toast.makeText(HotTopicActivity.this, R.string.no_data_message, Toast.LENGTH_SHORT).show();
			}
			((PullToRefreshListView) mTopicList).onRefreshComplete();
			mProgressText.setText("");
		}

		@Override
		public String getName() {
			return "HotTopicTask";
		}
	};
}

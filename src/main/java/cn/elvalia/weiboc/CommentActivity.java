package cn.elvalia.weiboc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.adapter.CommentArrayAdapter;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.data.db.CommentTable;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.CommentListActivity;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * Comments on the account's statuses, kept in the comment table and fetched from the newest one
 * on.
 */
public class CommentActivity extends CommentListActivity {
	private static final String TAG = "CommentActivity";

	private static final String REFRESH_ACTION = "action.elvalia.refresh.cm";

	private ListView mCommentList;

	private CommentArrayAdapter mAdapter;

	private ArrayList<Comment> mComments = new ArrayList<Comment>();

	private GenericTask mRetrieveTask;

	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doRetrieve();
		}
	};

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_NONE);
			registerReceiver(mRefreshReceiver, new IntentFilter(REFRESH_ACTION));
			draw();
			doRetrieve();
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshReceiver);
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
		mCommentList = (ListView) findViewById(R.id.tweet_list);
		((PullToRefreshListView) mCommentList)
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						doRetrieve();
					}
				});
		mAdapter = new CommentArrayAdapter(this);
		mCommentList.setAdapter(mAdapter);
	}

	/**
	 * Shows the stored comments, newest first.
	 */
	private void draw() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		Cursor cursor = getDb().fetchAllComments();
		while (cursor.moveToNext()) {
			comments.add(CommentTable.parseCursor(cursor));
		}
		cursor.close();
		mComments = comments;
		mAdapter.refresh(mComments);
	}

	@Override
	public void doRetrieve() {
		if (mRetrieveTask == null || mRetrieveTask.getStatus() != AsyncTask.Status.RUNNING) {
			mRetrieveTask = new RetrieveTask();
			mRetrieveTask.setListener(mRetrieveTaskListener);
			mRetrieveTask.execute();
		}
	}

	private class RetrieveTask extends GenericTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			((PullToRefreshListView) mCommentList).prepareForRefresh();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			Paging paging = new Paging();
			String sinceId = getDb().fetchMaxCommentId();
			if (sinceId != null) {
				paging.setSinceId(sinceId);
			}
			List<bravelio.Comment> result;
			try {
				result = getApi().getCommentsToMe(paging);
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.IO_ERROR;
			}
			ArrayList<Comment> comments = new ArrayList<Comment>();
			if (result != null) {
				for (bravelio.Comment comment : result) {
					comments.add(Comment.create(comment));
				}
			}
			getDb().addComments(comments, false);
			return TaskResult.OK;
		}
	}

	private TaskListener mRetrieveTaskListener = new TaskAdapter() {

		@Override
		public String getName() {
			return "CommentRetrieveTask";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			mProgressText.setText(getString(R.string.page_status_refreshing));
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				draw();
			}
			((PullToRefreshListView) mCommentList).onRefreshComplete();
			mProgressText.setText("");
		}
	};

	/**
	 * The comments here belong to different statuses, so a reply names the comment's own status
	 * where the base would use the single "BlogId" extra, which this screen has not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == CONTEXT_REPLY_ID) {
			Comment comment = getContextItemComment(((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).position);
			if (comment != null) {
				Intent reply;
				if ("qq".equalsIgnoreCase(ConfigUtil.currentUserType)) {
					reply = EditActivity.createNewReplyIntent(comment.commentuid, comment.mblogid,
							comment.mblogid);
				} else if ("wangyi".equalsIgnoreCase(ConfigUtil.currentUserType)
						|| "sina".equalsIgnoreCase(ConfigUtil.currentUserType)) {
					reply = EditActivity.createNewReplyIntent(comment.commentnick, comment.commentid,
							comment.mblogid);
				} else {
					reply = EditActivity.createNewReplyIntent(comment.commentnick, comment.mblogid,
							comment.mblogid);
				}
				startActivity(reply);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Comment getContextItemComment(int position) {
		// Position 0 is the pull-to-refresh header; the adapter maps the rest one down.
		if (position >= 1 && position <= mComments.size()) {
			return (Comment) mAdapter.getItem(position);
		}
		return null;
	}

	@Override
	protected ListView getCommentList() {
		return mCommentList;
	}

	@Override
	protected TweetAdapter getTweetAdapter() {
		return mAdapter;
	}

	@Override
	protected boolean useBasicMenu() {
		return true;
	}

	@Override
	protected String getActivityTitle() {
		return null;
	}
}

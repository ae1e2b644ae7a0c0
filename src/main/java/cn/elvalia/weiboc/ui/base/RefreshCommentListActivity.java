/*
 * Drives a comment screen from one background retrieve at a time. A pull or tap on the list
 * header, or any caller of doRetrieve, starts RetrieveTask; it calls the subclass's
 * retrieveComments off the UI thread and keeps the result on the task. The shared RetrieveListener
 * then resets the header and progress text and, on OK, hands the result to onRetrieved, which
 * replaces mComments and refreshes the adapter. setupCommentList must run before the first
 * retrieve, because the task's onPreExecute casts mCommentList.
 */
package cn.elvalia.weiboc.ui.base;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.adapter.CommentArrayAdapter;
import cn.elvalia.weiboc.adapter.TweetAdapter;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import bravelio.WeiboException;

/**
 * Comments in a pull-to-refresh list (R.id.tweet_list) with the basic comment menu; a retrieve
 * fetches them in the background and shows them when it succeeds.
 */
public abstract class RefreshCommentListActivity extends CommentListActivity {

	protected ListView mCommentList;

	protected CommentArrayAdapter mAdapter;

	/**
	 * Replaced as a whole by showComments, never edited in place; getContextItemComment checks
	 * positions against its size.
	 */
	protected ArrayList<Comment> mComments = new ArrayList<Comment>();

	/**
	 * The latest task, kept so doRetrieve can refuse to start a second one and onDestroy can
	 * cancel a running one.
	 */
	private GenericTask mRetrieveTask;

	/** Runs in the background: the comments a retrieve fetched. */
	protected abstract ArrayList<Comment> retrieveComments() throws WeiboException;


	protected abstract String getRetrieveTaskName();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled task skips onPostExecute, so no listener callback touches the destroyed
		// screen's views.
		if (mRetrieveTask != null && mRetrieveTask.getStatus() == AsyncTask.Status.RUNNING) {
			mRetrieveTask.cancel(true);
		}
	}

	protected void setupCommentList() {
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

	protected void showComments(ArrayList<Comment> comments) {
		mComments = comments;
		mAdapter.refresh(mComments);
	}

	/** Shows what a successful retrieve fetched. */
	protected void onRetrieved(ArrayList<Comment> comments) {
		showComments(comments);
	}

	protected static ArrayList<Comment> toComments(List<bravelio.Comment> result) {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		// A null list gives an empty result, never null.
		if (result != null) {
			for (bravelio.Comment comment : result) {
				comments.add(Comment.create(comment));
			}
		}
		return comments;
	}

	@Override
	public void doRetrieve() {
		// A retrieve already running makes this call do nothing; a finished or cancelled task is
		// replaced, because an AsyncTask can be executed only once.
		if (mRetrieveTask == null || mRetrieveTask.getStatus() != AsyncTask.Status.RUNNING) {
			mRetrieveTask = new RetrieveTask();
			mRetrieveTask.setListener(mRetrieveTaskListener);
			mRetrieveTask.execute();
		}
	}

	private class RetrieveTask extends GenericTask {
		ArrayList<Comment> mResult;

		@Override
		protected void onPreExecute() {
			// super runs first, so the listener shows the progress text, and then the header
			// switches to refreshing; when the retrieve began with a pull it is already in that
			// state.
			super.onPreExecute();
			((PullToRefreshListView) mCommentList).prepareForRefresh();
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				mResult = retrieveComments();
			} catch (WeiboException e) {
				Log.e(RefreshCommentListActivity.this.getClass().getSimpleName(), e.getMessage(), e);
				// Any service error ends as IO_ERROR: the listener resets the header but leaves
				// the old comments on screen.
				return TaskResult.IO_ERROR;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * getRetrieveTaskName is called once, when the activity object is built, not once per
	 * retrieve.
	 */
	private TaskListener mRetrieveTaskListener = new RetrieveListener(this, getRetrieveTaskName()) {
		@Override
		protected void onRetrieved(GenericTask task) {
			RefreshCommentListActivity.this.onRetrieved(((RetrieveTask) task).mResult);
		}
	};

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
}

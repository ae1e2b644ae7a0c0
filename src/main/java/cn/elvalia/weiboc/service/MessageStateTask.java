/*
 * _doInBackground reads the counts and keeps them in fields. onPostExecute of
 * mRetrieveTaskListener later reads those same fields to build the message. The listener therefore
 * shows something only when it is attached to this task and the run succeeded.
 */
package cn.elvalia.weiboc.service;

import android.content.Context;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;

/**
 * One-shot check, run when the home screen opens, of the unread tweets, mentions and comments
 * stored for the current account. mRetrieveTaskListener shows what it found in a Toast.
 */
public class MessageStateTask extends GenericTask {

	private Context mContext;
	private int mTweets;
	private int mMentions;
	private int mComments;

	public TaskListener mRetrieveTaskListener = new TaskAdapter() {
		@Override
		public String getName() {
			return "MessageStateTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// A failed run shows nothing.
			if (result != TaskResult.OK) {
				return;
			}
			StringBuilder text = new StringBuilder();
			if (mTweets > 0) {
				text.append(mContext.getString(R.string.service_x_new_tweets, mTweets)).append('\n');
			}
			if (mMentions > 0) {
				text.append(mContext.getString(R.string.service_x_new_mentions, mMentions)).append('\n');
			}
			if (mComments > 0) {
				// The comments line has no trailing newline, and trim drops the newline left by an
				// earlier line; 3 tweets and nothing else give just the tweet line.
				text.append(mContext.getString(R.string.service_x_new_comments, mComments));
			}
			// No Toast when all three counts are zero.
			if (text.length() > 0) {
				Toast.makeText(mContext, text.toString().trim(), Toast.LENGTH_LONG).show();
			}
		}
	};

	public MessageStateTask(Context context) {
		mContext = context;
	}

	@Override
	protected TaskResult _doInBackground(TaskParams... params) {
		String owner = WeiboConApplication.getMyselfId();
		// Without an owner id nothing is counted, and the task reports FAILED.
		if (owner == null) {
			return TaskResult.FAILED;
		}
		mTweets = WeiboConApplication.mDb.fetchUnreadCount(owner, StatusTable.TYPE_HOME);
		mMentions = WeiboConApplication.mDb.fetchUnreadCount(owner, StatusTable.TYPE_MENTION);
		mComments = WeiboConApplication.mDb.fetchUnreadCommentCount();
		return TaskResult.OK;
	}
}

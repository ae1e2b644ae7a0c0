/*
 * Keeps the shared UI handling of a retrieve in one listener, so each screen only supplies
 * onRetrieved. Views are looked up by id on every callback, so the screen's layout must contain
 * both R.id.progress_text and R.id.tweet_list.
 */
package cn.elvalia.weiboc.ui.base;

import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.module.PullToRefreshListView;

/**
 * Listens to the retrieve of a screen's pull-to-refresh list (R.id.tweet_list): "refreshing" in
 * R.id.progress_text while it runs, sign-out on an auth error, onRetrieved on success.
 */
public abstract class RetrieveListener extends TaskAdapter {

	private final BaseActivity mScreen;

	private final String mName;

	public RetrieveListener(BaseActivity screen, String name) {
		mScreen = screen;
		mName = name;
	}

	/** Shows what a successful retrieve fetched. */
	protected abstract void onRetrieved(GenericTask task);

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void onPreExecute(GenericTask task) {
		((TextView) mScreen.findViewById(R.id.progress_text)).setText(R.string.page_status_refreshing);
	}

	@Override
	public void onPostExecute(GenericTask task, TaskResult result) {
		// Results other than OK and AUTH_ERROR, such as IO_ERROR, show nothing new; in every case
		// the header is then reset and the progress text cleared.
		if (result == TaskResult.AUTH_ERROR) {
			mScreen.logout();
		} else if (result == TaskResult.OK) {
			onRetrieved(task);
		}
		((PullToRefreshListView) mScreen.findViewById(R.id.tweet_list)).onRefreshComplete();
		((TextView) mScreen.findViewById(R.id.progress_text)).setText("");
	}
}

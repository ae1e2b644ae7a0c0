/*
 * Home timeline tab: the account timeline base does the fetching and caching, and this class
 * supplies the friends-timeline call, cache type 1, the page type and the refresh action. After a
 * retrieve the base notifies mHandler, which toasts how many new statuses arrived.
 */
package cn.elvalia.weiboc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.elvalia.weiboc.ui.base.AccountTimelineActivity;

import java.text.MessageFormat;
import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * Home timeline: the account's statuses and those it follows, cached as status type 1.
 */
public class WeiboConActivity extends AccountTimelineActivity {

	private static final String REFRESH_ACTION = "action.elvalia.refresh";

	private static final int TYPE_HOME = 1;

	public static Intent createIntent(Context context) {
		return new Intent(context, WeiboConActivity.class);
	}

	/**
	 * The base sends message 1 after each successful retrieve while this tab is the refresh
	 * target; it tells how many new statuses arrived.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// mRetrieveCount comes from the base's last retrieve; for example 5 fills the
			// new_number pattern with "5", while 0 shows the no_new text instead.
			String text = mRetrieveCount > 0 ? MessageFormat.format(
					getString(R.string.new_number), String.valueOf(mRetrieveCount))
					: getString(R.string.no_new);
			Toast.makeText(WeiboConActivity.this, text, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected String getRefreshAction() {
		return REFRESH_ACTION;
	}

	@Override
	protected Handler getHandler() {
		return mHandler;
	}

	@Override
	protected int getPageType() {
		return 1;
	}

	@Override
	public int getDatabaseType() {
		return TYPE_HOME;
	}

	@Override
	protected List<bravelio.Status> getStatuses(Paging paging) throws WeiboException {
		return getApi().getFriendsTimeline(paging);
	}
}

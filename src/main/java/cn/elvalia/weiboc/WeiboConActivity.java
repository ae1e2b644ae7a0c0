package cn.elvalia.weiboc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.ui.base.WeiboConCursorActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * Home timeline: the account's statuses and those it follows, cached as status type 1.
 */
public class WeiboConActivity extends WeiboConCursorActivity {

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
			String text = mRetrieveCount > 0 ? MessageFormat.format(
					getString(R.string.new_number), String.valueOf(mRetrieveCount))
					: getString(R.string.no_new);
			Toast.makeText(WeiboConActivity.this, text, Toast.LENGTH_SHORT).show();
		}
	};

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
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshReceiver);
	}

	@Override
	protected Handler getHandler() {
		return mHandler;
	}

	@Override
	protected int getUserType() {
		return 1;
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
	public String getUserId_2() {
		return WeiboConApplication.getMyselfId();
	}

	@Override
	public String fetchMaxId() {
		return getDb().fetchMaxTweetId(getUserId_2(), TYPE_HOME);
	}

	@Override
	public String fetchMinId() {
		return getDb().fetchMinTweetId(getUserId_2(), TYPE_HOME);
	}

	@Override
	protected Cursor fetchMessages() {
		return getDb().fetchAllTweets(getUserId_2(), TYPE_HOME);
	}

	@Override
	protected void markAllRead() {
		getDb().markAllTweetsRead(getUserId_2(), TYPE_HOME);
	}

	@Override
	public int addMessages(ArrayList<Tweet> tweets, boolean isUnread) {
		return getDb().putTweets(tweets, getUserId_2(), TYPE_HOME, isUnread);
	}

	@Override
	public List<bravelio.Status> getMessageSinceId(String maxId) throws WeiboException {
		Paging paging = new Paging();
		if (maxId != null) {
			paging.setSinceId(maxId);
		}
		return getApi().getFriendsTimeline(paging);
	}

	@Override
	public List<bravelio.Status> getMoreMessageFromId(String minId) throws WeiboException {
		Paging paging = new Paging();
		paging.setMaxId(minId);
		return getApi().getFriendsTimeline(paging);
	}
}

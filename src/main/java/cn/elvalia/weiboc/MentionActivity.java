package cn.elvalia.weiboc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.ui.base.WeiboConCursorActivity;

import java.util.ArrayList;
import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * Statuses that mention the account, cached as status type 2.
 */
public class MentionActivity extends WeiboConCursorActivity {

	private static final String REFRESH_ACTION = "action.elvalia.refresh.mt";

	private static final int TYPE_MENTION = 2;

	public static Intent createIntent(Context context) {
		return new Intent(context, MentionActivity.class);
	}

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
		return null;
	}

	@Override
	protected int getUserType() {
		return 1;
	}

	@Override
	protected int getPageType() {
		return TYPE_MENTION;
	}

	@Override
	public int getDatabaseType() {
		return TYPE_MENTION;
	}

	@Override
	public String getUserId_2() {
		return WeiboConApplication.getMyselfId();
	}

	@Override
	public String fetchMaxId() {
		return getDb().fetchMaxTweetId(getUserId_2(), TYPE_MENTION);
	}

	@Override
	public String fetchMinId() {
		return getDb().fetchMinTweetId(getUserId_2(), TYPE_MENTION);
	}

	@Override
	protected Cursor fetchMessages() {
		return getDb().fetchAllTweets(getUserId_2(), TYPE_MENTION);
	}

	@Override
	protected void markAllRead() {
		getDb().markAllTweetsRead(getUserId_2(), TYPE_MENTION);
	}

	@Override
	public int addMessages(ArrayList<Tweet> tweets, boolean isUnread) {
		return getDb().putTweets(tweets, getUserId_2(), TYPE_MENTION, isUnread);
	}

	@Override
	public List<bravelio.Status> getMessageSinceId(String maxId) throws WeiboException {
		Paging paging = new Paging();
		if (maxId != null) {
			paging.setSinceId(maxId);
		}
		return getApi().getMentions(paging);
	}

	@Override
	public List<bravelio.Status> getMoreMessageFromId(String minId) throws WeiboException {
		Paging paging = new Paging();
		paging.setMaxId(minId);
		return getApi().getMentions(paging);
	}
}

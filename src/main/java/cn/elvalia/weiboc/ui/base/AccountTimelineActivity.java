/*
 * Binds a timeline screen to the signed-in account: every cache read and write is keyed by that
 * account's id and by getDatabaseType, so several timelines share one table without mixing.
 * Subclasses name the refresh broadcast and fetch one page of statuses. The two paging methods
 * turn the cached newest and oldest ids into requests for newer or older pages.
 */
package cn.elvalia.weiboc.ui.base;

import android.database.Cursor;
import android.os.Bundle;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.db.UserTokenTable;

import java.util.ArrayList;
import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * A status list of the signed-in account, cached under its status type (getDatabaseType) and
 * reloaded when its refresh broadcast arrives.
 */
public abstract class AccountTimelineActivity extends WeiboConCursorActivity {

	/** The broadcast that reloads this list. */
	protected abstract String getRefreshAction();

	/** One page of the list from the service. */
	protected abstract List<bravelio.Status> getStatuses(Paging paging) throws WeiboException;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// The receiver is registered only once setup in the superclass has succeeded; when it
		// returns false nothing here runs.
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_NONE);
			registerRefreshReceiver(getRefreshAction());
			return true;
		}
		return false;
	}

	@Override
	protected int getUserType() {
		return UserTokenTable.PERSONAL;
	}

	@Override
	public String getOwnerId() {
		return WeiboConApplication.getMyselfId();
	}

	@Override
	public String fetchMaxId() {
		return getDb().fetchMaxTweetId(getOwnerId(), getDatabaseType());
	}

	@Override
	public String fetchMinId() {
		return getDb().fetchMinTweetId(getOwnerId(), getDatabaseType());
	}

	@Override
	protected Cursor fetchMessages() {
		return getDb().fetchAllTweets(getOwnerId(), getDatabaseType());
	}

	@Override
	protected void markAllRead() {
		getDb().markAllTweetsRead(getOwnerId(), getDatabaseType());
	}

	@Override
	public int addMessages(ArrayList<Tweet> tweets, boolean isUnread) {
		return getDb().putTweets(tweets, getOwnerId(), getDatabaseType(), isUnread);
	}

	@Override
	public List<bravelio.Status> getMessageSinceId(String maxId) throws WeiboException {
		Paging paging = new Paging();
		// With no cached newest id, as on a first load, the request carries no since id and
		// getStatuses gets the default page.
		if (maxId != null) {
			paging.setSinceId(maxId);
		}
		return getStatuses(paging);
	}

	@Override
	public List<bravelio.Status> getMoreMessageFromId(String minId) throws WeiboException {
		Paging paging = new Paging();
		// Older pages are requested from the cached oldest id downward, which fetchMinId supplies.
		paging.setMaxId(minId);
		return getStatuses(paging);
	}
}

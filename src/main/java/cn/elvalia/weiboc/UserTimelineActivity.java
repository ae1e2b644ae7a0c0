/*
 * Shows a chosen user's statuses through the cursor-backed timeline base, which drives retrieval
 * and calls back here for the cache type, the id bounds and the API calls. Every cache callback
 * works on status type 3 under the signed-in account's id, while the network calls use the viewed
 * user's id from the intent. Opening the screen first wipes type 3 from the cache, then lets the
 * base build the screen and start the first retrieve, so userId must already be set by then.
 */
package cn.elvalia.weiboc;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.ui.base.WeiboConCursorActivity;

import java.util.ArrayList;
import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * One user's statuses, cached as status type 3. The cache holds only the user last opened.
 */
public class UserTimelineActivity extends WeiboConCursorActivity {

	/**
	 * Implicit action used by createIntent, so the screen is reached through an intent filter for
	 * this action rather than by class name.
	 */
	private static final String LAUNCH_ACTION = "elvalia.action.weibo.USERTIMELINE";

	private static final String EXTRA_USER_ID = "userId";

	private static final String EXTRA_SHOW_NAME = "showName";

	private static final int TYPE_USER = 3;

	private String userId;

	public static Intent createIntent(String userId, String showName) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_SHOW_NAME, showName);
		return intent;
	}

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Set before super._onCreate, which already starts the first retrieve.
		userId = getIntent().getStringExtra(EXTRA_USER_ID);
		// Emptying type 3 before the base loads means the list never starts with the previously
		// viewed user's statuses.
		getDb().dropAllTweets(TYPE_USER);
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_BACK);
			setHeaderTitle(getIntent().getStringExtra(EXTRA_SHOW_NAME));
			return true;
		}
		return false;
	}

	@Override
	protected Handler getHandler() {
		return null;
	}

	@Override
	protected int getUserType() {
		return UserTokenTable.PERSONAL;
	}

	@Override
	protected int getPageType() {
		return 6;
	}

	@Override
	public int getDatabaseType() {
		return TYPE_USER;
	}

	@Override
	public String getOwnerId() {
		// Rows are keyed by the signed-in account, not by the viewed user, so every user's
		// statuses share one key; the drop in _onCreate keeps them apart.
		return WeiboConApplication.getMyselfId();
	}

	@Override
	public String fetchMaxId() {
		return getDb().fetchMaxTweetId(getOwnerId(), TYPE_USER);
	}

	@Override
	public String fetchMinId() {
		return getDb().fetchMinTweetId(getOwnerId(), TYPE_USER);
	}

	@Override
	protected Cursor fetchMessages() {
		return getDb().fetchAllTweets(getOwnerId(), TYPE_USER);
	}

	@Override
	protected void markAllRead() {
		getDb().markAllTweetsRead(getOwnerId(), TYPE_USER);
	}

	@Override
	public int addMessages(ArrayList<Tweet> tweets, boolean isUnread) {
		return getDb().putTweets(tweets, getOwnerId(), TYPE_USER, isUnread);
	}

	@Override
	public List<bravelio.Status> getMessageSinceId(String maxId) throws WeiboException {
		Paging paging = new Paging();
		// A null maxId, as from an empty cache, sends no since id, so the newest page comes back.
		if (maxId != null) {
			paging.setSinceId(maxId);
		}
		return getApi().getUserTimeline(userId, paging);
	}

	@Override
	public List<bravelio.Status> getMoreMessageFromId(String minId) throws WeiboException {
		Paging paging = new Paging();
		// Asks for statuses up to minId, the oldest cached id, to extend the list downward.
		paging.setMaxId(minId);
		return getApi().getUserTimeline(userId, paging);
	}
}

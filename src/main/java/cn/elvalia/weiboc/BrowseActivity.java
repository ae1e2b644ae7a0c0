/*
 * Lists the statuses of one channel tile. The tile type read from the intent picks the call that
 * getMessageSinceId makes. Whatever the channel, the answer is stored, read back and marked read
 * under the signed-in account as status type 5, so every tile uses that one store. Only page "1"
 * is ever requested. Loading older statuses never happens, because fetchMinId and
 * getMoreMessageFromId both return null.
 */
package cn.elvalia.weiboc;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.ui.base.WeiboConCursorActivity;
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * A channel tile of the grid: 5 public timeline, 6 hot reposts, 9 news, 12 a collected topic, 13
 * a collected star, 20 a special friend. The tile's id is the current user id while it is open,
 * so its statuses are kept apart as status type 5 under that owner.
 */
public class BrowseActivity extends WeiboConCursorActivity {

	/**
	 * The tile type of the open screen; the status lists read it for their context menu. It goes
	 * back to 0 when the screen is destroyed.
	 */
	public static int type;

	/**
	 * Every channel is stored, fetched and counted under this status type, and it also serves as
	 * the page and database type.
	 */
	private static final int TYPE_BROWSE = 5;

	/**
	 * Each channel call asks for this page only.
	 */
	private static final String PAGE = "1";

	/**
	 * Comes from the "userId" extra: the topic or star id for tiles 12 and 13, or the user whose
	 * timeline tile 20 shows.
	 */
	private String userId;

	/**
	 * Comes from the "username" extra and is used only as the header title.
	 */
	private String userName;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Read before super._onCreate, which already starts the first retrieve.
		type = getIntent().getIntExtra("usertype", TYPE_BROWSE);
		userId = getIntent().getStringExtra("userId");
		userName = getIntent().getStringExtra("username");
		if (super._onCreate(savedInstanceState)) {
			initHeader(HEADER_STYLE_ONLYBACK);
			setHeaderTitle(userName);
			// The header's save button is reused as a refresh button that calls doRetrieve.
			mHeaderSend = (Button) findViewById(R.id.HeaderSave);
			mHeaderSend.setBackgroundResource(R.drawable.hottopic_refresh_selector);
			mHeaderSend.setText(R.string.icon_label_refresh);
			mHeaderSend.setVisibility(View.VISIBLE);
			mHeaderSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doRetrieve();
				}
			});
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		type = 0;
	}

	@Override
	public List<bravelio.Status> getMessageSinceId(String maxId) throws WeiboException {
		ElvaliaMBlogControl control = ElvaliaMBlogControl.getInstance(this);
		String blog = ConfigUtil.currentUserType;
		// Types not matched by a UserTokenTable case fall to the public timeline, and this
		// includes the default type 5. For example, type 13 with userId "x" calls
		// getPublicStars(blog, "1", "x").
		switch (type) {
		case UserTokenTable.FORWORD:
			return control.getPublicForword(blog, PAGE);
		case UserTokenTable.NEWS:
			return control.getPublicNews(blog, PAGE);
		case UserTokenTable.HOTTOP_DETAIL:
			return control.getPublicTrendStatus(blog, PAGE, userId);
		case UserTokenTable.STARS_DETAIL:
			return control.getPublicStars(blog, PAGE, userId);
		case UserTokenTable.SPECIALFRIENDS:
			Paging paging = new Paging();
			// Only the special-friend timeline uses maxId: with a stored newest id it asks only
			// for statuses after it. The channel calls ignore maxId.
			if (maxId != null) {
				paging.setSinceId(maxId);
			}
			return getApi().getUserTimeline(userId, paging);
		default:
			return control.getPublicBrowser(blog, PAGE);
		}
	}

	@Override
	public List<bravelio.Status> getMoreMessageFromId(String minId) throws WeiboException {
		return null;
	}

	@Override
	public String fetchMinId() {
		// The channel answers give one page only, so there is nothing older to load.
		return null;
	}

	@Override
	public String fetchMaxId() {
		return getDb().fetchMaxTweetId(getOwnerId(), TYPE_BROWSE);
	}

	@Override
	protected Cursor fetchMessages() {
		return getDb().fetchAllTweets(getOwnerId(), TYPE_BROWSE);
	}

	@Override
	protected void markAllRead() {
		getDb().markAllTweetsRead(getOwnerId(), TYPE_BROWSE);
	}

	@Override
	public int addMessages(ArrayList<Tweet> tweets, boolean isUnread) {
		return getDb().putTweets(tweets, getOwnerId(), TYPE_BROWSE, isUnread);
	}

	@Override
	public int getDatabaseType() {
		return TYPE_BROWSE;
	}

	@Override
	public String getOwnerId() {
		// The owner is the signed-in account, not the tile's userId, so all tiles share one
		// owner's rows.
		return WeiboConApplication.getMyselfId();
	}

	@Override
	protected int getUserType() {
		return type;
	}

	@Override
	protected int getPageType() {
		return TYPE_BROWSE;
	}

	@Override
	protected Handler getHandler() {
		return null;
	}
}

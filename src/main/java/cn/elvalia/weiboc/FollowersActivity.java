/*
 * Lists a user's followers with FollowingActivity's paging, task and footer, changing only the API
 * call, the adapter's list flag and the title.
 */
package cn.elvalia.weiboc;

import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * The users who follow a user; the list works as FollowingActivity's.
 */
public class FollowersActivity extends FollowingActivity {

	@Override
	protected List<bravelio.User> fetchUsers(String userId, Paging paging) throws WeiboException {
		return getApi().getFollowersStatuses(userId, paging);
	}

	@Override
	protected boolean isFollowingList() {
		return false;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.pages_followers);
	}
}

/*
 * runJob starts loading only when there is an owner id and an API object. obtain then fetches
 * following pages in a loop and stores each page under the owner and the channel. An API error is
 * logged and ends the loading.
 */
package cn.elvalia.weiboc.service;

import android.util.Log;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.data.FriendsCursor;
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.List;

import bravelio.WeiboException;

/**
 * Loads the current account's followings into the user info database (the @ list and special
 * friends read them from there), then stops. Paging is as in the composer's @ list: sohu and qq
 * count pages 1, 2, ...; the others follow FriendsCursor.
 */
public class ObtainFollowingService extends OneShotService {

	private static final String TAG = "ObtainFollowingService";

	@Override
	protected void runJob() {
		String userId = WeiboConApplication.getMyselfId();
		if (userId != null && WeiboConApplication.mApi != null) {
			try {
				obtain(userId);
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	private void obtain(String userId) throws WeiboException {
		String channel = ConfigUtil.currentUserType;
		int currentPage = 0;
		int page;
		List<bravelio.User> users;
		// Pages are fetched until the page number is -1 or 0 or a page comes back empty.
		do {
			// For these channels the page number counts 1, 2, 3 and so on until a page comes back
			// empty or null.
			if ("sohu".equals(channel) || "qq".equals(channel)) {
				page = ++currentPage;
			} else {
				try {
					// For other channels the page is the stored next cursor. Missing or
					// non-numeric text becomes -1, which is still requested once and then ends the
					// loop.
					page = Integer.parseInt(FriendsCursor.getInstance().getNext_cursor());
				} catch (NumberFormatException e) {
					page = -1;
				}
			}
			users = WeiboConApplication.mApi.getFriendsStatusesMySelf(userId, page, userId);
			// Every fetched result is passed on, including an empty last one.
			WeiboConApplication.uDb.putUsers(users, userId, channel);
		} while (page != -1 && page != 0 && users != null && users.size() != 0);
	}
}

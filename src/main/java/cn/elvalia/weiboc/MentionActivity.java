/*
 * Plugs the mentions call, its own refresh action and type 2 (as both page and database type) into
 * AccountTimelineActivity, which does the paging, storing and listing.
 */
package cn.elvalia.weiboc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.elvalia.weiboc.ui.base.AccountTimelineActivity;

import java.util.List;

import bravelio.Paging;
import bravelio.WeiboException;

/**
 * Statuses that mention the account, cached as status type 2.
 */
public class MentionActivity extends AccountTimelineActivity {

	private static final String REFRESH_ACTION = "action.elvalia.refresh.mt";

	private static final int TYPE_MENTION = 2;

	public static Intent createIntent(Context context) {
		return new Intent(context, MentionActivity.class);
	}

	@Override
	protected String getRefreshAction() {
		return REFRESH_ACTION;
	}

	@Override
	protected Handler getHandler() {
		return null;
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
	protected List<bravelio.Status> getStatuses(Paging paging) throws WeiboException {
		// The paging comes from the base and is passed through unchanged.
		return getApi().getMentions(paging);
	}
}

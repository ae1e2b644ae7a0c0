/*
 * Base for lists of signed-in accounts: it answers count, item and id from the token list, and
 * subclasses only build the row views. channelIcon maps a channel name to its small icon for both
 * subclasses.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.data.UserToken;

import java.util.List;

/**
 * One row per signed-in account; row i is account i.
 */
public abstract class AccountListAdapter extends BaseAdapter {

	protected Context mContext;
	protected List<UserToken> mTokens;

	public AccountListAdapter(Context context, List<UserToken> tokens) {
		mContext = context;
		mTokens = tokens;
	}

	public int getCount() {
		return mTokens.size();
	}

	public Object getItem(int position) {
		return mTokens.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so it does not follow an account if the list changes.
		return position;
	}

	/**
	 * The small icon of a channel, or 0 for an unknown one.
	 */
	static int channelIcon(String channel) {
		if ("sina".equals(channel)) {
			return R.drawable.icon_sina_small;
		} else if ("qq".equals(channel)) {
			return R.drawable.icon_qq_small;
		} else if ("sohu".equals(channel)) {
			return R.drawable.icon_sohu_small;
		} else if ("wangyi".equals(channel)) {
			return R.drawable.icon_wangyi_small;
		}
		// 0 is not a resource id; callers take it to mean no icon.
		return 0;
	}
}

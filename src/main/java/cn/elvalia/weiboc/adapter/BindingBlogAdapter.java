/*
 * Builds each account row as a plain TextView made in code rather than from a layout, with the
 * channel icon drawn to the left of the name.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.elvalia.weiboc.data.UserToken;

import java.util.List;

/**
 * The accounts already bound on the sign-in screen's service: one row per account, the channel's
 * icon and the account name.
 */
public class BindingBlogAdapter extends AccountListAdapter {

	public BindingBlogAdapter(Context context, List<UserToken> tokens) {
		super(context, tokens);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(mContext);
			// 8dp in pixels: a density of 2.0 gives 16 px of padding on every side and between
			// icon and text.
			int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);
			row.setCompoundDrawablePadding(pad);
			row.setTextSize(18);
		}
		UserToken token = mTokens.get(position);
		row.setText(token.getUserName());
		// A 0 icon from channelIcon leaves the left drawable empty, which also clears the icon of
		// a recycled row.
		row.setCompoundDrawablesWithIntrinsicBounds(channelIcon(token.getChannel()), 0, 0, 0);
		return row;
	}
}

/*
 * Fills each account row from the special_friends_channel layout with the channel icon and the
 * account name; count and items come from AccountListAdapter.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.data.UserToken;

import java.util.List;

/**
 * The services to pick special friends from: one row per signed-in account, the channel's icon
 * and the account name. Row i is list item i.
 */
public class SpecialFriendsApapter extends AccountListAdapter {

	public SpecialFriendsApapter(Context context, List<UserToken> tokens) {
		super(context, tokens);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.special_friends_channel, parent, false);
		}
		UserToken token = mTokens.get(position);
		int icon = channelIcon(token.getChannel());
		ImageView iconView = (ImageView) row.findViewById(R.id.channel_icon);
		// For an unknown channel (icon 0) the image is cleared, so a recycled row does not keep
		// another channel's icon.
		if (icon != 0) {
			iconView.setImageResource(icon);
		} else {
			iconView.setImageDrawable(null);
		}
		((TextView) row.findViewById(R.id.channel_name)).setText(token.getUserName());
		return row;
	}
}

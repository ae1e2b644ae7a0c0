package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.data.UserToken;

import java.util.List;

/**
 * The services to pick special friends from: one row per signed-in account, the channel's icon
 * and the account name. Row i is list item i.
 */
public class SpecialFriendsApapter extends BaseAdapter {

	private Context mContext;
	private List<UserToken> mTokens;

	public SpecialFriendsApapter(Context context, List<UserToken> tokens) {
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
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.special_friends_channel, parent, false);
		}
		UserToken token = mTokens.get(position);
		int icon = channelIcon(token.getChannel());
		ImageView iconView = (ImageView) row.findViewById(R.id.channel_icon);
		if (icon != 0) {
			iconView.setImageResource(icon);
		} else {
			iconView.setImageDrawable(null);
		}
		((TextView) row.findViewById(R.id.channel_name)).setText(token.getUserName());
		return row;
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
		return 0;
	}
}

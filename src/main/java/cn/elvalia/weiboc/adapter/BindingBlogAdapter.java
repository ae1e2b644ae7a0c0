package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elvalia.weiboc.data.UserToken;

import java.util.List;

/**
 * The accounts already bound on the sign-in screen's service: one row per account, the channel's
 * icon and the account name.
 */
public class BindingBlogAdapter extends BaseAdapter {

	private Context mContext;
	private List<UserToken> mTokens;

	public BindingBlogAdapter(Context context, List<UserToken> tokens) {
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
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(mContext);
			int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
			row.setPadding(pad, pad, pad, pad);
			row.setCompoundDrawablePadding(pad);
			row.setTextSize(18);
		}
		UserToken token = mTokens.get(position);
		row.setText(token.getUserName());
		row.setCompoundDrawablesWithIntrinsicBounds(SpecialFriendsApapter.channelIcon(token.getChannel()), 0, 0, 0);
		return row;
	}
}

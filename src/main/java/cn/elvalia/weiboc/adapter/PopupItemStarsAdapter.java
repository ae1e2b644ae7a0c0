/*
 * Backs the stars popup with one text row per user, inflating popu_list_item and reusing recycled
 * rows. Which name is shown is chosen on each bind from the current service, so switching service
 * shows on the next redraw.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.util.ConfigUtil;

import java.util.ArrayList;

import bravelio.User;

/**
 * The stars popup: one name per row, the account name for wangyi and the screen name otherwise.
 * Row i is users[i].
 */
public class PopupItemStarsAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is kept, so changes to it show once the adapter is notified.
	 */
	private ArrayList<User> mUsers;
	private Context mContext;

	public PopupItemStarsAdapter(ArrayList<User> users, Context context) {
		mUsers = users;
		mContext = context;
	}

	public int getCount() {
		return mUsers.size();
	}

	public Object getItem(int position) {
		return mUsers.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(mContext).inflate(R.layout.popu_list_item, parent, false);
		}
		User user = mUsers.get(position);
		TextView name = (TextView) row.findViewById(R.id.pupup_tv);
		if ("wangyi".equals(ConfigUtil.currentUserType)) {
			name.setText(user.getName());
		} else {
			name.setText(user.getScreenName());
		}
		return row;
	}
}

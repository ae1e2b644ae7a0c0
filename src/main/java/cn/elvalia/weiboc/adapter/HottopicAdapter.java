/*
 * Shows an array of trends as a list, one row per trend holding only its name. The array is stored
 * by reference, and count and items index straight into it, so a null array fails as soon as
 * getCount runs.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvalia.weiboc.R;

import bravelio.Trend;

public class HottopicAdapter extends BaseAdapter {

    private Trend[] mTrends;	
	private Context context;
	
	public HottopicAdapter(Trend[] trends, Context context) {
		this.mTrends = trends;
		this.context = context;
	}
	public int getCount() {
		return mTrends.length;
	}
	public Object getItem(int position) {
		return mTrends[position];
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as is; only its text is replaced.
			convertView = LinearLayout.inflate(context, R.layout.atusers_item,
				null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.atuser_tv);
		name.setText(mTrends[position].getName());
		return convertView;
	}

}

/*
 * Backs a grid of face pictures. The names array fixes the order and the number of cells, and the
 * map turns each name into a drawable resource id. getView reuses the recycled ImageView the grid
 * passes in, so only the picture changes from cell to cell.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Map;

/**
 * The face grid of the composer: cell i shows the picture of faceNames[i], so a tap on cell i
 * stands for faceNames[i].
 */
public class TweetFaceAdapter extends BaseAdapter {

	private static final int CELL_DP = 36;

	private Context mContext;
	private Map<String, Integer> mFaces;
	private String[] mFaceNames;

	public TweetFaceAdapter(Context context, Map<String, Integer> faces, String[] faceNames) {
		mContext = context;
		mFaces = faces;
		mFaceNames = faceNames;
	}

	public int getCount() {
		return mFaceNames.length;
	}

	public Object getItem(int position) {
		return mFaceNames[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView face = (ImageView) convertView;
		if (face == null) {
			// A fresh cell is CELL_DP density-independent pixels square; at density 2.0 that is 72
			// by 72 pixels.
			int size = (int) (CELL_DP * mContext.getResources().getDisplayMetrics().density);
			face = new ImageView(mContext);
			face.setLayoutParams(new AbsListView.LayoutParams(size, size));
			face.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		Integer resId = mFaces.get(mFaceNames[position]);
		if (resId != null) {
			face.setImageResource(resId);
		} else {
			face.setImageDrawable(null);
		}
		return face;
	}
}

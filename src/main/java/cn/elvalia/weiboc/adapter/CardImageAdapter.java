/*
 * Supplies fixed-size ImageView cells from an array of drawable ids, one per card. Each cell's
 * picture and background are set on every bind, so recycled views never keep an earlier card's
 * image or highlight; setFocus moves the highlight and redraws.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The account cards of the home top bar: one picture per cell (0 leaves a cell empty), the cell
 * set with setFocus drawn on the focus background.
 */
public class CardImageAdapter extends BaseAdapter {

	private Context mContext;
	private int[] mImageIds;
	private int mWidth;
	private int mHeight;
	private int mFocusBackground;
	/**
	 * -1 matches no position, so no cell is highlighted until setFocus is called.
	 */
	private int mFocus = -1;

	public CardImageAdapter(Context context, int[] imageIds, int width, int height,
			int focusBackground) {
		mContext = context;
		mImageIds = imageIds;
		mWidth = width;
		mHeight = height;
		mFocusBackground = focusBackground;
	}

	public int getCount() {
		return mImageIds.length;
	}

	public Object getItem(int position) {
		return mImageIds[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView card = (ImageView) convertView;
		if (card == null) {
			card = new ImageView(mContext);
			// AbsListView.LayoutParams, so the parent is expected to be an AbsListView such as a
			// GridView.
			card.setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));
			card.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		if (mImageIds[position] != 0) {
			card.setImageResource(mImageIds[position]);
		} else {
			// Clearing matters for recycled cells: an empty slot would otherwise show the picture
			// last bound to that view.
			card.setImageDrawable(null);
		}
		if (position == mFocus) {
			card.setBackgroundResource(mFocusBackground);
		} else {
			// Likewise cleared so a recycled cell loses the highlight when focus has moved away.
			card.setBackgroundDrawable(null);
		}
		return card;
	}

	/**
	 * Marks the card at index as the current one.
	 */
	public void setFocus(int index) {
		mFocus = index;
		notifyDataSetChanged();
	}
}

/*
 * Binds rows of the status table to the shared tweet row: newView and bindView delegate to
 * TweetArrayAdapter's newRow and bindRow, with StatusTable.parseCursor turning the cursor's
 * current row into a Tweet. The false passed to CursorAdapter turns off automatic requery, so
 * newly stored rows appear only when refresh is called.
 */
package cn.elvalia.weiboc.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.util.ProfileImageCacheCallback;

/**
 * Tweet list adapter over rows of the status table. refresh re-runs the cursor's query, so rows
 * stored since it was opened show up.
 */
public class TweetCursorAdapter extends CursorAdapter implements TweetAdapter {

	/**
	 * Called by the image cache when an avatar arrives; the redraw binds the loaded image.
	 */
	private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {
		public void refresh(String url, Bitmap bitmap) {
			notifyDataSetChanged();
		}
	};

	public TweetCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return TweetArrayAdapter.newRow(context, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TweetArrayAdapter.bindRow(context, view, StatusTable.parseCursor(cursor), callback);
	}

	@SuppressWarnings("deprecation")
	public void refresh() {
		Cursor cursor = getCursor();
		// A null or closed cursor is skipped, but the redraw still runs; requery is deprecated,
		// hence the suppression above.
		if (cursor != null && !cursor.isClosed()) {
			cursor.requery();
		}
		notifyDataSetChanged();
	}
}

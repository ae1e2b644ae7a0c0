/*
 * Offers two ways to change the entry grid's background. A grid of BACKGROUNDIDS thumbnails
 * broadcasts the tapped index. The header button starts a gallery pick, and onActivityResult
 * broadcasts the returned Uri. Both paths finish the screen right after sending, so each visit
 * makes at most one change.
 */
package cn.elvalia.weiboc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.ui.base.WithHeaderActivity;
import cn.elvalia.weiboc.util.Utils;

/**
 * Picks the entry grid's background: a tap on one of Utils.BACKGROUNDIDS sends CHANGEBG_ACTION
 * with its index, the header button picks a gallery picture and sends NAVITEBG_ACTION with its
 * Uri. WeiboEntryActivity applies and stores either.
 */
public class ChangeBackgroundActivity extends WithHeaderActivity {

	/**
	 * Ties the gallery answer back to the pick started by the header button; results with other
	 * codes are ignored.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 2;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.mainbg);
			initHeader(HEADER_STYLE_CHANGEBG);
			setHeaderTitle(R.string.title_changebg);
			mHeaderNative.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A gallery pick gives a content://media Uri, which WeiboEntryActivity resolves to a file.
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
				}
			});
			GridView grid = (GridView) findViewById(R.id.bgGrid);
			grid.setAdapter(new BackgroundAdapter());
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(WeiboEntryActivity.CHANGEBG_ACTION);
					// The index travels as a string; for example, the third thumbnail sends "2".
					intent.putExtra("imageid", String.valueOf(position));
					sendBroadcast(intent);
					finish();
				}
			});
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base sees every result before this screen checks for its own.
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or an answer without a Uri, sends nothing and leaves the screen open.
		if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Intent intent = new Intent(WeiboEntryActivity.NAVITEBG_ACTION);
			intent.putExtra(Intent.EXTRA_STREAM, data.getData());
			sendBroadcast(intent);
			finish();
		}
	}

	/**
	 * One thumbnail per entry of Utils.BACKGROUNDIDS, so a position is the index sent.
	 */
	private class BackgroundAdapter extends BaseAdapter {
		/**
		 * Converts 96 density-independent pixels to pixels for a square thumbnail: 144 on a
		 * density-1.5 screen. The cast truncates, so density 1.33 gives 127 rather than 127.68.
		 */
		private final int mSize = (int) (96 * getResources().getDisplayMetrics().density);

		public int getCount() {
			return Utils.BACKGROUNDIDS.length;
		}

		public Object getItem(int position) {
			return Utils.BACKGROUNDIDS[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view already has its size and crop, so only a new one sets them; every
			// view gets this position's image.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(ChangeBackgroundActivity.this);
				image.setLayoutParams(new GridView.LayoutParams(mSize, mSize));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			image.setImageResource(Utils.BACKGROUNDIDS[position]);
			return image;
		}
	}
}

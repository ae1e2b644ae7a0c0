/*
 * Lets the user apply a color effect or a frame to a picture passed in by content URI, previews
 * the result, and either returns it to the caller or saves a copy. onCreate decodes and resizes
 * the picture into originBitmap, then builds two rows of thumbnails from ImageUtil's id arrays.
 * Tapping a thumbnail runs ImgListener, which overlays a frame, runs handleImage for color-matrix
 * effects, or runs an ImageUtil filter on a worker thread that posts message 11 back to the
 * handler. originBitmap is the starting point for each effect and effectPhoto holds the current
 * result, while selectionPosition records the highlighted thumbnail for whichever row is showing.
 * Finish writes effectPhoto to a temp file and returns its URI through message 22; the popup's
 * save button writes a timestamped copy and reports it through message 33.
 */
package cn.elvalia.weiboc.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.ImageUtil;

import java.io.FileNotFoundException;

/**
 * 图片效果处理
 */
public class PictureEffectActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "PictureEffectActivity";
	private Button backBtn;
	private Button effectBtn; // 照片效果按钮
	private Button frameBtn; // 照片边框按钮
	private Button finishBtn;
	private ImageView mSwitcher;
	/**
	 * Decoded, resized picture; each effect and frame is computed from it.
	 */
	private Bitmap originBitmap;
	/**
	 * The image that finish and save write out; reset to originBitmap on a tab switch or when
	 * "none" is chosen.
	 */
	private Bitmap effectPhoto;// 效果图
	/**
	 * handleImage replaces this with a new bitmap, so after a slider release it holds the adjusted
	 * image rather than the original.
	 */
	private Bitmap tempBitmap; // 临时bitmap,主要作用是在用户移动滑动条时保存原始的bitmap

	/**
	 * Starts as the source picture's URI and is replaced by the temp file's URI before message 22
	 * returns it.
	 */
	private Uri uri;
	private Button btn_cancel;
	private Button btn_save;
	private ProgressDialog dialog;
	/**
	 * Written by the save worker thread before it sends message 33, which shows it in a toast.
	 */
	private String savePath; // 保存路径
	/**
	 * Created lazily on the first tap of the preview image.
	 */
	private PopupWindow pWindow;

	private LinearLayout effectLay;
	private LinearLayout frameLay;

	/**
	 * Index of the highlighted thumbnail; changeButton resets it to 0 and setDefaultFocus clears
	 * this index in both rows.
	 */
	private int selectionPosition = 0;

	private ContentResolver cr;
	private Resources rs;
	private SeekBar seekBar;
	/**
	 * Created lazily in handleImage and reset before each use, so no setting carries over between
	 * effects.
	 */
	private ColorMatrix colorMatrix; // 颜色矩阵
	/**
	 * Set when an effect thumbnail is chosen and read by onStopTrackingTouch to pick the slider
	 * case in handleImage.
	 */
	private int effectType; // 当前效果的编号
	/**
	 * The slider max is 255, so 127 sits near the middle: it gives 0 degrees of hue rotation in
	 * case 9 and a factor of 1 in cases 10 and 11.
	 */
	private final int MIDDLE_VALUE = 127; // 滑动条的平常值

	/**
	 * Built on the thread that creates the activity, so worker threads hand results back through
	 * it; each message first closes the progress dialog, then 11 shows the filtered effectPhoto,
	 * 22 returns the temp URI as RESULT_OK and closes, and 33 reports the save path.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 11:
				showProgressDialog(false);
				mSwitcher.setImageBitmap(effectPhoto);
				break;
			case 22:
				showProgressDialog(false);

				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				setResult(Activity.RESULT_OK, intent);

				PictureEffectActivity.this.finish();
				break;
			case 33:
				showProgressDialog(false);
				Toast.makeText(
						PictureEffectActivity.this,
						getString(R.string.effect_picture_save_success)
								+ savePath, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pictureeffect_switcher);

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		effectBtn = (Button) findViewById(R.id.effectBtn);
		effectBtn.setOnClickListener(this);

		frameBtn = (Button) findViewById(R.id.frameBtn);
		frameBtn.setOnClickListener(this);

		finishBtn = (Button) findViewById(R.id.finishBtn);
		finishBtn.setOnClickListener(this);

		effectLay = (LinearLayout) findViewById(R.id.effect_lay);
		frameLay = (LinearLayout) findViewById(R.id.frame_lay);

		// changeButton uses the buttons and layouts found above; the effect row starts visible and
		// the frame row hidden.
		changeButton(false);
		seekBar.setVisibility(View.GONE);
		cr = getContentResolver();
		rs = getResources();

		// The starting intent must carry extras with EXTRA_STREAM, or getExtras() is null and this
		// line throws.
		uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);

		mSwitcher = (ImageView) findViewById(R.id.switcher);
		mSwitcher.setOnClickListener(this);
		try {
			originBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
			// A picture that can't be opened closes the screen as a cancel does.
			Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
			setResult(EditActivity.REQUEST_EFFECTPHOTO_CANCEL);
			finish();
			return;
		}
		// Every effect and frame is built from this resized copy, so the returned or saved picture
		// has its size, not the source's.
		originBitmap = ImageManager.getInstanceOfImageManager(this).resizeBitmap(originBitmap, 480, 800);
		effectPhoto = originBitmap;
		mSwitcher.setImageBitmap(originBitmap);

		// Must run after effectLay and frameLay are found, since it fills them and highlights the
		// first effect.
		initEffectAndFrame();
	};

	/**
	 * 得到效果ImageView
	 */
	private View getEffectView(boolean isFrame, Integer[] mThumbIds,
			Integer[] mImagesIds, int position) {
		// Inflates one thumbnail: mThumbIds gives the label's string resource and mImagesIds the
		// picture, both at position, and the click listener keeps that index and row.
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.piceffect_switcher_item,
				null);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
		TextView tv = (TextView) convertView.findViewById(R.id.tv);

		iv.setBackgroundResource(R.drawable.picture_frame_selector);
		iv.setImageResource(mImagesIds[position]);
		tv.setText(mThumbIds[position]);
		iv.setOnClickListener(new ImgListener(position, isFrame));
		return convertView;
	}

	/**
	 * 初始化边框和效果
	 */
	private void initEffectAndFrame() {
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lParams.leftMargin = 10;
		lParams.topMargin = 5;
		lParams.rightMargin = 10;
		lParams.bottomMargin = 5;
		// Loop counts come from the label arrays, so the matching image arrays must be at least as
		// long or getEffectView throws.
		for (int i = 0; i < ImageUtil.EFFECTTXTIDS.length; i++) {
			effectLay.addView(getEffectView(false, ImageUtil.EFFECTTXTIDS,
					ImageUtil.EFFECTIMAGEIDS, i), lParams);
		}
		for (int i = 0; i < ImageUtil.FRAMEEFFECTTXTIDS.length; i++) {
			frameLay.addView(getEffectView(true, ImageUtil.FRAMEEFFECTTXTIDS,
					ImageUtil.FRAMEEFFECTIMAGEIDS, i), lParams);
		}
		// Highlights the first effect thumbnail; selectionPosition is still 0, so nothing is
		// cleared first.
		setDefaultFocus(false, 0);
	}

	/**
	 * 去除缺省的焦点框
	 * 
	 * @param isFrame
	 *            true 为边框
	 * @param pos
	 */
	private void setDefaultNoFocus(boolean isFrame, int pos) {
		// Gives the thumbnail at pos in the chosen row its normal background.
		if (isFrame) {
			ImageView imageView1 = (ImageView) frameLay.getChildAt(pos)
					.findViewById(R.id.iv);
			imageView1
					.setBackgroundResource(R.drawable.picture_frame_selector);
		} else {
			ImageView imageView = (ImageView) effectLay.getChildAt(pos)
					.findViewById(R.id.iv);
			imageView.setBackgroundResource(R.drawable.picture_frame_selector);
		}
	}

	/**
	 * 设置缺省的焦点框
	 * 
	 * @param isFrame
	 *            true 为边框
	 * @param pos
	 */
	private void setDefaultFocus(boolean isFrame, int pos) {
		// Clears the previous highlight in both rows at the same index. Index 0 is skipped here
		// because callers highlight it themselves. Both rows need a child at selectionPosition, or
		// getChildAt returns null.
		if (selectionPosition != 0) {
			// 把第position的边框置为失去焦点状态，去除后面的边框ImageView的焦点框
			setNoFocus(true, selectionPosition);
			// For example, with selectionPosition 3 and a call of (true, 0), index 3 is cleared in
			// both rows and frame thumbnail 0 is highlighted.
			setNoFocus(false, selectionPosition);
		}
		if (isFrame) {
			ImageView imageView1 = (ImageView) frameLay.getChildAt(pos)
					.findViewById(R.id.iv);
			imageView1.setBackgroundResource(R.drawable.framesel);
		} else {
			ImageView imageView = (ImageView) effectLay.getChildAt(pos)
					.findViewById(R.id.iv);
			imageView.setBackgroundResource(R.drawable.framesel);
		}
	}

	/**
	 * 去除边框的焦点
	 * 
	 * @param isFrame
	 */
	private void setNoFocus(boolean isFrame, int pos) {
		// Restores the normal background of thumbnail pos in the chosen row, removing the framesel
		// highlight.
		if (isFrame) {
			ImageView imageView1 = (ImageView) frameLay.getChildAt(pos)
					.findViewById(R.id.iv);
			imageView1
					.setBackgroundResource(R.drawable.picture_frame_selector);
		} else {
			ImageView imageView = (ImageView) effectLay.getChildAt(pos)
					.findViewById(R.id.iv);
			imageView.setBackgroundResource(R.drawable.picture_frame_selector);
		}
	};

	/**
	 * 按钮点击效果
	 * 
	 * @param isFrame
	 */
	private void changeButton(boolean isFrame) {
		// Resetting to 0 here means callers must clear the old highlight before calling, while the
		// old index is still known.
		selectionPosition = 0;
		if (isFrame) {
			// Only the frame branch hides the seek bar; the effect branch leaves it as it is.
			seekBar.setVisibility(View.GONE);
			frameBtn.setBackgroundResource(R.drawable.picture_effect_selected);
			effectBtn.setBackgroundResource(R.drawable.picture_effect_normal);
			effectLay.setVisibility(View.GONE);
			frameLay.setVisibility(View.VISIBLE);
		} else {
			frameBtn.setBackgroundResource(R.drawable.picture_effect_normal);
			effectBtn.setBackgroundResource(R.drawable.picture_effect_selected);
			frameLay.setVisibility(View.GONE);
			effectLay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One listener per thumbnail, holding its index and which row it belongs to.
	 */
	class ImgListener implements View.OnClickListener {
		int position;
		boolean isFrame;

		public ImgListener(int pos, boolean isFrame) {
			position = pos;
			this.isFrame = isFrame;
		}

		@Override
		public void onClick(View v) {
			// The tapped thumbnail is highlighted before the previous one is cleared below.
			v.setBackgroundResource(R.drawable.framesel);
			// 选中“无”，更换图片
			if (position == 0) {
				// Index 0 is "none": the original is shown and becomes the result;
				// selectionPosition is left as it was.
				effectPhoto = originBitmap;
				mSwitcher.setImageBitmap(originBitmap);
				setDefaultFocus(isFrame, 0);
				return;
			}
		if (isFrame) {
			// Clears the "none" highlight and then the previously chosen frame before moving the
			// selection.
			setDefaultNoFocus(true, 0);
			// 把第0个边框置为失去焦点状态，去除后面的边框ImageView的焦点框
			setNoFocus(true, selectionPosition);

			// 把失去焦点的边框还原imageView
			ImageView imageView = (ImageView) frameLay.getChildAt(selectionPosition)
					.findViewById(R.id.iv);
			imageView.setBackgroundResource(R.drawable.picture_frame_selector);

			selectionPosition = position;
			// 得到被选中imageView上层图片
			Bitmap overlayBitmap = BitmapFactory.decodeResource(rs,
					ImageUtil.FRAMEEFFECTIDS[position]);
			// The frame is combined on the main thread, with no progress dialog.
			effectPhoto = ImageUtil.addBigFrame(originBitmap, overlayBitmap,
					PictureEffectActivity.this, position);
			 mSwitcher.setImageBitmap(effectPhoto);
		} else {
			// Clears the "none" highlight and then the previously chosen effect before moving the
			// selection.
			setDefaultNoFocus(false, 0);
			// 把第0个边框置为失去焦点状态，去除后面的边框ImageView的焦点框
			setNoFocus(false, selectionPosition);

			// 把失去焦点的边框还原imageView
			ImageView imageView = (ImageView) effectLay.getChildAt(selectionPosition)
					.findViewById(R.id.iv);
			imageView.setBackgroundResource(R.drawable.picture_frame_selector);

			selectionPosition = position;
			// Kept so the slider callbacks know which color-matrix case to apply.
			effectType = position;
			effectPhoto = originBitmap; // !各种效果复用同一个bitmap, 所以每次使用前都要把当前效果图重置为原图

			 mSwitcher.setImageBitmap(effectPhoto);

			if (position == 1) { // 黑白
				seekBar.setVisibility(View.GONE);
				// Black-and-white runs at once through handleImage, which also sets effectPhoto
				// and the preview; the value 0 is not read by case 1.
				handleImage(effectPhoto, 0, effectType);
			} else if (position == 2) { // 霓虹
				seekBar.setVisibility(View.GONE);
				// Positions 2 to 8 and 13 share one pattern: show the dialog, run the ImageUtil
				// filter on a worker thread, store its result in effectPhoto and send message 11
				// to display it.
				showProgressDialog(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						effectPhoto = ImageUtil.neon(effectPhoto);
						 handler.sendEmptyMessage(11);
					}
				}).start();
			} else if (position == 3) {
				seekBar.setVisibility(View.GONE);
				showProgressDialog(true);
				new Thread(new Runnable() {
					@Override
					public void run() {
						effectPhoto = ImageUtil.oldRemeber(effectPhoto);
						handler.sendEmptyMessage(11);
					}
				}).start();
			} else if (position == 4) { // 模糊
				seekBar.setVisibility(View.GONE);
				showProgressDialog(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						effectPhoto = ImageUtil.blur(effectPhoto);
						handler.sendEmptyMessage(11);
					}
				}).start();
			} else if (position == 5) { // 条纹
				seekBar.setVisibility(View.GONE);
				showProgressDialog(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						effectPhoto = ImageUtil.stria(effectPhoto);
						handler.sendEmptyMessage(11);
					}
				}).start();
			} else if (position == 6) { // 浮雕
				seekBar.setVisibility(View.GONE);
				showProgressDialog(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						effectPhoto = ImageUtil.emboss(effectPhoto);
						handler.sendEmptyMessage(11);
					}
				}).start();

			} else if (position == 7) { // 锐化
				seekBar.setVisibility(View.GONE);
				showProgressDialog(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						effectPhoto = ImageUtil.sharpen(effectPhoto);
						handler.sendEmptyMessage(11);
					}
				}).start();
			} else if (position == 8) { // 老电影
				seekBar.setVisibility(View.GONE);
				showProgressDialog(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						effectPhoto = ImageUtil.film(effectPhoto);
						handler.sendEmptyMessage(11);
					}
				}).start();
			} else if (position == 9 || position == 10 || position == 11
					|| position == 12) {
				// Positions 9 to 12 do no image work until the slider is released; at 127, cases 9
				// to 11 are neutral, while case 12 gives a factor of 191/128, about 1.49.
				seekBar.setVisibility(View.VISIBLE);
				seekBar.setMax(255); // 以127为平常的参考值
				seekBar.setProgress(MIDDLE_VALUE);
				seekBar.setOnSeekBarChangeListener(PictureEffectActivity.this);
			} else if (position == 13) { // 阳光
				seekBar.setVisibility(View.GONE);
				showProgressDialog(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						effectPhoto = ImageUtil.sunshine(effectPhoto);
						handler.sendEmptyMessage(11);
					}
				}).start();
			}
		}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Back, the popup's cancel and the back key all return REQUEST_EFFECTPHOTO_CANCEL with no
		// data.
		case R.id.backBtn:
			// REQUEST_EFFECTPHOTO_CANCEL is the result of the back, cancel and back-key exits.
			this.setResult(EditActivity.REQUEST_EFFECTPHOTO_CANCEL);
			finish();
			break;
		case R.id.effectBtn:
			effectPhoto = originBitmap;
			mSwitcher.setImageBitmap(originBitmap);
			// Highlights are cleared before changeButton sets selectionPosition to 0, since after
			// that the old index is lost.
			setNoFocus(true, selectionPosition);
			setDefaultFocus(false, 0);
			changeButton(false);
			break;
		case R.id.frameBtn:
			effectPhoto = originBitmap;
			mSwitcher.setImageBitmap(originBitmap);
			setNoFocus(false, selectionPosition);
			setDefaultFocus(true, 0);
			changeButton(true);
			break;
		case R.id.finishBtn:
			// With no effectPhoto the tap does nothing; otherwise the temp file is written off the
			// main thread and message 22 returns its URI.
			if (effectPhoto != null) {
				showProgressDialog(true);
				new Thread(new Runnable() {

					@Override
					public void run() {
						uri = ImageUtil.saveTempBitmap("tempphoto", effectPhoto);
						handler.sendEmptyMessage(22);
					}
				}).start();

			}
			break;
		case R.id.switcher:
			// Tapping the preview toggles the popup, creating it on the first tap.
			if (pWindow == null) {
				showPopupWindow(true);
			} else {
				if (pWindow.isShowing()) {
					showPopupWindow(false);
				} else {
					showPopupWindow(true);
				}
			}
			break;
		case R.id.btn_cancel:
			this.setResult(EditActivity.REQUEST_EFFECTPHOTO_CANCEL);
			finish();
			break;
		case R.id.btn_save:
			showProgressDialog(true);
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (effectPhoto != null) {
						// The file name is the current time in milliseconds, so each save writes a
						// new file.
						savePath = ImageUtil.saveTempBitmapToPath(
								String.valueOf(System.currentTimeMillis()),
								effectPhoto);
						handler.sendEmptyMessage(33);
					}
				}
			}).start();
			break;
		}
	}

	private void showPopupWindow(boolean isShow) {
		// Built once from pic_eff_topbar at full width and reused on later taps.
		if (pWindow == null) {
			// 通过布局文件生成View对象
			RelativeLayout layout = (RelativeLayout) View.inflate(this,
					R.layout.pic_eff_topbar, null);
			pWindow = new PopupWindow(layout, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			pWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		if (isShow) {
			Rect frame = new Rect();
			getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			// Placed at the top, pushed down by the top edge of the window's visible display
			// frame.
			pWindow.showAtLocation(mSwitcher, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
					frame.top);
			View view = pWindow.getContentView();
			// The buttons are looked up and given this activity as listener on each show, so their
			// clicks reach onClick.
			btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(this);
			btn_save = (Button) view.findViewById(R.id.btn_save);
			btn_save.setOnClickListener(this);
		} else {
			pWindow.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the popup so it is not left attached after the activity is gone.
		if (pWindow != null) {
			pWindow.dismiss();
		}
	}

	private void showProgressDialog(boolean isShow) {
		if (isShow) {
			// Each show creates a new dialog and stores it; hiding dismisses it and clears the
			// field, so hiding when none is shown does nothing.
			dialog = ProgressDialog.show(this, "",
					getString(R.string.clear_pic_cache_ing), true);
			dialog.setCancelable(true);
		} else {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Points at the original so each release applies the setting to the original, not on top
		// of the last result.
		tempBitmap = originBitmap;
	}

	/**
	 * 滑动结束时才真正地处理图片
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// handleImage reassigns tempBitmap to the adjusted copy, so this call must come before
		// effectPhoto takes tempBitmap.
		handleImage(tempBitmap, seekBar.getProgress(), effectType);
		effectPhoto = tempBitmap;
	}

	/**
	 * 用颜色矩阵处理图片
	 * 
	 * @param bm
	 * @param value
	 *            当前滑动条的值（某些值需要转换）
	 * @param type
	 *            效果的编号
	 */
	private void handleImage(Bitmap bm, int value, int type) {
		// Draws bm through a color filter onto a new ARGB_8888 bitmap of the same size and shows
		// it; bm itself is only read.
		tempBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (colorMatrix == null) {
			colorMatrix = new ColorMatrix();
		}

		switch (type) {
		case 1: // 黑白
			colorMatrix.reset();
			colorMatrix.setSaturation(0); // 将饱和度设为0 ，
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			canvas.drawBitmap(bm, 0, 0, paint);
			mSwitcher.setImageBitmap(tempBitmap);
			// Only case 1 sets effectPhoto here; the slider cases rely on onStopTrackingTouch to
			// store the result.
			effectPhoto = tempBitmap;
			break;

		// 色相旋转
		case 9:
			colorMatrix.reset();
			// 注意旋转值是：-180°到180°
			float newValue = 1f * (value - MIDDLE_VALUE) / MIDDLE_VALUE * 180;
			colorMatrix.setRotate(0, newValue);
			colorMatrix.setRotate(1, newValue);
			colorMatrix.setRotate(2, newValue);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			canvas.drawBitmap(bm, 0, 0, paint);
			mSwitcher.setImageBitmap(tempBitmap);
			break;

		// 饱和度
		case 10:
			colorMatrix.reset();
			// 拖动条最中间的值（127）是1，是原始效果
			float newValue1 = 1f * (value) / MIDDLE_VALUE;
			colorMatrix.setSaturation(newValue1);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			canvas.drawBitmap(bm, 0, 0, paint);
			mSwitcher.setImageBitmap(tempBitmap);
			break;

		// 按比例缩放RGB
		case 11:
			colorMatrix.reset();
			// 拖动条最中间的值（127）是1，是原始效果
			float newValue2 = 1f * (value) / MIDDLE_VALUE;
			colorMatrix.setScale(newValue2, newValue2, newValue2, 1);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			canvas.drawBitmap(bm, 0, 0, paint);
			mSwitcher.setImageBitmap(tempBitmap);
			break;

		// 以偏移后的值缩放RGB
		case 12:
			colorMatrix.reset();
			// The factor runs from 64/128 = 0.5 at value 0 to 319/128, about 2.49, at 255.
			float newValue3 = (value + 64.0F) / 128.0F;
			// A 4x5 row-major matrix with the factor on the red, green and blue diagonal, 1 for
			// alpha and no offsets.
			ColorMatrix cm = new ColorMatrix(new float[] { newValue3, 0, 0, 0,
					0, 0, newValue3, 0, 0, 0, 0, 0, newValue3, 0, 0, 0, 0, 0,
					1, 0 });
			colorMatrix.set(cm);
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			canvas.drawBitmap(bm, 0, 0, paint);
			mSwitcher.setImageBitmap(tempBitmap);
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key on release sets the cancel result and finishes; the event still goes on to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(EditActivity.REQUEST_EFFECTPHOTO_CANCEL);
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}
}

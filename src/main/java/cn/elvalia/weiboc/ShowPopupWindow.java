/*
 * Shows one picture full screen. _onCreate hides the content, shows a waiting dialog and starts
 * GetPhotoTask with the "original" URL from the intent extras. On the task thread, fetchPhotoBytes
 * reads the image from a cache file named after the URL's MD5, or downloads it and writes that
 * file. It also sets mImageType, which onPostExecute later reads together with mPhotoBytes on the
 * UI thread. GIFs then go to GifPlayView with mHandler for failure messages, while other images
 * are scaled into the ImageView. Taps, touches and Back cancel a running download and close the
 * screen.
 */
package cn.elvalia.weiboc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.gif.GifPlayView;
import cn.elvalia.weiboc.gif.GifView;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.BaseActivity;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import bravelio.WeiboException;
import bravelio.http.HttpClient;
import bravelio.http.Response;

/**
 * 选择查看大图的UI界面
 */
public class ShowPopupWindow extends BaseActivity {

	private static final String TAG = "PopupWindow";

	/**
	 * 图片
	 */
	private ImageView mImageView;
	/**
	 * 加载gif动画
	 */
	private GifView mLoadGif;
	/**
	 * 播放gif动画
	 */
	private GifPlayView mPlayGif;

	/**
	 * 获取图片的http客户端
	 */
	private HttpClient mClient;

	/**
	 * 获取图片Task
	 */
	private GenericTask mPhotoTask;

	/**
	 * 图片信息
	 */
	private byte[] mPhotoBytes;

	/**
	 * Picture URL from the "original" extra; it stays null when the intent has no extras.
	 */
	private String original;

	/**
	 * 加载等待画面提示框
	 */
	public Dialog dialogGetPic;

	private LinearLayout mLayout;
	
	/**
	 * Set by fetchPhotoBytes from the bytes themselves; only "GIF" selects the animated view.
	 */
	private String mImageType;
	//设置屏幕点击事件
	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The static picture only becomes visible after a successful load, so tapping it just
			// closes; tapping either GIF view first cancels a download still running.
			switch (v.getId()) {
			case R.id.popup_picture:
				 finish();
				break;
			case R.id.loadGif:
				//如果图片下载没完成，取消下载
				if (mPhotoTask!=null && mPhotoTask.getStatus() == GenericTask.Status.RUNNING) {
					mPhotoTask.cancel(true);
				}
				finish();
				break;
			case R.id.playGif:
				//如果图片下载没完成，取消下载
				if (mPhotoTask!=null && mPhotoTask.getStatus() == GenericTask.Status.RUNNING) {
					mPhotoTask.cancel(true);
				}
				finish();
				break;
			}
		}
	};

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// Setup runs only when the base class accepts creation; returning false passes its refusal
		// up.
		if (super._onCreate(savedInstanceState)) {
			/**
			 * 初始化布局
			 */
			setContentView(R.layout.popup_picture);
			mClient = getApi().getHttpClient();
			mLayout = (LinearLayout) findViewById(R.id.showPopupLayout);
			mImageView = (ImageView) findViewById(R.id.popup_picture);
			mLoadGif = (GifView) findViewById(R.id.loadGif);
			mPlayGif = (GifPlayView) findViewById(R.id.playGif);
			// Kept hidden until the task reports OK, so empty views never show behind the waiting
			// dialog.
			mLayout.setVisibility(View.GONE);
			mLoadGif.setOnClickListener(onClickListener);
			mPlayGif.setOnClickListener(onClickListener);
			mImageView.setOnClickListener(onClickListener);
			//显示提示框
			showDialogGetPic(true,null);
			// 取得带过来的图片的url
			Intent i = this.getIntent();
			Bundle b = i.getExtras();
			if (b != null) {
				original = b.getString("original");
			}
			//进行获取图片
			doGetPhoto(original);
		
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Runtime.getRuntime().gc();
		// Reset on each resume, so the first GIF failure after returning shows its toast again.
		playFailureCount = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//如果图片下载没完成，取消下载
		if (mPhotoTask!=null && mPhotoTask.getStatus() == GenericTask.Status.RUNNING) {
			mPhotoTask.cancel(true);
		}
		finish();
        return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			//如果图片下载没完成，取消下载
			if (mPhotoTask!=null && mPhotoTask.getStatus() == GenericTask.Status.RUNNING) {
				mPhotoTask.cancel(true);
			}
			finish();
			}
		// Returns false for every key, Back included, so the event is never reported as handled
		// here.
		return false;
	}
	
	private void doGetPhoto(String photoPageURL) {
		// A call while a task is running is ignored rather than queued.
		if (mPhotoTask == null
				|| mPhotoTask.getStatus() != GenericTask.Status.RUNNING) {
			mPhotoTask = new GetPhotoTask();
			mPhotoTask.setListener(mPhotoTaskListener);
			TaskParams params = new TaskParams();
			params.put("photo_url", photoPageURL);
			mPhotoTask.execute(new TaskParams[] { params });
		}
	}

	private TaskListener mPhotoTaskListener = new TaskAdapter() {

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			//设置图片布局可见
			if (result == TaskResult.OK) {
				mLayout.setVisibility(View.VISIBLE);
				if ("GIF".equals(mImageType)) {
					//显示gif，并隐藏静态图片
					mPlayGif.setVisibility(View.VISIBLE);
					mImageView.setVisibility(View.GONE);
					// mHandler receives GifPlayView's failure messages, handled at the end of this
					// class.
					mPlayGif.setGifPlayView(mPhotoBytes, mHandler);
				} else {
					mPlayGif.setVisibility(View.GONE);
					mLoadGif.setVisibility(View.GONE);
					mImageView.setVisibility(View.VISIBLE);
					// 调整图片的大小显示合适的宽度和高度
					Bitmap bitmap = Utils.scalePicture(mPhotoBytes, 480, 800);
					if (bitmap == null) {
						mImageView.setImageResource(R.drawable.preview_pic_loading);
					} else {
						mImageView.setImageBitmap(bitmap);
					}
				}
			}else{
				// On failure only the dialog is dismissed, and the activity stays open with
				// nothing shown.
				mLayout.setVisibility(View.GONE);
			}
			//取消等待提示框
			showDialogGetPic(false,null);
		}

		@Override
		public String getName() {
			return "GetPhoto";
		}

	};

	private class GetPhotoTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams param = params[0];
			try {
				String photoURL = param.getString("photo_url");
				if (!Utils.isEmpty(photoURL)) {
					// An empty URL skips the fetch, leaves mPhotoBytes as it was and still
					// reports OK.
					mPhotoBytes = fetchPhotoBytes(photoURL);
				}
			} catch (WeiboException e) {
				Log.e(TAG, e.getMessage(), e);
				// This also covers fetchPhotoBytes' own exception for an image that could not be
				// read.
				return TaskResult.IO_ERROR;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * 获取图片的字节流
	 * 
	 * @param url
	 * @return
	 * @throws WeiboException
	 */
	private byte[] fetchPhotoBytes(String url) throws WeiboException {
		ImageManager mImageManager = ImageManager
				.getInstanceOfImageManager(getApplicationContext());
		// With a usable cache directory the path is that directory plus the URL's MD5; otherwise
		// the bare MD5 is used as a relative path.
		String localPath = "";
		if (mImageManager.createDir()) {
			localPath = mImageManager.getCachePath() + mImageManager.getMd5(url);
		} else {
			localPath = mImageManager.getMd5(url);
		}
		FileOutputStream fos = null;
		InputStream is = null;
		byte[] buff = null;
		File mFile = new File(localPath);

		// On a cache hit, the whole file is read with one read sized by available().
		// OutOfMemoryError closes the stream and finishes the activity, and other exceptions are
		// only logged.
		if (mFile.exists()) {
			try {
			is = new FileInputStream(mFile);
			buff = new byte[is.available()];
			is.read(buff);
			is.close();
			} catch (OutOfMemoryError outex){
				if( is != null){
					try {
						is.close();
					} catch (IOException e1) {
					}
				}
				finish();
			} catch (Exception ex) {
				if( is != null){
					try {
						is.close();
					} catch (IOException e1) {
					}
				}
				Log.e(TAG, ex.getMessage(), ex);
			}
		} else {
			// On a miss, the response is copied in 1024-byte chunks until read returns -1; an
			// IOException during the copy leaves buff null.
			Response res = mClient.get(url);
			is = res.asStream();
			if (is != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					byte[] tempBuffer = new byte[1024];
					int numberRead = 0;
					while ((numberRead = is.read(tempBuffer)) >= 0) {
						out.write(tempBuffer, 0, numberRead);
					}
					buff = out.toByteArray();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				try {
					is.close();
				} catch (IOException e1) {
				}
			}
		}
		// Nothing read (download or cache read failed): the task fails and the cache file is left
		// untouched.
		if (buff == null) {
			throw new WeiboException("no picture read from " + url, -1);
		}

		// The bytes are written back to the cache file even on a cache hit; write errors are
		// logged, and the bytes are still returned.
		try {

			fos = new FileOutputStream(mFile);
			fos.write(buff);
			fos.close();
			} catch (Exception ex) {
				if( fos != null){
					try {
						fos.close();
					} catch (IOException e1) {
					}
				}
				Log.e(TAG, ex.getMessage(), ex);
			}		
		// Type detection happens after the write and is stored for onPostExecute to read.
		mImageType = Utils.getImageType(buff);
		return buff;
	}
	
	/**
	 * 等待提示框
	 * @param isShow
	 * @param text 表示提示框上的文字,为null表示原来的文字
	 */
	private void showDialogGetPic(boolean isShow, String text) {
		// Showing creates the dialog on first use, or dismisses an existing one before showing it
		// again. The content view is set after show(), since AlertDialog installs its own layout
		// while showing.
		if(isShow){
			if (dialogGetPic == null) {
				dialogGetPic = new AlertDialog.Builder(this).create();
			} else if(!isFinishing()) {
				dialogGetPic.dismiss();
			}
			if(!isFinishing()) {
				dialogGetPic.show();
				LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_pb, null);
				// A null text keeps the default title from dialog_pb.
				if (text != null) {
					TextView title = (TextView)layout.findViewById(R.id.hold_title);
					title.setText(text);
				}
				dialogGetPic.getWindow().setContentView(layout);
			}
		} else {
			if (dialogGetPic != null&&!isFinishing()) {
				dialogGetPic.dismiss();
			}
		}
		// Installed on every call; Back dismisses the dialog and also finishes the activity, and
		// returning false leaves the dialog's normal key handling in place.
		dialogGetPic.setOnKeyListener(new DialogInterface.OnKeyListener(){
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if(KeyEvent.KEYCODE_BACK == keyCode){
					if (dialogGetPic != null&&!isFinishing()) {
						dialogGetPic.dismiss();
					}
					finish();
				}
				return false;
			}
			
		});

	}
		
	/**
	 * Handler 播放GIF动画提示标志
	 */
	 int playFailureCount = 0;
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Both codes increment the count, so only the first failure since the last resume gets
			// a toast. Code 110 also finishes the screen, while 111 leaves it open.
			case 110:
				if (playFailureCount == 0) {
					finish();
					Toast.makeText(ShowPopupWindow.this, "播放失败",
							Toast.LENGTH_SHORT).show();
				}
				playFailureCount++;
				break;
			case 111:
				if (playFailureCount == 0) {
					Toast.makeText(ShowPopupWindow.this, "播放失败",
							Toast.LENGTH_SHORT).show();
				}
				playFailureCount++;
				break;
			}
		}
	};
}

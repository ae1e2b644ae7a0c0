/*
 * Shows a single picture full screen with pinch zoom, and can save a copy of it to external
 * storage. On creation a GetPicTask loads the bitmap in the background, either from a network URL
 * (through a disk cache) or from a content URI. The zoom layout is built only after that task
 * succeeds; on failure the activity finishes. The save button starts a download thread that
 * reports its progress as numbered messages to MyHandler, which updates the progress dialog and
 * shows toasts on the UI thread.
 */
package cn.elvalia.weiboc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskListener;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.ui.base.BaseActivity;
import cn.elvalia.weiboc.ui.zoom.DynamicZoomControl;
import cn.elvalia.weiboc.ui.zoom.ImageZoomView;
import cn.elvalia.weiboc.ui.zoom.ZoomListener;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import bravelio.WeiboException;
import bravelio.http.HttpClient;
import bravelio.http.Response;

public class ZoomActivity extends BaseActivity {
	private static final String TAG = "ZoomActivity";
	private DynamicZoomControl mZoomControl;
	private ZoomListener mPinchZoomListener;
	private ImageZoomView mZoomView;
	private String photo_url;
	private Bitmap mBitmap;
	private HttpClient mClient;
	private Button btnBack;
	private Button btnSave;
	private GenericTask getPicGenericTask;
	/**
	 * Set once in onCreate, before the layout exists, and applied to the save button only when
	 * onPostExecute builds the layout.
	 */
	private int saveButtonVisibility;
	public Dialog dialogGetPic;
	private ProgressDialog progressDialog;
	/**
	 * Bytes written so far and the Content-Length of the current download. Both are written by the
	 * download thread and read by MyHandler to compute the percentage.
	 */
	private int downLoadFileSize;
	private int fileSize;
	private Handler handler;
	private String fileExtension = "";
	private String fileName = "";
	private String currentFilePath = "";
	private String currentTempFilePath = "";
	/**
	 * Reused across save clicks; a new thread is started only when this one is null or has
	 * finished.
	 */
	Thread downloadThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));

		mClient = getApi().getHttpClient();

		Intent intent = getIntent();
		getPicGenericTask = new GetPicTask();
		getPicGenericTask.setListener(mTaskListener);
		TaskParams params = new TaskParams();
		// PhotoUrl takes precedence over PhotoUri. If neither extra is present, params stays
		// empty, so GetPicTask returns FAILED and the activity finishes.
		if (intent.getStringExtra("PhotoUrl") != null) {
			photo_url = intent.getStringExtra("PhotoUrl");
			showDialogGetPic(true, this.getString(R.string.wait_update));
			params.put("pic_url", photo_url);
		} else if (intent.getStringExtra("PhotoUri") != null) {
			photo_url = intent.getStringExtra("PhotoUri");
			showDialogGetPic(true, this.getString(R.string.picture_loading));
			params.put("pic_uri", photo_url);
		}

		// Any non-null Flag value hides the save button, whatever its content.
		if (intent.getStringExtra("Flag") == null) {
			saveButtonVisibility = View.VISIBLE;
		} else {
			saveButtonVisibility = View.GONE;
		}
		getPicGenericTask.execute(params);
	}

	private TaskListener mTaskListener = new TaskAdapter() {

		public String getName() {
			return "getPicGenericTask";
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The zoom layout is inflated only here, so mZoomView and mZoomControl stay null until
			// a bitmap has loaded; onDestroy and onKeyDown check for null because of this.
			if (result == TaskResult.OK) {
				setContentView(R.layout.zoom);

				mZoomControl = new DynamicZoomControl();
				mPinchZoomListener = new ZoomListener(getApplicationContext());
				mPinchZoomListener.setZoomControl(mZoomControl);

				mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
				// The view receives the zoom state before the image, and the aspect quotient is
				// read only after setImage, because it depends on the bitmap's proportions.
				mZoomView.setZoomState(mZoomControl.getZoomState());
				mZoomView.setImage(mBitmap);
				mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
				resetZoomState();
				mZoomView.setOnTouchListener(mPinchZoomListener);
				CharSequence text = ZoomActivity.this.getString(R.string.support_xpoint);
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(ZoomActivity.this, text, duration);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();

				btnBack = (Button) findViewById(R.id.btn_back_zoom);
				btnBack.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Detaches the touch listener and the zoom-state observers before
						// finishing, so the view no longer receives zoom updates.
						mZoomView.setOnTouchListener(null);
						mZoomControl.getZoomState().deleteObservers();
						finish();
					}
				});

				btnSave = (Button) findViewById(R.id.btn_save_zoom);
				btnSave.setVisibility(saveButtonVisibility);
				btnSave.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							showWaitDialog();
							downloadTheFile(ZoomActivity.this.photo_url);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
						
					}
				});
				showDialogGetPic(false, null);
			} else {
				showDialogGetPic(false, null);
				finish();
			}
		}

	};

	class GetPicTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskResult result = null;
			try {
				String url = params[0].getString("pic_url");
				String uri = params[0].getString("pic_uri");
				// A URL is checked before a URI; each branch is OK only when a non-null bitmap
				// came back, and any exception is logged and turned into FAILED.
				if (url != null) {
					mBitmap = fetchPhotoBitmap(url);
					if (mBitmap != null)
						result = TaskResult.OK;
					else
						result = TaskResult.FAILED;
				} else if (uri != null) {
					mBitmap = MediaStore.Images.Media.getBitmap(
							getContentResolver(), Uri.parse(uri));
					if (mBitmap != null)
						result = TaskResult.OK;
					else
						result = TaskResult.FAILED;
				} else {
					result = TaskResult.FAILED;
				}

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				result = TaskResult.FAILED;
			}
			return result;
		}

	}

	/**
	 * Looks up a cache file named by the MD5 of the URL and decodes it if it exists. Otherwise it
	 * downloads the image, decodes it and hands it to ImageManager.put. Every non-null result is
	 * passed through resizeBitmap with its own width and height, and null is returned when
	 * decoding fails.
	 */
	private Bitmap fetchPhotoBitmap(String url) throws WeiboException {
		photo_url = url;
		ImageManager manager = ImageManager
				.getInstanceOfImageManager(getApplicationContext());
		String ph;
		// If the cache directory cannot be created, the bare hash is used as a path relative to
		// the process's working directory.
		if (manager.createDir()) {
			ph = manager.getCachePath() + manager.getMd5(url);
		} else {
			ph = manager.getMd5(url);
		}

		Bitmap bitmap = null;
		File mFile = new File(ph);
		if (mFile.exists()) {
			bitmap = BitmapFactory.decodeFile(ph);
		} else {
			Response res = mClient.get(url);
			InputStream is = null;
			try {
				is = res.asStream();
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} catch (OutOfMemoryError e) {
					is.close();
				}
				is.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
			}
			if (bitmap != null) {
				manager.put(url, bitmap, 100);
			}
		}
		if (bitmap != null) {
			bitmap = ImageManager.getInstanceOfImageManager(this).resizeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight());
		}
		return bitmap;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mZoomView != null)
			mZoomView.setOnTouchListener(null);
		if (mZoomControl != null)
			mZoomControl.getZoomState().deleteObservers();
	}

	/**
	 * Centres the pan at 0.5/0.5 and sets zoom to 1. notifyObservers is needed so that the view
	 * redraws with the reset state.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showWaitDialog() {
		progressDialog = new ProgressDialog(ZoomActivity.this);
		progressDialog.setMessage(getString(R.string.wait_update));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.incrementProgressBy(1);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * Runs on the UI thread from the save button's click handler. Because of that, the MyHandler
	 * created here is bound to the main looper, and messages sent from the download thread are
	 * handled on the UI thread.
	 */
	private void downloadTheFile(final String strPath) {
		handler = new MyHandler();
		try {
			// For a path ending "/a/pic.JPG" this gives extension "jpg" and name "pic". When the
			// path has no ".", the second substring gets an end of -1 and throws, so the name
			// falls back to the current time in milliseconds with "jpg". The same fallback happens
			// when the last "/" comes after the last ".".
			fileExtension = strPath.substring(strPath.lastIndexOf(".") + 1, strPath.length()).toLowerCase();
			fileName = strPath.substring(strPath.lastIndexOf("/") + 1, strPath.lastIndexOf("."));
		} catch (Exception e) {
			fileName = System.currentTimeMillis() + "";
			fileExtension = "jpg";
		}

		try {
			// A repeat request for the path already recorded calls doDownloadTheFile directly on
			// the calling thread instead of starting a new thread.
			if (strPath.equals(currentFilePath)) {
				doDownloadTheFile(strPath);
				return;
			}
			currentFilePath = strPath;
			if (downloadThread == null || !downloadThread.isAlive()) {
				downloadThread = new Thread() {
					public void run() {
						try {
							doDownloadTheFile(strPath);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							progressDialog.cancel();
							sendMsg(-1);
						}
					};
				};
				downloadThread.start();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			sendMsg(-1);
		}
	}

	/**
	 * Streams the URL in 512-byte chunks to weibokong_img/<name>.<ext> on external storage and
	 * sends progress codes to MyHandler. A non-network URL, or storage that is not mounted,
	 * returns without sending any message. An existing file is never overwritten; code 3 is sent
	 * instead.
	 */
	private void doDownloadTheFile(String strPath) throws Exception {
		InputStream is = null;
		FileOutputStream fos = null;
		File myTempFile;
		URL myURL = null;

		Log.i(TAG, "getDataSource()");
		if (!URLUtil.isNetworkUrl(strPath)) {
			Log.i(TAG, "getDataSource() It's a wrong URL!");
		} else {
			myURL = new URL(strPath);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			// getContentLength returns -1 when the length is unknown, and MyHandler skips the
			// percentage in that case.
			fileSize = conn.getContentLength();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				myTempFile = new File(Environment.getExternalStorageDirectory()
						+ "/weibokong_img/" + fileName + "." + fileExtension);
				currentTempFilePath = myTempFile.getAbsolutePath();
				if (!myTempFile.exists()) {
					myTempFile.getParentFile().mkdirs();
					fos = new FileOutputStream(myTempFile);
					byte buf[] = new byte[512];
					downLoadFileSize = 0;
					sendMsg(0);
					do {
						int numread = is.read(buf);
						// read returns -1 at the end of the stream; a value of 0 also ends the
						// loop here.
						if (numread <= 0) {
							break;
						}
						fos.write(buf, 0, numread);
						downLoadFileSize += numread;
						sendMsg(1);

					} while (true);

					Log.i(TAG, "getDataSource() Download  ok...");
					progressDialog.cancel();
					progressDialog.dismiss();
					sendMsg(2);
					try {
						fos.close();
						is.close();
					} catch (Exception ex) {
						Log.e(TAG, "getDataSource() error: " + ex.getMessage(),
								ex);
					}
				} else {
					progressDialog.cancel();
					progressDialog.dismiss();
					sendMsg(3);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (mZoomView != null)
				mZoomView.setOnTouchListener(null);
			if (mZoomControl != null)
				mZoomControl.getZoomState().deleteObservers();
			if (dialogGetPic != null)
				if (!isFinishing())
					dialogGetPic.dismiss();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Requires handler to be set, which downloadTheFile does before any download starts.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	class MyHandler extends Handler {
		int size;

		/**
		 * Message codes: -1 means failure, 0 means the download started, 1 means progress, 2 means
		 * saved (with the path shown), and 3 means the file already exists.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				showToast(getString(R.string.update_failed));
				break;
			case 0:
				// There is no break here: case 0 falls through to case 1, so the first progress
				// value is computed right after the maximum is set.
				progressDialog.setMax(100);
			case 1:
				// content length may be unknown or zero
				if (fileSize > 0) {
					// For example, 1024 bytes out of 4096 gives 1024*100/4096 = 25. Integer
					// division rounds down.
					size = downLoadFileSize * 100 / fileSize;
					progressDialog.setProgress(size);
				}
				break;
			case 2:
				showToast(getString(R.string.download_success)
						+ currentTempFilePath);
				break;
			case 3:
				showToast(getString(R.string.has_exists));
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Keeps one AlertDialog and reuses it: showing dismisses any earlier instance and then shows
	 * it again, while hiding only dismisses it. Both paths skip dialog calls once the activity is
	 * finishing.
	 */
	private void showDialogGetPic(boolean isShow, String mess) {
		if (isShow) {
			if (dialogGetPic == null) {
				dialogGetPic = new AlertDialog.Builder(this).create();
			} else {
				if (!isFinishing())
					dialogGetPic.dismiss();
			}
			if (!isFinishing()) {
				dialogGetPic.show();
				LinearLayout linearLayout = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.dialog_pb, null);
				if (mess != null) {
					TextView textView = (TextView) linearLayout
							.findViewById(R.id.hold_title);
					textView.setText(mess);
				}
				// The custom layout replaces the window content only after show(), since the
				// dialog installs its own content when it is first shown.
				dialogGetPic.getWindow().setContentView(linearLayout);
			}

		} else {
			if (dialogGetPic != null) {
				if (!isFinishing())
					dialogGetPic.dismiss();
			}
		}
		// Back pressed while the dialog has focus closes it and finishes the activity. Returning
		// false still lets the dialog handle the key itself.
		dialogGetPic.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					if (dialogGetPic != null) {
						if (!isFinishing())
							dialogGetPic.dismiss();
					}
					finish();
				}
				return false;
			}
		});
	}
}

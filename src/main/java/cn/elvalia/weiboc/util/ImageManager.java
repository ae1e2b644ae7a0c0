/*
 * Two-level image loader. get first looks for a file in cache/images named after the URL's MD5.
 * Otherwise it reads the URL over HTTP or through the content resolver and, for http(s) only,
 * writes the result back with put. It is a process-wide singleton built from the application
 * context. Its constructor also fills the static default bitmaps used as placeholders, which stay
 * null until getInstanceOfImageManager has run once.
 */
package cn.elvalia.weiboc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import cn.elvalia.weiboc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Loads images by URL and keeps them as files in the app's cache dir, named by the URL's md5.
 */
public class ImageManager {
	private static final String TAG = "ImageManager";

	/** Default avatar. */
	public static Bitmap mDefaultBitmap;
	/** Default tweet picture. */
	public static Bitmap mDefaultTwittBitmap;

	private static ImageManager instance;

	private final Context mContext;
	private final File mCacheDir;

	private ImageManager(Context context) {
		// Using the application context keeps the singleton from holding on to an activity; the
		// fallback covers a context that returns none.
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		mCacheDir = new File(mContext.getCacheDir(), "images");
		mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.profile);
		mDefaultTwittBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preview_pic_loading);
	}

	public static synchronized ImageManager getInstanceOfImageManager(Context context) {
		if (instance == null) {
			instance = new ImageManager(context);
		}
		return instance;
	}

	/**
	 * Creates the cache dir; false if it cannot be made.
	 */
	public boolean createDir() {
		return mCacheDir.isDirectory() || mCacheDir.mkdirs();
	}

	/** The cache dir, ending with a separator. */
	public String getCachePath() {
		return mCacheDir.getPath() + File.separator;
	}

	/** Cache file name for a URL: its md5 in hex. */
	public String getMd5(String url) {
		try {
			// MD5 and UTF-8 are both required on every Java platform, so these exceptions are only
			// wrapped. The IOException catch covers UnsupportedEncodingException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, giving a fixed 32-character file
				// name.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the bitmap to the cache file of url.
	 */
	public void put(String url, Bitmap bitmap, int quality) {
		if (bitmap == null || !createDir()) {
			return;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(getCachePath() + getMd5(url));
			// A bitmap with alpha needs PNG, which ignores quality; opaque bitmaps go to JPEG at
			// the given quality. An existing file for the same URL is overwritten.
			bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			Log.e(TAG, "cannot cache " + url, e);
		} finally {
			close(out);
		}
	}

	/**
	 * The image at url from the file cache, else fetched (http, content or file URI) and cached;
	 * null if it cannot be loaded. Blocks: call it off the UI thread.
	 */
	public Bitmap get(String url) {
		File file = new File(getCachePath() + getMd5(url));
		if (file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			// A cached file that no longer decodes falls through to a fresh load, and that result
			// then replaces the file.
			if (bitmap != null) {
				return bitmap;
			}
		}
		InputStream in = null;
		HttpURLConnection conn = null;
		Bitmap bitmap = null;
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(30000);
				// Any status other than 200 gives null; the finally block still closes and
				// disconnects.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				in = conn.getInputStream();
			} else {
				in = mContext.getContentResolver().openInputStream(Uri.parse(url));
			}
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e(TAG, "cannot load " + url, e);
		} finally {
			close(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Local content and file URIs are not copied into the cache, so they are read again on
		// each call.
		if (bitmap != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			put(url, bitmap, 100);
		}
		return bitmap;
	}

	/**
	 * Scales the bitmap down to fit in maxWidth x maxHeight, keeping its proportions; a bitmap that
	 * already fits (or null) is returned as is.
	 */
	public Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Example: 1000x500 into 200x200 gives scale min(0.2, 0.4) = 0.2, so 200x100; Math.max
		// keeps each side at least one pixel.
		float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
		if (scale >= 1f) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}

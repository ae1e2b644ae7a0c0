/*
 * Sits in front of ImageManager for list rows. get returns a bitmap from memory, a locally read
 * one, or a placeholder while a two-thread pool fetches a remote URL. mLoading allows one download
 * per URL. The result comes back through the main-thread Handler, which clears the URL, stores the
 * bitmap in the LruCache and calls the callback.
 */
package cn.elvalia.weiboc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Avatars and tweet pictures for lists: get() answers at once from memory or with a placeholder,
 * loads a remote image in the background and reports it through ProfileImageCacheCallback on the UI
 * thread.
 */
public class ProfileImageCacheManager {

	private final ImageManager mImageManager;
	/**
	 * sizeOf is not overridden, so the limit is 60 bitmaps whatever their size.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(60);
	private final Set<String> mLoading = new HashSet<String>();
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public ProfileImageCacheManager(Context context) {
		mImageManager = ImageManager.getInstanceOfImageManager(context);
	}

	public ImageManager getImageManager() {
		return mImageManager;
	}

	/** An avatar: the default avatar stands in until it is loaded. */
	public Bitmap get(String url, ProfileImageCacheCallback callback) {
		return get(url, callback, null);
	}

	/**
	 * flag "1" marks a tweet picture, whose placeholder is the default tweet picture.
	 */
	public Bitmap get(final String url, final ProfileImageCacheCallback callback, String flag) {
		// Read after the constructor has built ImageManager, so the static defaults are already
		// set.
		Bitmap placeholder = "1".equals(flag) ? ImageManager.mDefaultTwittBitmap : ImageManager.mDefaultBitmap;
		if (url == null) {
			return placeholder;
		}
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			// A local (content or file) image is read at once.
			bitmap = mImageManager.get(url);
			if (bitmap == null) {
				return placeholder;
			}
			mCache.put(url, bitmap);
			return bitmap;
		}
		synchronized (mLoading) {
			// A URL that is already loading returns the placeholder; only the first caller's
			// callback receives the result.
			if (!mLoading.add(url)) {
				return placeholder;
			}
		}
		mExecutor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = mImageManager.get(url);
				mHandler.post(new Runnable() {
					public void run() {
						// The URL is cleared on the main thread even when loading failed, so a
						// later get can try that URL again.
						synchronized (mLoading) {
							mLoading.remove(url);
						}
						if (loaded != null) {
							mCache.put(url, loaded);
							if (callback != null) {
								callback.refresh(url, loaded);
							}
						}
					}
				});
			}
		});
		return placeholder;
	}
}

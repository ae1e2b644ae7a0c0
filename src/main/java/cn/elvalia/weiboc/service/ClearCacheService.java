package cn.elvalia.weiboc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.util.ImageManager;

import java.io.File;

/**
 * Clears the caches in the background, then stops: the stored statuses, comments and direct
 * messages (drafts stay), and the cached pictures.
 */
public class ClearCacheService extends Service {

	private static final String TAG = "ClearCacheService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			public void run() {
				try {
					WeiboConApplication.mDb.clearData();
					File[] files = new File(ImageManager.getInstanceOfImageManager(
							ClearCacheService.this).getCachePath()).listFiles();
					if (files != null) {
						for (File file : files) {
							if (file.isFile()) {
								file.delete();
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}
}

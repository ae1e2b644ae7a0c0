/*
 * runJob runs on OneShotService's worker thread. It clears the database first, then deletes every
 * plain file in the image cache folder.
 */
package cn.elvalia.weiboc.service;

import android.util.Log;

import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.util.ImageManager;

import java.io.File;

/**
 * Clears the caches in the background, then stops: the stored statuses, comments and direct
 * messages (drafts stay), and the cached pictures.
 */
public class ClearCacheService extends OneShotService {

	private static final String TAG = "ClearCacheService";

	@Override
	protected void runJob() {
		try {
			WeiboConApplication.mDb.clearData();
			File[] files = new File(ImageManager.getInstanceOfImageManager(this).getCachePath())
					.listFiles();
			// listFiles returns null when the folder is missing; subfolders are left as they are.
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and ends the job, so a database error also skips the file
			// deletion.
			Log.e(TAG, e.getMessage(), e);
		}
	}
}

/*
 * Holds process-wide singletons in static fields, filled once in onCreate before any screen runs,
 * so every screen and adapter reads the same API client, preferences, databases and image caches.
 * The static helpers for the current account read and write the default shared preferences, so
 * they work only after onCreate has set mPref and mApi. getKeys reaches the backend control object
 * through the application context kept in mContext.
 */
package cn.elvalia.weiboc;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.FollowerDatabase;
import cn.elvalia.weiboc.data.db.UserInfoDatabase;
import cn.elvalia.weiboc.data.db.WeiboConDatabase;
import cn.elvalia.weiboc.util.ImageManager;
import cn.elvalia.weiboc.util.ProfileImageCacheManager;

import bravelio.Weibo;

/**
 * Process-wide state shared by every screen: the API client, preferences, databases and image
 * caches, all set up in onCreate, and the current account id and screen name (kept in the
 * preferences "current_user_id" and "current_user_screenname").
 */
public class WeiboConApplication extends Application {

	public static Weibo mApi;
	public static SharedPreferences mPref;
	public static WeiboConDatabase mDb;
	public static FollowerDatabase fDb;
	public static UserInfoDatabase uDb;
	public static ImageManager mImageManager;
	public static ProfileImageCacheManager mProfileImageCacheManager;

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// the screens' code calls the network on the UI thread, as written for old Android
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		// The application object itself, which lives as long as the process, is what getKeys hands
		// to the control object.
		mContext = this;
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mApi = new Weibo();
		mDb = WeiboConDatabase.getInstance(this);
		fDb = FollowerDatabase.getInstance(this);
		uDb = UserInfoDatabase.getInstance(this);
		mImageManager = ImageManager.getInstanceOfImageManager(this);
		mProfileImageCacheManager = new ProfileImageCacheManager(this);
	}

	/**
	 * The device key the backend assigned to this phone; registers the phone first if none is
	 * stored yet (see ElvaliaMBlogControl.getKeys).
	 */
	public static String getKeys() {
		return ElvaliaMBlogControl.getInstance(mContext).getKeys();
	}

	/**
	 * The current account id, falling back to the API client's user id.
	 */
	public static String getMyselfId() {
		// The stored id wins; mApi.getUserId() is only returned when no id has been stored yet.
		return mPref.getString("current_user_id", mApi.getUserId());
	}

	public static void setMyselfId(UserToken user) {
		// commit writes before returning, so the new id is stored by the time later reads run.
		mPref.edit().putString("current_user_id", user.getUser_id()).commit();
	}

	public static String getMyselfScreenName() {
		// An empty string, not null, means no screen name has been stored.
		return mPref.getString("current_user_screenname", "");
	}

	public static void setMyselfScreenName(String screenName) {
		mPref.edit().putString("current_user_screenname", screenName).commit();
	}
}

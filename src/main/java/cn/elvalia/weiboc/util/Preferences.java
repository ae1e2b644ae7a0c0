/*
 * Gathers string constants that name stored settings and saved state, such as refresh times,
 * notification choices, image and font options, the current user, location values and access
 * credentials. The class holds only these constants and no logic. Keeping each name in one
 * constant lets every reader and writer of a setting use the same spelling.
 */
package cn.elvalia.weiboc.util;

public class Preferences {

	public static final String TWEET_PREVIEW_IMAGE = "tweet_preview_image";
	public static final String TWEET_STATUS_IMAGE = "tweet_status_image";
	public static final String USERNAME_KEY = "username";
	public static final String LAST_USERNAME_REFRESH_KEY = "last_username_refresh";
	public static final String CHECK_VERSION = "check_version";
	public static final String CHECK_TIME = "check_time";
	/**
	 * The LAST_*_REFRESH names in this block follow one pattern, one per list: usernames, tweets,
	 * direct messages, followers and channels.
	 */
	public static final String LAST_TWEET_REFRESH_KEY = "last_tweet_refresh";
	public static final String LAST_DM_REFRESH_KEY = "last_dm_refresh";
	public static final String NETWORK_TYPE = "network_type";
	public static final String LAST_FOLLOWERS_REFRESH_KEY = "last_followers_refresh";
	public static final String LAST_CHANNEL_REFRESH_KEY = "last_channel_refresh";
	public static final String CHECK_UPDATES_KEY = "check_updates";
	public static final String USE_PROFILE_IMAGE = "use_profile_image";
	public static final String CHECK_UPDATE_INTERVAL_KEY = "check_update_interval";
	public static final String TIMELINE_ONLY_KEY = "timeline_only";
	public static final String REPLIES_ONLY_KEY = "replies_only";
	public static final String DM_ONLY_KEY = "dm_only";
	public static final String NEW_STATUS_KEY = "new_status";
	public static final String NEW_FANS_KEY = "new_fans";
	public static final String MENTION_ME_KEY = "mention_me";
	public static final String WEIBO_ACTIVITY_STATE_KEY = "weibo_activity_state";
	public static final String SKIN_SETTING = "skin_setting";
	public static String RINGTONE_KEY = "ringtone";
	/**
	 * Despite the KEY suffix, this value is the content URI of the system notification sound, not
	 * the name of a stored entry.
	 */
	public static final String RINGTONE_DEFAULT_KEY = "content://settings/system/notification_sound";
	public static final String VIBRATE_KEY = "vibrate";
	public static final String PUBLISH_WEIBO = "publish_weibo";
	public static final String FORWORD_WEIBO = "forword_weibo";
	public static final String KEYS = "keys";
	public static final String FONT_SIZE = "font_size";
	public static final String RT_PREFIX_KEY = "rt_prefix";
	public static final String RT_INSERT_APPEND = "rt_insert_append";
	public static final String ACTIVIY_MSG = "activity_msg";
	public static final String PHOTO_PREVIEW = "photo_preview";
	/**
	 * The stored string is photo_clean_size, so it differs from the constant's name. Search for
	 * that string when tracing saved data.
	 */
	public static final String CACHE_SIZE = "photo_clean_size";
	public static final String ACTIVIY_TIME = "activity_time";
	/**
	 * The current user's id and screen name are two separate entries, so updating one does not
	 * change the other.
	 */
	public static final String CURRENT_USER_ID = "current_user_id";
	public static final String CURRENT_USER_SCREEN_NAME = "current_user_screenname";
	public static final String GPS_TURNER = "gps_turner";
	public static final String GPS_LONGITUDE = "gps_longitude";
	public static final String GPS_LATITUDE = "gps_latitude";
	/**
	 * The token and its secret are stored under two separate names, accesstoken and access_secret.
	 */
	public static final String ACCESSTOKEN = "accesstoken";
	public static final String ACCESSTOKEN_SECRET = "access_secret";
	public static final String USER_TYPE = "user_type";
	
	public static final String UPLOAD_PHOTO = "upload_photo";
	public static final String FORCE_SHOW_ALL_IMAGE = "force_show_all_image";
}

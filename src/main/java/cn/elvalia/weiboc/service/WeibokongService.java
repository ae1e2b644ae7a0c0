/*
 * Each start first sets the next alarm, then runs check on its own thread and stops. check reads
 * each "REMIND" switch and passes the API the newest stored id as a lower bound. It stores what
 * comes back through WeiboConDatabase and keeps the counts the database returns. notify turns
 * those counts into a single notification, and the static helpers cancel the alarm or the
 * notification from outside.
 */
package cn.elvalia.weiboc.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import cn.elvalia.weiboc.R;
import cn.elvalia.weiboc.WeiboConApplication;
import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.data.Dm;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.data.db.WeiboConDatabase;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Preferences;
import cn.elvalia.weiboc.util.Utils;

import java.util.ArrayList;
import java.util.List;

import bravelio.DirectMessage;
import bravelio.Paging;
import bravelio.Status;
import bravelio.Weibo;

/**
 * Background check for new items of the current account. Each start fetches what the "REMIND"
 * preferences ask for (new statuses, mentions, comments, direct messages, followers), stores it as unread,
 * posts one notification when something new came, and sets an alarm that starts the service again
 * after check_update_interval minutes. unschedule cancels that alarm.
 */
public class WeibokongService extends Service {

	private static final String TAG = "WeibokongService";

	/**
	 * One fixed id, so each new notification replaces the previous one and cancelNotification
	 * removes it.
	 */
	public static final int STATUS_NOTIFICATION_ID = 1;

	private static final String CHANNEL_ID = "weibokong";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Setting the alarm before the check books the next run even when the check fails or
		// returns early.
		schedule(this);
		new Thread() {
			public void run() {
				try {
					check();
				} catch (Exception e) {
					// Any error is logged, and the service still stops.
					Log.e(TAG, e.getMessage(), e);
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private static PendingIntent alarmIntent(Context context) {
		// The same request code and Intent each time let schedule replace the pending alarm and
		// let unschedule find it. Newer Android versions require a mutability flag on a
		// PendingIntent.
		return PendingIntent.getService(context, 0, new Intent(context, WeibokongService.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void schedule(Context context) {
		int minutes;
		try {
			// The interval is stored as text in minutes; a missing value gives "15" and
			// non-numeric text also falls back to 15. With "30", the alarm fires 1,800,000 ms
			// later.
			minutes = Integer.parseInt(WeiboConApplication.mPref.getString(
					Preferences.CHECK_UPDATE_INTERVAL_KEY, "15"));
		} catch (NumberFormatException e) {
			minutes = 15;
		}
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The long multiplication avoids int overflow. ELAPSED_REALTIME does not wake a sleeping
		// device, so a due check may wait until the device wakes.
		alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + minutes * 60000L,
				alarmIntent(context));
	}

	public static void unschedule(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(alarmIntent(context));
	}

	public static void cancelNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(STATUS_NOTIFICATION_ID);
	}

	private void check() throws Exception {
		Weibo api = WeiboConApplication.mApi;
		String owner = WeiboConApplication.getMyselfId();
		// Without an API object, an account or a network, nothing is fetched and no notification
		// is posted; the alarm set earlier stays.
		if (api == null || owner == null || !Utils.isNetworkAvailable(this)) {
			return;
		}
		WeiboConDatabase db = WeiboConApplication.mDb;
		SharedPreferences remind = getSharedPreferences("REMIND", Context.MODE_PRIVATE);

		int tweets = 0;
		int mentions = 0;
		int comments = 0;
		int dms = 0;
		int fans = 0;
		// New statuses are off by default, while the other kinds default to on; comments use the
		// "comments_only" key.
		if (remind.getBoolean(Preferences.NEW_STATUS_KEY, false)) {
			List<Status> list = api.getFriendsTimeline(since(db.fetchMaxTweetId(owner, StatusTable.TYPE_HOME)));
			if (list != null && list.size() > 0) {
				// The count is what the database reports as unread, not the list size.
				tweets = db.addNewTweetsAndCountUnread(toTweets(list), owner, StatusTable.TYPE_HOME);
			}
		}
		if (remind.getBoolean(Preferences.MENTION_ME_KEY, true)) {
			List<Status> list = api.getMentions(since(db.fetchMaxTweetId(owner, StatusTable.TYPE_MENTION)));
			if (list != null && list.size() > 0) {
				mentions = db.addNewTweetsAndCountUnread(toTweets(list), owner, StatusTable.TYPE_MENTION);
			}
		}
		if (remind.getBoolean("comments_only", true)) {
			List<bravelio.Comment> list = api.getCommentsToMe(since(db.fetchMaxCommentId()));
			if (list != null && list.size() > 0) {
				List<Comment> news = new ArrayList<Comment>();
				for (bravelio.Comment comment : list) {
					news.add(Comment.create(comment));
				}
				comments = db.addNewCommentsUnread(news);
			}
		}
		if (remind.getBoolean(Preferences.DM_ONLY_KEY, true)) {
			List<DirectMessage> list = api.getDirectMessages(since(db.fetchMaxDmId(false)));
			if (list != null && list.size() > 0) {
				List<Dm> news = new ArrayList<Dm>();
				for (DirectMessage message : list) {
					news.add(Dm.create(message, false));
				}
				dms = db.addNewDmsAndCountUnread(news);
			}
		}
		if (remind.getBoolean(Preferences.NEW_FANS_KEY, true)) {
			// The follower count of the last check is kept per account; the first check only records it.
			String key = "followers_" + ConfigUtil.currentUserType + "_" + owner;
			int count = api.verifyCredentials().getFollowersCount();
			// Stored 100 and now 103 gives 3; now 98 gives 0, because max keeps a drop from
			// counting.
			fans = Math.max(0, count - WeiboConApplication.mPref.getInt(key, count));
			// commit writes synchronously, which is acceptable on this worker thread.
			WeiboConApplication.mPref.edit().putInt(key, count).commit();
		}
		notify(tweets, mentions, comments, dms, fans);
	}

	/**
	 * A null id leaves the Paging without a since id, so the request has no lower bound.
	 */
	private static Paging since(String sinceId) {
		Paging paging = new Paging();
		if (sinceId != null) {
			paging.setSinceId(sinceId);
		}
		return paging;
	}

	private static ArrayList<Tweet> toTweets(List<Status> statuses) {
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		for (Status status : statuses) {
			// No counts are passed, so retweet and comment counts stay null.
			tweets.add(Tweet.create(status, null));
		}
		return tweets;
	}

	/**
	 * One notification for everything new; a tap opens the home screen on the tab of the first
	 * kind that came, mentions before comments before direct messages.
	 */
	private void notify(int tweets, int mentions, int comments, int dms, int fans) {
		// When nothing came, no notification is posted and any earlier one stays.
		if (tweets + mentions + comments + dms + fans == 0) {
			return;
		}
		// Stays null when only tweets or fans came.
		String tab = null;
		// Kept only when tweets alone came.
		int title = R.string.service_new_weibo_updates;
		StringBuilder text = new StringBuilder();
		// The checks run from lowest to highest priority. Each later match overrides the title and
		// tab and inserts its text at the front, so the text reads tweets, mentions, comments,
		// messages, fans, while the title and tab come from the highest kind present. Two tweets
		// and one comment give the comment title, tab "comment", and the tweets text followed by
		// the comments text.
		if (fans > 0) {
			title = R.string.service_new_fans_updates;
			text.insert(0, getString(R.string.service_x_new_fans, fans) + " ");
		}
		if (dms > 0) {
			tab = "dm";
			title = R.string.service_new_direct_message_updates;
			text.insert(0, getString(R.string.service_x_new_direct_messages, dms) + " ");
		}
		if (comments > 0) {
			tab = "comment";
			title = R.string.service_new_comment_updates;
			text.insert(0, getString(R.string.service_x_new_comments, comments) + " ");
		}
		if (mentions > 0) {
			tab = "atme";
			title = R.string.service_new_mention_updates;
			text.insert(0, getString(R.string.service_x_new_mentions, mentions) + " ");
		}
		if (tweets > 0) {
			text.insert(0, getString(R.string.service_x_new_tweets, tweets) + " ");
		}

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8 and later need a channel; creating one that already exists again leaves it
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		PendingIntent open = PendingIntent.getActivity(this, 0,
				HomeActivity.createPendingIntent(this, tab),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Auto cancel removes the notification when it is tapped.
		Notification notification = builder
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(title))
				.setContentText(text.toString().trim())
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		nm.notify(STATUS_NOTIFICATION_ID, notification);
	}
}

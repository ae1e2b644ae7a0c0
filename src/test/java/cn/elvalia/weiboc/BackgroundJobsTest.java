/*
 * Checks the app's background work under Robolectric: WeibokongService's notifications and the
 * REMIND flags that turn them off, ObtainFollowingService's following sync when home opens, the
 * unread summary toast, the limit on network-loss toasts, and the crash handler that screens
 * install. Each test starts from TestSupport.server. runService builds and starts WeibokongService
 * and idles until it stops itself, so results are read only after a full pass. Mentions are posted
 * to the Store from StandInServer before the service runs, so the service has something to find.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;

import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.data.User;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.service.ObtainFollowingService;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.util.UncaughtExceptionHandler;
import cn.elvalia.weiboc.util.Utils;
import standin.StandInServer;
import standin.Store;

/** The background notification service, following sync, unread summary, network-loss toast, crash handler. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	/**
	 * The test application, used for system services, preferences and string resources.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		TestSupport.server();
	}

	/**
	 * The shadow of this manager records notifications by id, which the tests read back.
	 */
	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void runService() {
		// startCommand with flags 0 and start id 1 delivers a single start, as the system would.
		ServiceController<WeibokongService> s = Robolectric.buildService(WeibokongService.class).create().startCommand(0, 1);
		// Polls until the service calls stopSelf, which marks the end of its fetch-and-notify
		// pass.
		TestSupport.idleUntil(() -> shadowOf(s.get()).isStoppedBySelf());
	}

	@Test
	public void newMentionIsNotifiedAndTheTapOpensTheMentionsTab() {
		TestSupport.signIn("sina", "zhangsan", "123456");
		Store store = StandInServer.store();
		// The nanoTime suffix keeps each posted mention text distinct from earlier posts.
		store.post(store.account("sina", "1002"), "@张三 后台提醒 " + System.nanoTime(), null);
		runService();
		Notification n = shadowOf(nm()).getNotification(WeibokongService.STATUS_NOTIFICATION_ID);
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("@我"));
		// The intent saved behind the PendingIntent must resolve to HomeActivity with the atme tab
		// requested.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		assertEquals("atme", tap.getStringExtra("TYPEMESSAGE"));
		// Making account 2132263041 follow 1001 for one pass gives the signed-in user one new fan;
		// the friend is removed again so the store is left as it was.
		store.account("sina", "2132263041").friends.add("1001");
		runService();
		store.account("sina", "2132263041").friends.remove("1001");
		n = shadowOf(nm()).getNotification(WeibokongService.STATUS_NOTIFICATION_ID);
		// The second notification replaces the first under the same id and reports exactly one new
		// fan.
		assertEquals(app.getString(R.string.service_x_new_fans, 1), n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void remindPrefsOffFetchAndNotifyNothing() {
		TestSupport.signIn("sina", "zhangsan", "123456");
		// Every REMIND flag is turned off, written with commit so the values are stored before the
		// service reads them.
		app.getSharedPreferences("REMIND", 0).edit().putBoolean("new_status", false).putBoolean("mention_me", false)
				.putBoolean("comments_only", false).putBoolean("dm_only", false).putBoolean("new_fans", false).commit();
		Store store = StandInServer.store();
		store.post(store.account("sina", "1002"), "@张三 不提醒 " + System.nanoTime(), null);
		runService();
		assertNull(shadowOf(nm()).getNotification(WeibokongService.STATUS_NOTIFICATION_ID));
		// With all reminders off, the service neither notifies nor stores the mention in the local
		// status table.
		assertEquals(0, WeiboConApplication.mDb.fetchAllTweets("1001", StatusTable.TYPE_MENTION).getCount());
	}

	@Test
	public void homeOpenSyncsFollowingsAndSummarisesUnread() {
		Intent home = TestSupport.signIn("sina", "zhangsan", "123456");
		Store store = StandInServer.store();
		store.post(store.account("sina", "1002"), "@张三 未读 " + System.nanoTime(), null);
		runService();
		// Counts mentions the service stored for user 1001 that are still unread; the toast
		// checked later must carry this number.
		int unread = WeiboConApplication.mDb.fetchUnreadCount("1001", StatusTable.TYPE_MENTION);
		assertTrue(unread > 0);
		// check_updates is switched on before home opens, and opening home is then expected to
		// start the following sync.
		WeiboConApplication.mPref.edit().putBoolean("check_updates", true).commit();
		HomeActivity h = (HomeActivity) TestSupport.open(home);
		Intent sync;
		while ((sync = shadowOf(app).getNextStartedService()) != null && !ObtainFollowingService.class.getName().equals(sync.getComponent().getClassName()));
		// The service is driven with the intent that home sent, so its extras reach
		// onStartCommand.
		ObtainFollowingService s = Robolectric.buildService(ObtainFollowingService.class, sync).create().startCommand(0, 1).get();
		TestSupport.idleUntil(() -> shadowOf(s).isStoppedBySelf());
		Set<String> want = new HashSet<String>(), got = new HashSet<String>();
		for (Store.Account a : store.friends(store.account("sina", "1001"))) want.add(a.id);
		for (User u : WeiboConApplication.uDb.getMyFollowingUsers("1001", "sina")) got.add(u.id);
		// Local following users must equal the Store's friends of 1001 as sets, so order and
		// duplicates do not matter.
		assertEquals(want, got);
		((GridView) h.findViewById(R.id.gvTopBar)).performItemClick(null, 0, 0);
		// Tapping the first top-bar item must show a toast with the unread count formatted into
		// service_x_new_mentions.
		TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(app.getString(R.string.service_x_new_mentions, unread)));
	}

	@Test
	public void networkLossToastsAtMostThreeTimesAndStopsChecks() {
		WeiboEntryActivity grid = Robolectric.buildActivity(WeiboEntryActivity.class).setup().get();
		// Resets the shared static counter so that toasts from earlier tests do not use up the
		// limit.
		Utils.notifyCount = 0;
		// A null active network makes the device appear offline to the connectivity broadcasts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildService(WeibokongService.class).create().startCommand(0, 1);
		int before = ShadowToast.shownToastCount();
		// Five broadcasts are sent, but only three toasts are expected.
		for (int i = 0; i < 5; i++) grid.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, ShadowToast.shownToastCount() - before);
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// No alarm is left scheduled once the network is lost.
		assertNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	@Test
	public void crashHandlerInstalledByScreensLogsTheCrash() throws Exception {
		// Only building the screen installs the handler; the test never sets it itself.
		Robolectric.buildActivity(WeiboEntryActivity.class).setup();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
		RuntimeException boom = new RuntimeException("boom");
		// A plain thread whose exception goes to the default handler instead of the test.
		Thread t = new Thread(() -> {
			throw boom;
		});
		t.start();
		// join waits for the thread to end, so the handler has run before the logs are read.
		t.join();
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UncaughtException"))
			logged |= item.throwable == boom && item.msg.contains(WeiboEntryActivity.class.getName());
		assertTrue(logged);
	}
}

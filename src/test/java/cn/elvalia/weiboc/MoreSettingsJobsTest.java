/*
 * Drives the More tab, the settings screen, the background chooser, the about and guide screens
 * and sign-out, clicking views and menu items as a user would. Each test then checks what is left
 * behind: started intents, preferences, files, alarms and notifications. The static helpers are
 * shared steps. menu fills a real options menu and clicks the item with a given title, and open
 * takes the next started intent and brings its activity up. alarms reads the alarm shadow, and
 * clearCache confirms the clear-cache dialog and waits for the outcome toast. Every test first
 * runs TestSupport.server() in start.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.service.ClearCacheService;
import cn.elvalia.weiboc.service.WeibokongService;
import cn.elvalia.weiboc.util.Utils;

/** The More tab and what it opens: settings, background, about, guide, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsJobsTest {

	@Before
	public void start() {
		// Runs before every test, so each one begins from what TestSupport.server() sets up;
		// PubTabJobsTest calls it again to undo TestSupport.offline().
		TestSupport.server();
	}

	/** Chooses the options-menu entry with this title, as the user does. */
	static void menu(Activity a, int title) {
		// A new RoboMenu is filled by the activity's own onCreateOptionsMenu, so only items that
		// activity really offers can be found.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			// getTitle returns a CharSequence, so the titles are compared by content with
			// contentEquals rather than with equals.
			if (a.getString(title).contentEquals(item.getTitle())) {
				// Clicking through the shadow dispatches the item's id to the activity's item
				// handling, as a real tap would.
				shadowOf(a).clickMenuItem(item.getItemId());
				return;
			}
		}
		// Reached only when no item carried the title; the message names the title that was looked
		// for.
		throw new AssertionError("no menu item " + a.getString(title));
	}

	/**
	 * Pops the next intent that from started and checks that its explicit component is cls. It
	 * then builds and sets up that activity with the same intent, so its extras arrive. It throws
	 * if nothing was started or the intent has no component.
	 */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * Alarm manager of the test application, whose shadow lists the alarms the app's services have
	 * scheduled.
	 */
	static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void moreTabRowsOpenTheirScreens() {
		HomeActivity h = (HomeActivity) TestSupport.open(TestSupport.signIn("sina", "zhangsan", "123456"));
		// The fourth radio button selects the More tab; its content is then opened directly from
		// the tab intent so its list can be reached.
		h.findViewById(R.id.radio_button4).performClick();
		Activity more = TestSupport.open(HomeJobsTest.tabIntent(h, HomeActivity.TAB_MORE));
		ListView rows = more.findViewById(R.id.moreItemsListView);
		// Expected target of each row by position: account management, then two profile rows, then
		// preferences, edit, guide and about.
		String[] screens = {AccountManageActivity.class.getName(), ProfileActivity.class.getName(), ProfileActivity.class.getName(),
				PreferencesActivity.class.getName(), EditActivity.class.getName(), GuideActivity.class.getName(), AboutActivity.class.getName()};
		while (shadowOf(more).getNextStartedActivity() != null);
		// The drain loop just above empties the intents started while opening the home and More
		// screens, so each read below sees only that row's intent.
		for (int i = 0; i < screens.length; i++) {
			// performItemClick with a null view fires the list's item listener for position i with
			// id i.
			rows.performItemClick(null, i, i);
			Intent next = shadowOf(more).getNextStartedActivity();
			// Some rows start an implicit intent with no component; the package manager then tells
			// which activity would answer it.
			String cls = next.getComponent() != null ? next.getComponent().getClassName()
					: h.getPackageManager().resolveActivity(next, 0).activityInfo.name;
			assertEquals("row " + i, screens[i], cls);
		}
	}

	/** Clears the cache from the settings as the user does and waits for the toast. */
	static void clearCache(PreferencesActivity p, int toast) {
		// Sending the click through onPreferenceTreeClick raises the same confirmation dialog that
		// a tap on the clear_cache item raises.
		p.onPreferenceTreeClick(p.getPreferenceScreen(), p.findPreference("clear_cache"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The outcome arrives later, so the loop idles until the latest toast matches; the
		// caller's toast id says whether success or failure is expected.
		TestSupport.idleUntil(() -> p.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void settingsFromGridSetRemindClearCacheAndManageUpdateChecks() throws Exception {
		ActivityController<WeiboEntryActivity> c = ChannelTileJobsTest.grid();
		// ManagerBlog opens preferences for a result; its intent i is kept both to build more
		// preference screens and to hand the result back later.
		c.get().findViewById(R.id.ManagerBlog).performClick();
		Intent i = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class, i).setup().get();
		p.onPreferenceTreeClick(p.getPreferenceScreen(), p.findPreference("remind_category"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing the first remind category and confirming it must store new_status as true in
		// the REMIND preferences.
		d.getListView().performItemClick(null, 0, 0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is drained so that work posted by the dialog finishes before the
		// preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.getSharedPreferences("REMIND", 0).getBoolean("new_status", false));
		// pictures in the picture cache, lists and pictures under /weibokong/ on the card
		File pic = new File(WeiboConApplication.mImageManager.getCachePath(), "pic.jpg");
		// One file sits in the picture cache and one under weibokong on external storage; a
		// successful clear must remove both.
		File list = new File(Environment.getExternalStorageDirectory(), "weibokong/list.xml");
		for (File f : new File[] {pic, list}) {
			f.getParentFile().mkdirs();
			new FileOutputStream(f).close();
		}
		// With storage reported removed, clearing shows the failure toast; a separate screen built
		// from the same intent runs this, which leaves p for the successful runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clearCache(Robolectric.buildActivity(PreferencesActivity.class, i).setup().get(), R.string.clear_pic_cache_faired);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		clearCache(p, R.string.clear_pic_cache_sucsses);
		assertFalse(pic.exists() || list.exists());
		// a second clearing on the same screen clears again
		new FileOutputStream(pic).close();
		// Resetting the toast stops idleUntil from passing on the earlier success toast, so it
		// must see a new one from this second clearing.
		ShadowToast.reset();
		clearCache(p, R.string.clear_pic_cache_sucsses);
		assertFalse(pic.exists());
		((CheckBoxPreference) p.findPreference("check_updates")).setChecked(true);
		// Handing p's result code back to the grid makes it act on check_updates; with the box on,
		// the grid starts WeibokongService.
		shadowOf(c.get()).receiveResult(i, shadowOf(p).getResultCode(), null);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WeibokongService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records the start, so the service is created and given a command by
		// hand; that command schedules the alarm checked next.
		Robolectric.buildService(WeibokongService.class, service).create().startCommand(0, 1);
		assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
		((CheckBoxPreference) p.findPreference("check_updates")).setChecked(false);
		// With check_updates off, the same result handling cancels the alarm, leaving none
		// scheduled.
		shadowOf(c.get()).receiveResult(i, shadowOf(p).getResultCode(), null);
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
	}

	@Test
	public void fontSizeChangeIsBroadcastToOpenLists() {
		ActivityController<WeiboEntryActivity> c = ChannelTileJobsTest.grid();
		// A browse tile of user type 5 is subscribed, and tapping it opens a tweet list.
		ChannelTileJobsTest.subscribe(c.get(), "browse5", "随便看看", "sina", 5);
		Activity list = ChannelTileJobsTest.tap(c, "browse5", 5);
		ListView l = list.findViewById(R.id.tweet_list);
		// Rows appear only after the list loads, and a screen-name view must exist before its size
		// can be checked.
		TestSupport.idleUntil(() -> l.findViewById(R.id.tweet_screen_name) != null);
		menu(list, R.string.omenu_settings);
		PreferencesActivity p = open(list, PreferencesActivity.class);
		((ListPreference) p.findPreference("font_size")).setValue("26");
		// The expected size is 26sp in pixels for the test display metrics, which is the unit
		// getTextSize reports.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 26, list.getResources().getDisplayMetrics());
		// The list stays open the whole time, so the new size has to reach it without the list
		// being rebuilt.
		TestSupport.idleUntil(() -> ((TextView) l.findViewById(R.id.tweet_screen_name)).getTextSize() == px);
	}

	@Test
	public void chosenBackgroundStaysAfterRestart() throws Exception {
		ActivityController<WeiboEntryActivity> c = ChannelTileJobsTest.grid();
		menu(c.get(), R.string.omenu_changebg);
		ChangeBackgroundActivity cb = open(c.get(), ChangeBackgroundActivity.class);
		((GridView) cb.findViewById(R.id.bgGrid)).performItemClick(null, 2, 2);
		// Picking grid position 2 stores "2" as bgIds in CURRENTSTYLE; the default "0" is read
		// until the save lands.
		TestSupport.idleUntil(() -> "2".equals(c.get().getSharedPreferences("CURRENTSTYLE", 0).getString("bgIds", "0")));
		// A newly built entry activity reads bgIds and shows the matching Utils.BACKGROUNDIDS
		// resource as its layout background.
		WeiboEntryActivity again = Robolectric.buildActivity(WeiboEntryActivity.class).setup().get();
		assertEquals(Utils.BACKGROUNDIDS[2], shadowOf(again.findViewById(R.id.entry_layout).getBackground()).getCreatedFromResId());
		// A 4x4 PNG in the files directory plays the part of a picture the user picks.
		File img = new File(c.get().getFilesDir(), "mine.png");
		android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(img));
		menu(c.get(), R.string.omenu_changebg);
		cb = open(c.get(), ChangeBackgroundActivity.class);
		// HeaderSave on the background screen starts a picker for a result.
		cb.findViewById(R.id.HeaderSave).performClick();
		Intent pick = shadowOf(cb).getNextStartedActivityForResult().intent;
		// Returning the file URI stores its path as bgIds, and a new entry activity then shows a
		// BitmapDrawable rather than a resource.
		shadowOf(cb).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		TestSupport.idleUntil(() -> img.getPath().equals(c.get().getSharedPreferences("CURRENTSTYLE", 0).getString("bgIds", "0")));
		again = Robolectric.buildActivity(WeiboEntryActivity.class).setup().get();
		assertTrue(again.findViewById(R.id.entry_layout).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
	}

	@Test
	public void aboutAndGuideFromTheMenu() {
		ActivityController<WeiboEntryActivity> c = ChannelTileJobsTest.grid();
		menu(c.get(), R.string.omenu_about);
		AboutActivity about = open(c.get(), AboutActivity.class);
		String text = ((TextView) about.findViewById(R.id.about)).getText().toString();
		// The about text must hold the app name and the version string 1.0.
		assertTrue(text, text.contains(about.getString(R.string.app_name)) && text.contains("1.0"));
		menu(c.get(), R.string.guide_title);
		GuideActivity guide = open(c.get(), GuideActivity.class);
		android.widget.ViewFlipper f = guide.findViewById(R.id.flipper);
		// One click per flipper child steps through every page; after the last page the guide
		// finishes and starts no other screen.
		for (int n = 0; n < f.getChildCount(); n++) f.performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	@Test
	public void signOutClearsCachesCancelsNotificationAndReturnsToGrid() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<WeiboEntryActivity> c = ChannelTileJobsTest.grid();
		String tile = null;
		// Keeps the user id of the last sina entry of type 6 in blog.xml, which tap then opens as
		// a type 6 tile.
		for (cn.elvalia.weiboc.data.UserToken t : cn.elvalia.weiboc.util.XMLUtil.parseXML("blog.xml", app))
			if (t.getUserType() == 6 && "sina".equals(t.getChannel())) tile = t.getUser_id();
		Activity list = ChannelTileJobsTest.tap(c, tile, 6);
		String owner = WeiboConApplication.getMyselfId();
		// Waits until the database holds tweets for the signed-in owner, so their later removal
		// can be observed.
		TestSupport.idleUntil(() -> WeiboConApplication.mDb.fetchAllTweets(owner, 5).getCount() > 0);
		File pic = new File(WeiboConApplication.mImageManager.getCachePath(), "cached");
		pic.getParentFile().mkdirs();
		new FileOutputStream(pic).close();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One run of WeibokongService schedules the alarm; after it stops itself, a notification
		// is posted under its status id for sign-out to cancel.
		WeibokongService checks = Robolectric.buildService(WeibokongService.class).create().startCommand(0, 1).get();
		TestSupport.idleUntil(() -> shadowOf(checks).isStoppedBySelf());
		nm.notify(WeibokongService.STATUS_NOTIFICATION_ID, new Notification.Builder(app, "t").setSmallIcon(R.drawable.icon).build());
		menu(list, R.string.omenu_signout);
		// The neutral button leaves the user signed in, so the alarm must still be scheduled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
		menu(list, R.string.omenu_signout);
		// The positive button signs out, cancelling the alarm and the status notification.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
		assertEquals(0, nm.getActiveNotifications().length);
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(WeiboEntryActivity.class.getName(), back.getComponent().getClassName());
		// The grid is started again with the finish extra and FLAG_ACTIVITY_CLEAR_TOP, so the
		// screens above it are dropped.
		assertTrue(back.getBooleanExtra("finish", false) && (back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Intent clear = shadowOf(app).getNextStartedService();
		assertEquals(ClearCacheService.class.getName(), clear.getComponent().getClassName());
		// Sign-out only starts ClearCacheService, so it is run by hand; the test passes once the
		// owner's tweets and the cached picture are gone.
		Robolectric.buildService(ClearCacheService.class, clear).create().startCommand(0, 1);
		TestSupport.idleUntil(() -> WeiboConApplication.mDb.fetchAllTweets(owner, 5).getCount() == 0 && !pic.exists());
	}
}

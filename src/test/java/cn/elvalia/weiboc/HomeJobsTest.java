/*
 * Covers the home screen of a signed-in account under Robolectric. Static helpers sign in, open
 * the intents that activities start, reach the activity a home tab embeds, and read, long-press or
 * click rows of a tweet list; MessageJobsTest imports the same helpers. Each test registers a
 * fresh account in the shared Store, posts, comments or follows through the store, signs in, and
 * then waits until the list shows what the store holds. Texts carry System.nanoTime() so that rows
 * written by earlier tests on the same store cannot satisfy a check.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import cn.elvalia.weiboc.activity.ChannelActivity;
import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.activity.LoginActivity;
import cn.elvalia.weiboc.activity.MessageActivity;
import cn.elvalia.weiboc.activity.MoreActivity;
import cn.elvalia.weiboc.activity.square.SearchActivity;
import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.adapter.CommentArrayAdapter;
import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.util.ConfigUtil;
import standin.Store;

/** Home tabs and card bar, following the official account, home timeline, acting on a status, favourites. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Calls TestSupport.server() on every access, so any helper that reaches the store also has
	 * the server ready; signIn without follow calls it for that reason alone.
	 */
	static Store store() {
		TestSupport.server();
		return standin.StandInServer.store();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fresh account on the server, known by its phone number, so no other test's state touches it. */
	static Store.Account fresh(String channel) {
		// The phone is "139" followed by the nanoTime remainder modulo 100000000; for example a
		// nanoTime of 123456789012 gives "13956789012". The password pw1234 is what every test
		// signs in with.
		return store().register(channel, "139" + System.nanoTime() % 100000000L, "pw1234");
	}

	/** Signs in; without follow, through LoginActivity's password form with its "follow the official account" box cleared. */
	static Intent signIn(String channel, String name, String password, boolean follow) {
		// With follow, the shared TestSupport.signIn is used; otherwise the login form is filled
		// in here so that the follow box can be cleared, which is how
		// followsOfficialAccountAfterFirstSignInConfirmed gets the follow dialog on home.
		if (follow) return TestSupport.signIn(channel, name, password);
		store();
		// The channel's config is set up before LoginActivity is built, so the form signs in to
		// that channel.
		ConfigUtil.getInstance(channel);
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_username)).setText(name);
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		((CheckBox) login.findViewById(R.id.follow)).setChecked(false);
		login.findViewById(R.id.bt_sign).performClick();
		// Returns the intent LoginActivity started after the sign-in click, which callers open as
		// the home screen.
		return TestSupport.started(login);
	}

	static Activity open(Intent i) {
		Activity a = TestSupport.open(i);
		// Idles the main looper after opening, so that work posted while the activity started has
		// run before the caller inspects it.
		idle();
		return a;
	}

	/**
	 * An explicit intent names its class directly; an implicit one is resolved through the package
	 * manager, and the test fails with the action's name when no activity answers it.
	 */
	static Class<?> target(Intent i) throws Exception {
		if (i.getComponent() != null) return Class.forName(i.getComponent().getClassName());
		ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
		assertNotNull("no activity for " + i.getAction(), r);
		return Class.forName(r.activityInfo.name);
	}

	static HomeActivity home(Intent signedIn) throws Exception {
		return (HomeActivity) open(signedIn);
	}

	/** The intent a home tab embeds (Robolectric's TabHost records tabs but starts none). */
	static Intent tabIntent(HomeActivity h, String tag) {
		TabHost.TabSpec spec = shadowOf(h.getTabHost()).getSpecByTag(tag);
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
	}

	/** The home tab's timeline, started from the intent the tab embeds. */
	static WeiboConActivity timeline(HomeActivity h) {
		return (WeiboConActivity) open(tabIntent(h, HomeActivity.TAB_HOME));
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.tweet_list);
	}

	/** The text of each list position (null for header and footer); comment adapters take list positions themselves. */
	static List<String> rows(ListView l) {
		List<String> out = new ArrayList<String>();
		// Counts and items come from the unwrapped data adapter, while positions still run over
		// l.getCount(), header and footer included.
		ListAdapter a = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < l.getCount(); i++) {
			// CommentArrayAdapter takes list positions, so positions 1 through its count are asked
			// directly and all others give null; for 3 comments in a list of 5 positions, 0 and 4
			// give null and 1 to 3 give comments. Other adapters are read through
			// getItemAtPosition, where cursor rows give their text column.
			Object o = a instanceof CommentArrayAdapter ? (i >= 1 && i <= a.getCount() ? a.getItem(i) : null) : l.getItemAtPosition(i);
			out.add(o instanceof Cursor ? ((Cursor) o).getString(((Cursor) o).getColumnIndex("text"))
					: o instanceof Comment ? ((Comment) o).commentcontent : null);
		}
		return out;
	}

	/** The texts of the list's data rows, top first. */
	static List<String> texts(ListView l) {
		List<String> out = rows(l);
		// Removing nulls also removes a data row whose text is null, not only header and footer.
		out.removeIf(t -> t == null);
		return out;
	}

	static int rowOf(ListView l, String text) {
		// Answers the list position, header included, or -1 when the text is absent; tests wait
		// for a value above 0 since position 0 is not a data row here.
		return rows(l).indexOf(text);
	}

	static View row(ListView l, int position) {
		// The list is measured and laid out at 480 by 8000 pixels so that its rows exist as child
		// views; children are indexed from the first visible position, which is why that position
		// is subtracted.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 8000);
		View v = l.getChildAt(position - l.getFirstVisiblePosition());
		assertNotNull("no row " + position, v);
		return v;
	}

	/** Long-presses a row and returns the titles of the context menu it opens. */
	static List<String> longPress(ListView l, int position) {
		// The long click shows the context menu as the latest dialog; idling first lets it show,
		// and its list items are MenuItem objects read by title.
		row(l, position).performLongClick();
		idle();
		List<String> out = new ArrayList<String>();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) out.add(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()));
		return out;
	}

	/**
	 * Matches the menu entry by its localized title in the latest dialog and clicks it, failing
	 * the test with that title when no entry matches.
	 */
	static void choose(Activity a, int titleRes) {
		String title = a.getString(titleRes);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (title.equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		fail("no menu item " + title);
	}

	static AlertDialog dialogSaying(Activity a, int messageRes) {
		// Only AlertDialogs still showing are compared, by the text in android.R.id.message
		// against the resource string, and the first match is returned.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing()) {
				TextView m = (TextView) d.findViewById(android.R.id.message);
				if (m != null && a.getString(messageRes).contentEquals(m.getText())) return (AlertDialog) d;
			}
		fail("no dialog " + a.getString(messageRes));
		return null;
	}

	/** Four tabs, refresh button reloads the home list, message tab, card bar "+" and account switch, back to grid. */
	@Test
	public void homeTabsCardBarAndRefresh() throws Exception {
		// The fresh account follows 1002 so that 1002's status reaches the home timeline; the sohu
		// sign-in before it gives the card bar a second account to switch to.
		Store.Account me = fresh("sina");
		me.friends.add("1002");
		signIn("sohu", "sunqi", "123456", true);
		HomeActivity h = home(signIn("sina", me.phone, "pw1234", true));
		String[] tags = {HomeActivity.TAB_HOME, HomeActivity.TAB_MESSAGE, HomeActivity.TAB_PUB, HomeActivity.TAB_MORE};
		Class<?>[] screens = {WeiboConActivity.class, MessageActivity.class, SearchActivity.class, MoreActivity.class};
		// Each tab tag must resolve to its screen, in the order the two arrays share.
		for (int i = 0; i < 4; i++) assertEquals(screens[i], target(tabIntent(h, tags[i])));
		WeiboConActivity t = timeline(h);
		TestSupport.idleUntil(() -> texts(list(t)).contains("上海也下雪了吗 #下雪了#"));
		// A status posted after the first load must arrive at the top after the refresh button, so
		// the list shows the newest first.
		String news = "refresh " + System.nanoTime();
		store().post(store().account("sina", "1002"), news, null);
		h.findViewById(R.id.btn_refresh).performClick();
		TestSupport.idleUntil(() -> news.equals(texts(list(t)).get(0)));
		((RadioButton) h.findViewById(R.id.radio_button1)).setChecked(true);
		idle();
		assertEquals(HomeActivity.TAB_MESSAGE, h.getTabHost().getCurrentTabTag());
		List<cn.elvalia.weiboc.data.UserToken> logins = new UserTokenTable(h).getLoginUser();
		GridView bar = (GridView) h.findViewById(R.id.gvTopBar);
		// The card bar holds one item per logged-in account plus one more at the end, and tapping
		// that last one starts ChannelActivity.
		assertEquals(logins.size() + 1, bar.getAdapter().getCount());
		bar.performItemClick(null, logins.size(), 0);
		assertEquals(ChannelActivity.class, target(shadowOf(h).getNextStartedActivity()));
		int sohu = 0;
		while (!"sohu".equals(logins.get(sohu).getChannel())) sohu++;
		// The sohu account's index in getLoginUser is its card's position; tapping it restarts
		// HomeActivity on sohu as user 2001.
		bar.performItemClick(null, sohu, 0);
		assertEquals(HomeActivity.class, target(shadowOf(h).getNextStartedActivity()));
		assertEquals("sohu", ConfigUtil.currentUserType);
		assertEquals("2001", WeiboConApplication.mApi.getUserId());
		// btn_back_to_top leads back to the entry grid.
		h.findViewById(R.id.btn_back_to_top).performClick();
		assertEquals(WeiboEntryActivity.class, target(shadowOf(h).getNextStartedActivity()));
	}

	/** The first-sign-in dialog, confirmed, makes the server show the follow (and the listener records it). */
	@Test
	public void followsOfficialAccountAfterFirstSignInConfirmed() throws Exception {
		Store.Account me = fresh("sohu");
		// With the follow box cleared, home shows the follow545k dialog; confirming it must turn
		// the follow flag in the follow545k preferences to false.
		HomeActivity h = home(signIn("sohu", me.phone, "pw1234", false));
		dialogSaying(h, R.string.follow545k).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> !h.getSharedPreferences("follow545k", 0).getBoolean("follow", true));
		// The friends set is read under the store's lock, the lock the backend holds while it
		// answers.
		synchronized (store()) {
			assertTrue(me.friends.contains("119166042"));
		}
	}

	/** Own and followed statuses with counts; pull-to-refresh fetches newer, the footer older (after following sunqi). */
	@Test
	public void homeTimelineNewestFirstPullToRefreshAndLoadOlder() throws Exception {
		Store.Account me = fresh("sohu");
		// A comment from 2001 on this status must show as comments_count "1" on its row.
		Store.Status mine = store().post(me, "mine " + System.nanoTime(), null);
		store().comment(store().account("sohu", "2001"), mine.id, "nice", null);
		HomeActivity h = home(signIn("sohu", me.phone, "pw1234", false));
		WeiboConActivity t = timeline(h);
		ListView l = list(t);
		TestSupport.idleUntil(() -> texts(l).contains(mine.text));
		// Before following anyone, the timeline holds only the account's own status.
		assertEquals(1, texts(l).size());
		Cursor c = (Cursor) l.getItemAtPosition(rowOf(l, mine.text));
		assertEquals("1", c.getString(c.getColumnIndex("comments_count")));
		// The follow is made on the store directly, after the first load, so only a refresh can
		// bring in 2001's newer status.
		me.friends.add("2001");
		String news = "pulled " + System.nanoTime();
		store().post(store().account("sohu", "2001"), news, null);
		// Clicking the header pulls newer statuses: 2001's new one goes to the top, making two
		// rows.
		row(l, 0).performClick();
		TestSupport.idleUntil(() -> texts(l).size() == 2);
		assertEquals(news, texts(l).get(0));
		// Clicking the last position, the footer, loads older statuses; the status checked here
		// must appear while the first two keep their order.
		row(l, l.getCount() - 1).performClick();
		TestSupport.idleUntil(() -> texts(l).contains("西湖真美 #旅行#"));
		assertEquals(news, texts(l).get(0));
		assertEquals(mine.text, texts(l).get(1));
	}

	/** Long-press menu (profile, repost), tap opens StatusActivity with its comments, reply and favourite there. */
	@Test
	public void statusMenuAndStatusScreen() throws Exception {
		Store.Account me = fresh("sina");
		me.friends.add("1001");
		// The bytes are stored through savePicture and the status keeps the returned picture,
		// which the photo tap later passes to the viewer as its original extra.
		byte[] gif = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
		Store.Status s = store().post(store().account("sina", "1001"), "status " + System.nanoTime(), store().savePicture("sina", gif));
		store().comment(store().account("sina", "1002"), s.id, "a comment " + s.id, null);
		HomeActivity h = home(signIn("sina", me.phone, "pw1234", true));
		WeiboConActivity t = timeline(h);
		ListView l = list(t);
		// Waits for a data row of the status; its menu must offer profile, reply, repost and
		// adding a favourite, but not a direct message.
		TestSupport.idleUntil(() -> rowOf(l, s.text) > 0);
		List<String> menu = longPress(l, rowOf(l, s.text));
		assertTrue(menu.contains(t.getString(R.string.cmenu_read_user_profile)));
		assertTrue(menu.contains(t.getString(R.string.cmenu_reply)));
		assertTrue(menu.contains(t.getString(R.string.cmenu_retweet)));
		assertTrue(menu.contains(t.getString(R.string.cmenu_add_fav)));
		assertFalse(menu.contains(t.getString(R.string.cmenu_direct_message)));
		choose(t, R.string.cmenu_read_user_profile);
		Intent profile = shadowOf(t).getNextStartedActivity();
		assertEquals(ProfileActivity.class, target(profile));
		assertEquals("1001", profile.getStringExtra(ProfileActivity.USER_ID));
		longPress(l, rowOf(l, s.text));
		choose(t, R.string.cmenu_retweet);
		Intent repost = shadowOf(t).getNextStartedActivity();
		assertEquals(EditActivity.class, target(repost));
		assertEquals(s.id, repost.getStringExtra(EditActivity.EXTRA_REPOST_ID));
		// A plain item click opens StatusActivity, which must show the status text and load 1002's
		// comment.
		l.performItemClick(row(l, rowOf(l, s.text)), rowOf(l, s.text), 0);
		Intent status = shadowOf(t).getNextStartedActivity();
		StatusActivity sa = (StatusActivity) open(status);
		assertEquals(s.text, ((TextView) sa.findViewById(R.id.tweet_text)).getText().toString());
		TestSupport.idleUntil(() -> texts(list(sa)).contains("a comment " + s.id));
		sa.findViewById(R.id.status_photo).performClick();
		Intent viewer = shadowOf(sa).getNextStartedActivity();
		assertEquals(ShowPopupWindow.class, target(viewer));
		assertEquals(s.picture, viewer.getStringExtra("original"));
		sa.findViewById(R.id.reply_button).performClick();
		Intent reply = shadowOf(sa).getNextStartedActivity();
		assertEquals(EditActivity.ACTION_REPLY, reply.getAction());
		assertEquals(s.id, reply.getStringExtra(EditActivity.EXTRA_REPLY_ID));
		// The favourite button is checked on the store's account, not on the screen.
		sa.findViewById(R.id.fav_button).performClick();
		TestSupport.idleUntil(() -> me.favourites.contains(s.id));
	}

	/** A favourite added and removed from the home list menu, seen on the server. */
	@Test
	public void favouriteAddAndRemoveFromTheMenu() throws Exception {
		Store.Account me = fresh("sina");
		// The status is the account's own, so it is on the timeline without following anyone.
		Store.Status s = store().post(me, "fav " + System.nanoTime(), null);
		HomeActivity h = home(signIn("sina", me.phone, "pw1234", true));
		WeiboConActivity t = timeline(h);
		ListView l = list(t);
		TestSupport.idleUntil(() -> rowOf(l, s.text) > 0);
		longPress(l, rowOf(l, s.text));
		choose(t, R.string.cmenu_add_fav);
		// Each step is confirmed by its toast text before the store is checked; once added, the
		// same row's menu offers removal instead.
		TestSupport.idleUntil(() -> t.getString(R.string.collection_hottopic_string).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(me.favourites.contains(s.id));
		assertTrue(longPress(l, rowOf(l, s.text)).contains(t.getString(R.string.cmenu_del_fav)));
		choose(t, R.string.cmenu_del_fav);
		TestSupport.idleUntil(() -> t.getString(R.string.fav_tweet_cancel).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(me.favourites.contains(s.id));
	}
}

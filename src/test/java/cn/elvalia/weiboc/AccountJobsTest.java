/*
 * Drives the entry grid and the account-management screen under Robolectric to check that removing
 * an account clears it from the grid, from the server's bound list and from the local
 * UserTokenTable. Each test signs in through TestSupport and opens the grid with
 * EntryJobsTest.grid. Menus are reached in two ways: longPress calls the long-click listener
 * directly, while hold dispatches real touch events and waits out the long-press delay. The bound
 * helper reads TestSupport.boundOnServer, so server-side checks poll it until the background work
 * lands.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import cn.elvalia.weiboc.activity.LoginActivity;
import cn.elvalia.weiboc.data.db.UserTokenTable;

/** Removing an account tile (unbinding it) and managing a service's accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Test
	public void deletingAnAccountTileUnbindsIt() {
		TestSupport.signIn("sohu", "sunqi", "123456");
		Activity entry = EntryJobsTest.grid();
		GridView grid = (GridView) entry.findViewById(R.id.weibo_grid);
		int at = EntryJobsTest.tiles(entry).indexOf("sohu/1");
		// Menu item 0 is move/delete; it puts the tiles into edit mode so the close icon below can
		// be clicked.
		longPress(grid, at, 0);
		// The view is built fresh from the adapter rather than taken from the grid's children, so
		// the click reaches the close icon whatever the grid has laid out.
		grid.getAdapter().getView(at, null, grid).findViewById(R.id.close_icon).performClick();
		// Removal is asynchronous, so the test waits for the tile to vanish before saving;
		// otherwise save could persist the old list.
		TestSupport.idleUntil(() -> !EntryJobsTest.tiles(entry).contains("sohu/1"));
		entry.findViewById(R.id.save_entry).performClick();
		// Server unbinding and local token deletion run after save and are polled separately,
		// since neither is known to finish first.
		TestSupport.idleUntil(() -> !bound("2001"));
		TestSupport.idleUntil(() -> new UserTokenTable(entry).fetchUser("2001") == null);
		// A new grid confirms the removal was persisted, not just applied to the open screen.
		assertFalse(EntryJobsTest.tiles(EntryJobsTest.grid()).contains("sohu/1"));
	}

	@Test
	public void accountManagementSwitchesAddsAndDeletes() throws Exception {
		TestSupport.signIn("sohu", "sunqi", "123456");
		TestSupport.signIn("sohu", "weiboc", "545k545k");
		Activity entry = EntryJobsTest.grid();
		GridView grid = (GridView) entry.findViewById(R.id.weibo_grid);
		// Item 1 of the tile menu is switch account, which starts the management screen read on
		// the next line.
		longPress(grid, EntryJobsTest.tiles(entry).indexOf("sohu/1"), 1);
		Activity manage = TestSupport.open(TestSupport.started(entry));
		ListView list = (ListView) manage.findViewById(R.id.account_layout);
		// Two accounts were signed in on the same sohu service, so the list holds both.
		assertEquals(2, list.getAdapter().getCount());
		manage.findViewById(R.id.add_account_imgbtn).performClick();
		// The add button only starts the login screen; the test does not follow it further.
		assertEquals(LoginActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
		// switch to sunqi: bound again on the server, home tabs as sunqi
		int sunqi = indexOf(manage, "2001");
		// indexOf takes the position from getUserList("sohu", "1"), so this click assumes the list
		// shows accounts in that same order.
		list.performItemClick(null, sunqi, sunqi);
		SignInJobsTest.assertHomeAs(TestSupport.started(TestSupport.open(TestSupport.started(manage))), "sohu", "2001");
		// Switching to sunqi unbinds the other account, 119166042, on the server.
		TestSupport.idleUntil(() -> !bound("119166042"));
		// delete the current account: unbound on the server, the other one bound and current again
		list.getOnItemLongClickListener().onItemLongClick(list, null, sunqi, sunqi);
		// The assertions that follow do not poll, so they rely on the delete and the rebind having
		// finished when press returns.
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(bound("2001"));
		assertTrue(bound("119166042"));
		assertNull(new UserTokenTable(manage).fetchUser("2001"));
		assertEquals(1, list.getAdapter().getCount());
		// Backing out after deleting the current account leads to OAuthActivity, and the remaining
		// account becomes the application's current user.
		manage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(TestSupport.open(TestSupport.started(manage)) instanceof OAuthActivity);
		assertEquals("119166042", WeiboConApplication.getMyselfId());
	}

	@Test
	public void holdingATileOrAnAccountOnlyOpensItsMenu() {
		TestSupport.signIn("sohu", "sunqi", "123456");
		Activity entry = EntryJobsTest.grid();
		hold((GridView) entry.findViewById(R.id.weibo_grid), EntryJobsTest.tiles(entry).indexOf("sohu/1"));
		assertNull(shadowOf(entry).getNextStartedActivity());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity manage = TestSupport.open(TestSupport.started(entry));
		hold((ListView) manage.findViewById(R.id.account_layout), 0);
		assertNull(shadowOf(manage).getNextStartedActivity());
		assertEquals(manage.getString(R.string.del_button_label), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Holds a finger on item at of list past the long-press time and lifts it, as a user does. */
	private static void hold(AbsListView list, int at) {
		// Idles first so pending layout and posted work run before child views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getChildAt counts from the first visible row, so subtracting getFirstVisiblePosition
		// turns the adapter position into a child index; an item scrolled off screen gives null
		// here.
		View item = list.getChildAt(at - list.getFirstVisiblePosition());
		// Touches the item's centre; for example a child with left 0 and width 200 gives x = 100.
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Waiting past the tap timeout plus the long-press timeout, with 100 ms to spare, lets the
		// list's own pending long-press callback fire, unlike longPress, which calls the listener
		// directly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		// The up event keeps the original down time and lands on the same point, so no movement
		// cancels the press.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the release posted, so the checks that no activity started see its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses tile at and picks menu item (0 move/delete, 1 switch account). */
	private static void longPress(GridView grid, int at, int item) {
		// Calls the listener with a null view, so no touch timing is involved; the menu it shows
		// is then the latest AlertDialog.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, at);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Returns the position of the account with this id among sohu/1's stored accounts, and fails
	 * the test with the id if it is absent.
	 */
	private static int indexOf(Activity manage, String id) {
		UserTokenTable t = new UserTokenTable(manage);
		java.util.List<cn.elvalia.weiboc.data.UserToken> l = t.getUserList("sohu", "1");
		for (int i = 0; i < l.size(); i++) if (id.equals(l.get(i).getUser_id())) return i;
		throw new AssertionError(id);
	}

	/**
	 * Scans the array from TestSupport.boundOnServer for an entry whose UserID equals id.
	 */
	private static boolean bound(String id) {
		JSONArray b = TestSupport.boundOnServer();
		for (int i = 0; i < b.length(); i++) if (id.equals(b.optJSONObject(i).optString("UserID"))) return true;
		return false;
	}
}

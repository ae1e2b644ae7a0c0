/*
 * Drives the entry flow through Robolectric activities. The guide is paged by tapping its flipper
 * until it finishes, the entry grid is built by grid() and read back through tiles(), and tapping
 * a tile is checked against the activity it starts. The notice tests set a notice on the backend
 * and reset noticeTime in finally so that later tests see none. The account test signs in through
 * TestSupport first, so that the grid holds tiles for the signed-in accounts.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ViewFlipper;

import cn.elvalia.weiboc.activity.ChannelActivity;
import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.util.ConfigUtil;

/** Guide, server notice, the entry grid's tiles, reopening an account from its tile. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {

	@Test
	public void guidePagesThroughToTheGrid() {
		TestSupport.server();
		// The guide gets CLEAR_TOP and NEW_VERSION true, and the intent it starts when done must
		// still carry NEW_VERSION.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Activity guide = Robolectric.buildActivity(GuideActivity.class, in.putExtra("NEW_VERSION", true)).setup().get();
		ViewFlipper pages = (ViewFlipper) guide.findViewById(R.id.flipper);
		int taps = 0;
		// Taps until the guide finishes, with 20 taps as a cap so a guide that never finishes
		// cannot loop forever; the tap count must equal the flipper's page count, one tap per page
		// with the last one closing the guide.
		while (!guide.isFinishing() && taps < 20) {
			pages.performClick();
			taps++;
		}
		assertEquals(pages.getChildCount(), taps);
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(WeiboEntryActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("NEW_VERSION", false));
	}

	@Test
	public void serverNoticeShowsOnce() {
		TestSupport.server();
		standin.StandInServer.backend().setNotice("周末服务器维护");
		try {
			grid();
			TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "周末服务器维护".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("周末服务器维护", shadowOf(notice).getMessage().toString());
			// The number of shown dialogs is taken after the first notice; opening the grid again
			// must not raise it.
			int shown = ShadowDialog.getShownDialogs().size();
			grid();
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
		} finally {
			standin.StandInServer.backend().noticeTime = "null";
		}
	}

	@Test
	public void noticeIsNotShownOnAScreenClosedBeforeItCame() {
		TestSupport.server();
		standin.StandInServer.backend().setNotice("周末服务器维护");
		try {
			org.robolectric.android.controller.ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class);
			// the backend answers under the store's lock, so the notice comes only after the screen is closed
			synchronized (standin.StandInServer.store()) {
				c.setup().destroy();
			}
			// mLoginTask is read by reflection from the destroyed activity so the test can wait
			// for the task to finish; by then no dialog may have been shown.
			android.os.AsyncTask<?, ?, ?> task = org.robolectric.util.ReflectionHelpers.getField(c.get(), "mLoginTask");
			TestSupport.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
			assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		} finally {
			standin.StandInServer.backend().noticeTime = "null";
		}
	}

	@Test
	public void gridSeedsTilesAndEachOpensItsScreen() {
		TestSupport.server();
		Activity entry = grid();
		// Each entry reads channel/usertype: the add+ tile comes first with 11, then one tile per
		// service, each with 6.
		assertEquals("[add+/11, sina/6, qq/6, wangyi/6]", tiles(entry).toString());
		GridView grid = (GridView) entry.findViewById(R.id.weibo_grid);
		grid.performItemClick(null, 0, 0);
		assertEquals(ChannelActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		// Position 2 is the qq tile in the list above: tapping it starts BrowseActivity with
		// usertype 6 and both the CLEAR_TOP and NEW_TASK flags, and sets
		// ConfigUtil.currentUserType to qq.
		grid.performItemClick(null, 2, 2);
		Intent browse = shadowOf(entry).getNextStartedActivity();
		assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(6, browse.getIntExtra("usertype", 0));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, browse.getFlags());
		assertEquals("qq", ConfigUtil.currentUserType);
	}

	@Test
	public void accountTileReopensItsHomeTabs() throws Exception {
		TestSupport.signIn("wangyi", "zhouba", "123456");
		TestSupport.signIn("sohu", "sunqi", "123456");
		Activity entry = grid();
		// The wangyi account's tile, with usertype 1, is found by its string rather than by a
		// fixed position.
		int at = tiles(entry).indexOf("wangyi/1");
		((GridView) entry.findViewById(R.id.weibo_grid)).performItemClick(null, at, at);
		// Tapping the tile starts OAuthActivity, which then starts home with firstLogin false and
		// makes 3001 the current user both in the application and in mApi.
		Activity reopen = TestSupport.open(TestSupport.started(entry));
		assertTrue(reopen instanceof OAuthActivity);
		Intent home = TestSupport.started(reopen);
		assertFalse(home.getBooleanExtra("firstLogin", true));
		assertEquals("wangyi", ConfigUtil.currentUserType);
		assertEquals("3001", WeiboConApplication.getMyselfId());
		assertEquals("3001", WeiboConApplication.mApi.verifyCredentials().getId());
	}

	/** Opens the entry grid and waits until its tiles are loaded. */
	static Activity grid() {
		Activity entry = Robolectric.buildActivity(WeiboEntryActivity.class).setup().get();
		GridView grid = (GridView) entry.findViewById(R.id.weibo_grid);
		TestSupport.idleUntil(() -> grid.getAdapter() != null);
		return entry;
	}

	/** The grid's tiles as channel/usertype. */
	static List<String> tiles(Activity entry) {
		GridView grid = (GridView) entry.findViewById(R.id.weibo_grid);
		List<String> l = new ArrayList<String>();
		// Each adapter item is cast to UserToken, so the grid's adapter must hold UserToken items.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			UserToken t = (UserToken) grid.getAdapter().getItem(i);
			l.add(t.getChannel() + "/" + t.getUserType());
		}
		return l;
	}
}

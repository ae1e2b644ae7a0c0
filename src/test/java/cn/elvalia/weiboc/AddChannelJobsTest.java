/*
 * Exercises the add-service screen reached from the grid's add tile: subscribing a channel with
 * its star button, the channel-update check dialog, and picking a special friend who becomes a
 * grid tile. addScreen opens that screen from a fresh grid. star re-reads the subscribe button
 * from the adapter on each call because the list redraws its rows after a click.
 * TestSupport.server is called first wherever no sign-in brings the server up.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import cn.elvalia.weiboc.activity.ChannelActivity;
import cn.elvalia.weiboc.inputedit.SpecialFriendsActivity;

/** Channel tiles, the channel-update check, special friends. */
@RunWith(RobolectricTestRunner.class)
public class AddChannelJobsTest {

	@Test
	public void subscribingAChannelAddsItsTileAndUnsubscribingRemovesIt() {
		TestSupport.server();
		Activity channels = addScreen(EntryJobsTest.grid());
		// Switches the screen to its add-channel view before the list is read.
		channels.findViewById(R.id.title_add_channel).performClick();
		// The first click subscribes; the button is fetched again afterwards because the adapter
		// builds a new view with the changed label.
		star(channels).performClick();
		assertEquals(channels.getString(R.string.channel_state_cancel_mark), star(channels).getText().toString());
		// A new grid reads the saved tiles, so a sohu/8 tile proves the subscription was
		// persisted.
		assertTrue(EntryJobsTest.tiles(EntryJobsTest.grid()).contains("sohu/8"));
		// A second click toggles back to unsubscribed, and the tile disappears from a new grid.
		star(channels).performClick();
		assertEquals(channels.getString(R.string.channel_state_mark_subscribe), star(channels).getText().toString());
		assertFalse(EntryJobsTest.tiles(EntryJobsTest.grid()).contains("sohu/8"));
	}

	@Test
	public void channelUpdateCheckEndsWithNoUpdate() {
		TestSupport.server();
		Activity channels = addScreen(EntryJobsTest.grid());
		ExpandableListView list = (ExpandableListView) channels.findViewById(R.id.add_channel_expandList);
		// Position 5 of the expandable list is the row that starts the update check.
		list.performItemClick(null, 5, 5);
		// The test idles three seconds of looper time before expecting the result dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(channels.getString(R.string.channel_more_desc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void leavingDuringTheChannelUpdateCheckStopsIt() {
		TestSupport.server();
		// setup runs the activity through create, start and resume, so the list exists before the
		// click.
		ActivityController<ChannelActivity> c = Robolectric.buildActivity(ChannelActivity.class).setup();
		((ExpandableListView) c.get().findViewById(R.id.add_channel_expandList)).performItemClick(null, 5, 5);
		// Keeps the dialog shown when the check starts, to compare against after destroy.
		Dialog check = ShadowDialog.getLatestDialog();
		// The activity is destroyed while the check is still pending.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The latest dialog is still the one kept earlier, so no result dialog appeared after
		// destroy.
		assertSame(check, ShadowDialog.getLatestDialog());
	}

	@Test
	public void specialFriendPickedFromFollowingsBecomesATile() {
		TestSupport.signIn("sina", "zhangsan", "123456");
		Activity channels = addScreen(EntryJobsTest.grid());
		// Opens the special-friends section, whose first row leads to SpecialFriendsActivity.
		channels.findViewById(R.id.add_channel_special_friends).performClick();
		((ListView) channels.findViewById(R.id.special_friends_channel_list)).performItemClick(null, 0, 0);
		Activity friends = TestSupport.open(TestSupport.started(channels));
		assertTrue(friends instanceof SpecialFriendsActivity);
		ListView list = (ListView) friends.findViewById(R.id.list);
		// Followings load in the background, so the test waits until the adapter has rows.
		TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		int at = -1;
		// Finds the friend's row by comparing each adapter item with its name; the last match
		// wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) if ("李四".equals(list.getAdapter().getItem(i))) at = i;
		list.getAdapter().getView(at, null, list).findViewById(R.id.right_child_iv).performClick();
		// Picking the friend finishes the screen, which must report RESULT_OK.
		TestSupport.idleUntil(friends::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(friends).getResultCode());
		// The chosen friend appears on a new grid as a sina tile of type 20.
		assertTrue(EntryJobsTest.tiles(EntryJobsTest.grid()).contains("sina/20"));
	}

	/** Taps the grid's add tile and opens the add-service screen. */
	private static Activity addScreen(Activity entry) {
		((GridView) entry.findViewById(R.id.weibo_grid)).performItemClick(null, EntryJobsTest.tiles(entry).indexOf("add+/11"), 0);
		// The add tile is looked up under the key add+/11, and the screen its tap starts is opened
		// and returned.
		return TestSupport.open(TestSupport.started(entry));
	}

	/** The subscribe button of the stars channel's sohu row, as the list draws it now. */
	private static Button star(Activity channels) {
		ExpandableListView list = (ExpandableListView) channels.findViewById(R.id.add_channel_expandList);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// getChildView builds a new view on each call, so the returned button reflects the
		// adapter's state at this moment rather than a stale row on screen.
		return (Button) a.getChildView(3, 2, false, null, list).findViewById(R.id.right_child_iv);
	}
}

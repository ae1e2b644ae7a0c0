/*
 * Checks the grid tiles that open channel screens: hot topics (type 7), stars (type 8), browse
 * types 5, 6 and 9, collected topics and stars (types 12 and 13) and a special friend (type 20).
 * subscribe writes a tile the way the channel screen does, and tap reloads the grid and opens what
 * the tile starts. rows compares the texts a screen shows with those the Store serves, as sets.
 * Collections are checked both in UserTokenTable and as nodes of blog.xml, which tiles reads.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.elvalia.weiboc.activity.WeiboEntryActivity;
import cn.elvalia.weiboc.adapter.DragGridAdapter;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.util.XMLUtil;
import standin.StandInServer;
import standin.Store;

/** The hot-topic, stars and browse tiles of the grid. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTileJobsTest {

	@Before
	public void start() {
		// Every test needs the server; the offline test switches it off and restores it.
		TestSupport.server();
	}

	/**
	 * Builds and shows the entry screen, waits until its grid adapter has tiles, and returns the
	 * controller so tap can pause and resume it.
	 */
	static ActivityController<WeiboEntryActivity> grid() {
		ActivityController<WeiboEntryActivity> c = Robolectric.buildActivity(WeiboEntryActivity.class).setup();
		GridView v = c.get().findViewById(R.id.weibo_grid);
		TestSupport.idleUntil(() -> v.getAdapter() != null && v.getAdapter().getCount() > 0);
		return c;
	}

	/** Subscribes a tile as the channel screen does: a row in tab_user_loc and a node in blog.xml. */
	static void subscribe(Context c, String id, String name, String channel, int type) {
		XMLUtil.saveUserWrapperToDB(id, name, channel, type, c);
		// The blog.xml node comes from a new UserToken with only id, name, channel and type set.
		UserToken t = new UserToken();
		t.setUser_id(id);
		t.setUserName(name);
		t.setChannel(channel);
		t.setUserType(type);
		XMLUtil.addNode("blog.xml", t, c);
	}

	/** Reloads the grid, taps the tile and opens the screen it starts. */
	static Activity tap(ActivityController<WeiboEntryActivity> c, String id, int type) {
		GridView v = c.get().findViewById(R.id.weibo_grid);
		Object old = v.getAdapter();
		// Pausing and resuming makes the screen attach a new grid adapter that includes newly
		// subscribed tiles.
		c.pause().resume();
		// A one-element array lets the lambda hand the found position back.
		int[] pos = {-1};
		TestSupport.idleUntil(() -> {
			DragGridAdapter a = (DragGridAdapter) v.getAdapter();
			// a != old skips the stale adapter still attached before the reload; if the new
			// adapter lists the tile at index 4, pos becomes 4 and the wait ends.
			for (int i = 0; a != old && i < a.getCount(); i++)
				if (a.getItem(i).getUser_id().equals(id) && a.getItem(i).getUserType() == type) pos[0] = i;
			return pos[0] >= 0;
		});
		while (shadowOf(c.get()).getNextStartedActivity() != null);
		v.performItemClick(null, pos[0], pos[0]);
		return TestSupport.open(shadowOf(c.get()).getNextStartedActivity());
	}

	/**
	 * Collects the text of every row backed by a Cursor, parsed with StatusTable; rows of any
	 * other kind are skipped.
	 */
	static Set<String> rows(Activity a) {
		ListView l = a.findViewById(R.id.tweet_list);
		Set<String> r = new HashSet<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof Cursor) r.add(StatusTable.parseCursor((Cursor) l.getAdapter().getItem(i)).text);
		return r;
	}

	static Set<String> texts(List<Store.Status> l) {
		Set<String> r = new HashSet<String>();
		for (Store.Status s : l) r.add(s.text);
		return r;
	}

	static void showRows(Activity a, Set<String> want) {
		// Waits until the shown texts equal want exactly; an empty want is rejected so that a list
		// that has not loaded cannot match.
		TestSupport.idleUntil(() -> !want.isEmpty() && rows(a).equals(want));
	}

	/** Picks a row of the screen's topic/star popup. */
	static void pick(int row) {
		// The popup opens asynchronously, so the test waits until it is the latest popup and
		// showing.
		TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView l = p.getContentView().findViewById(R.id.popupList);
		// Row 1 is the second entry, matching index 1 of the Store's topics or stars list.
		l.performItemClick(null, row, row);
	}

	/**
	 * Returns the ids of blog.xml tiles of the given type in file order, used to check collected
	 * entries.
	 */
	static List<String> tiles(Context c, int type) {
		List<String> r = new ArrayList<String>();
		for (UserToken t : XMLUtil.parseXML("blog.xml", c)) if (t.getUserType() == type) r.add(t.getUser_id());
		return r;
	}

	@Test
	public void hotTopicTileShowsSwitchesJoinsAndCollects() {
		Store store = StandInServer.store();
		TestSupport.signIn("sina", "zhangsan", "123456");
		ActivityController<WeiboEntryActivity> c = grid();
		subscribe(c.get(), "sina545khottopic", "热门话题", "sina", 7);
		Activity a = tap(c, "sina545khottopic", 7);
		List<String> topics = store.hotTopics("sina");
		// The screen opens on the first hot topic.
		showRows(a, texts(store.topicStatuses("sina", topics.get(0))));
		// radio_other opens the topic popup, from which the second topic is picked.
		a.findViewById(R.id.radio_other).performClick();
		pick(1);
		showRows(a, texts(store.topicStatuses("sina", topics.get(1))));
		a.findViewById(R.id.radio_join).performClick();
		// Join starts a compose screen prefilled with the topic wrapped in #, so a topic T gives
		// #T#.
		assertEquals("#" + topics.get(1) + "#", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		a.findViewById(R.id.radio_collection).performClick();
		// Collecting records the topic in UserTokenTable and adds exactly one type-12 tile.
		assertTrue(new UserTokenTable(a).checkCollection(topics.get(1)));
		assertEquals(List.of(topics.get(1)), tiles(a, 12));
		Activity collected = tap(c, topics.get(1), 12);
		showRows(collected, texts(store.topicStatuses("sina", topics.get(1))));
		assertEquals(texts(store.topicStatuses("sina", topics.get(1))), rows(collected));
		// Cancel, clicked on the original screen, undoes both the table record and the tile.
		a.findViewById(R.id.radio_cancel).performClick();
		assertFalse(new UserTokenTable(a).checkCollection(topics.get(1)));
		assertTrue(tiles(a, 12).isEmpty());
	}

	@Test
	public void starsTileShowsSwitchesAtsAndCollects() {
		Store store = StandInServer.store();
		TestSupport.signIn("sina", "zhangsan", "123456");
		ActivityController<WeiboEntryActivity> c = grid();
		subscribe(c.get(), "sina545kstars", "名人堂", "sina", 8);
		Activity a = tap(c, "sina545kstars", 8);
		List<Store.Account> stars = store.stars("sina");
		showRows(a, texts(store.userTimeline(stars.get(0))));
		a.findViewById(R.id.stars_other).performClick();
		pick(1);
		showRows(a, texts(store.userTimeline(stars.get(1))));
		a.findViewById(R.id.stars_atme).performClick();
		Intent at = shadowOf(a).getNextStartedActivity();
		// The prefill is @, the star's screen name and a trailing space, and stars_at flags the
		// compose screen.
		assertEquals("@" + stars.get(1).screenName + " ", at.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(at.getBooleanExtra("stars_at", false));
		a.findViewById(R.id.stars_collection).performClick();
		// Collecting adds a type-13 tile whose id is the star's account id.
		assertEquals(List.of(stars.get(1).id), tiles(a, 13));
		Activity collected = tap(c, stars.get(1).id, 13);
		showRows(collected, texts(store.userTimeline(stars.get(1))));
		assertEquals(texts(store.userTimeline(stars.get(1))), rows(collected));
		a.findViewById(R.id.stars_cancel).performClick();
		assertTrue(tiles(a, 13).isEmpty());
	}

	@Test
	public void topicsAndStarsNotHadOfflineAreFetchedAgain() throws Exception {
		Store store = StandInServer.store();
		TestSupport.signIn("sina", "zhangsan", "123456");
		ActivityController<WeiboEntryActivity> c = grid();
		subscribe(c.get(), "sina545khottopic", "热门话题", "sina", 7);
		subscribe(c.get(), "sina545kstars", "名人堂", "sina", 8);
		// With the server offline, the first opens cannot fetch topics or stars.
		TestSupport.offline();
		try {
			for (Activity a : new Activity[] {tap(c, "sina545khottopic", 7), tap(c, "sina545kstars", 8)}) {
				// Both screens keep their fetch in a field named getStarsTask; waiting until it
				// finishes ensures the failed fetch has ended before the server returns.
				android.os.AsyncTask<?, ?, ?> t = org.robolectric.util.ReflectionHelpers.getField(a, "getStarsTask");
				TestSupport.idleUntil(() -> t.getStatus() == android.os.AsyncTask.Status.FINISHED);
			}
		} finally {
			// The server is restored in finally, so a failure does not leave the rest of the test
			// offline.
			TestSupport.server();
		}
		// Opening the tiles again must fetch anew rather than reuse the empty offline result.
		showRows(tap(c, "sina545khottopic", 7), texts(store.topicStatuses("sina", store.hotTopics("sina").get(0))));
		showRows(tap(c, "sina545kstars", 8), texts(store.userTimeline(store.stars("sina").get(0))));
	}

	@Test
	public void browseTileShowsTopReposts() {
		Store store = StandInServer.store();
		ActivityController<WeiboEntryActivity> c = grid();
		// There is no sign-in here; the default blog.xml is expected to already hold a sina browse
		// tile of type 6.
		String id = null;
		for (UserToken t : XMLUtil.parseXML("blog.xml", c.get()))
			if (t.getUserType() == 6 && "sina".equals(t.getChannel())) id = t.getUser_id();
		assertNotNull(id);
		Activity a = tap(c, id, 6);
		assertTrue(a instanceof BrowseActivity);
		// A type-6 tile shows the Store's top reposts.
		showRows(a, texts(store.topReposts("sina")));
	}

	@Test
	public void browseTilesOfEachTypeFetchTheirChannel() {
		Store store = StandInServer.store();
		TestSupport.signIn("sina", "zhangsan", "123456");
		ActivityController<WeiboEntryActivity> c = grid();
		List<Store.Status> news = new ArrayList<Store.Status>();
		// Type 9 is expected to show only public statuses from verified users; rows are compared
		// as sets, so order does not matter.
		for (Store.Status s : store.publicTimeline("sina")) if (s.user.verified) news.add(s);
		subscribe(c.get(), "browse5", "随便看看", "sina", 5);
		showRows(tap(c, "browse5", 5), texts(store.publicTimeline("sina")));
		subscribe(c.get(), "news9", "新闻", "sina", 9);
		showRows(tap(c, "news9", 9), texts(news));
		UserToken friend = new UserToken();
		friend.setUser_id("1002");
		friend.setUserName("李四");
		friend.setChannel("sina");
		friend.setToken("sina");
		friend.setSecret("sina");
		friend.setUserType(20);
		friend.setLoginTime(new java.util.Date());
		// The special friend is stored in UserTokenTable and added to blog.xml through
		// addHotOrStarsNode instead of the subscribe helper.
		new UserTokenTable(c.get()).insertSpecialFriends(friend);
		XMLUtil.addHotOrStarsNode(c.get(), "blog.xml", friend);
		// The type-20 tile shows that friend's own timeline.
		showRows(tap(c, "1002", 20), texts(store.userTimeline(store.account("sina", "1002"))));
	}
}

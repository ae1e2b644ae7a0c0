/*
 * Exercises core classes under Robolectric. Waiting blocks a GenericTask on a latch and Log
 * records its callbacks, which shows the listener's callback order for a task that finishes and
 * for one stopped through TaskManager.cancelAll. The application's shared databases mDb, uDb and
 * fDb are filled through the factory methods at the bottom and read back. XMLUtil and
 * WeiboLocationManager are checked against blog.xml and fixed coordinates. The database and file
 * tests call TestSupport.server() first, and they use "1001" and "1002" as the owners whose rows
 * must be kept apart.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import cn.elvalia.weiboc.data.Comment;
import cn.elvalia.weiboc.data.Dm;
import cn.elvalia.weiboc.data.Tweet;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.StatusTable;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.data.db.WeiboConDatabase;
import cn.elvalia.weiboc.task.GenericTask;
import cn.elvalia.weiboc.task.TaskAdapter;
import cn.elvalia.weiboc.task.TaskManager;
import cn.elvalia.weiboc.task.TaskParams;
import cn.elvalia.weiboc.task.TaskResult;
import cn.elvalia.weiboc.util.WeiboLocationManager;
import cn.elvalia.weiboc.util.XMLUtil;

/** Rules of the core classes: task dispatch and cancel-all, the local databases, the tile file and the address lookup. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/**
	 * Blocks its background step on the go latch so the test decides when it ends: counting the
	 * latch down returns NO_DATA, and an interrupt while waiting returns CANCELLED.
	 */
	static class Waiting extends GenericTask {
		final CountDownLatch go = new CountDownLatch(1);

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				go.await();
				return TaskResult.NO_DATA;
			} catch (InterruptedException e) {
				return TaskResult.CANCELLED;
			}
		}
	}

	/**
	 * Appends one string per callback in call order, so a test compares the whole sequence at
	 * once; onPostExecute adds the result's name, giving for example "post NO_DATA".
	 */
	static class Log extends TaskAdapter {
		final List<String> seen = new ArrayList<String>();

		public String getName() { return "log"; }
		public void onPreExecute(GenericTask t) { seen.add("pre"); }
		public void onPostExecute(GenericTask t, TaskResult r) { seen.add("post " + r); }
		public void onCancelled(GenericTask t) { seen.add("cancelled"); }
	}

	@Test
	public void taskReportsToItsListenerAndCancelAllStopsIt() {
		Waiting done = new Waiting(), running = new Waiting();
		Log doneLog = new Log(), runningLog = new Log();
		done.setListener(doneLog);
		done.execute(new TaskParams());
		// Releasing the latch lets the background step return NO_DATA; the wait is for two entries
		// because pre and post both arrive on the main looper.
		done.go.countDown();
		TestSupport.idleUntil(() -> doneLog.seen.size() == 2);
		assertEquals(Arrays.asList("pre", "post NO_DATA"), doneLog.seen);
		// as WeiboConCursorActivity adds its tasks and HomeActivity cancels them all on leaving
		running.setListener(runningLog);
		TaskManager.getInstance().addTask(running);
		running.execute(new TaskParams());
		// The running task's latch is never counted down, so it can reach FINISHED only after
		// cancelAll has ended its wait; idling the main looper afterwards delivers onCancelled, so
		// the log holds pre then cancelled and no post.
		TaskManager.getInstance().cancelAll();
		TestSupport.idleUntil(() -> running.getStatus() == AsyncTask.Status.FINISHED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("pre", "cancelled"), runningLog.seen);
	}

	@Test
	public void databaseKeepsDatesOwnersBoxesAndUnreadCounts() {
		TestSupport.server();
		WeiboConDatabase db = WeiboConApplication.mDb;
		UserToken me = new UserToken();
		me.setUser_id("1001");
		WeiboConApplication.setMyselfId(me);
		// The millisecond part (123) has to survive the round trip through
		// StatusTable.parseCursor, because Date equality compares whole milliseconds.
		Date at = new Date(1300000000123L);
		// putTweets answers how many rows it stored, here 1; the second status, stored under owner
		// 1002, gives the owner filters below a row they must leave out.
		assertEquals(1, db.putTweets(Arrays.asList(tweet("s1", at)), "1001", 1, true));
		db.putTweets(Arrays.asList(tweet("s2", at)), "1002", 1, true);
		Cursor c = db.fetchAllTweets("1001", 1);
		assertEquals(at, StatusTable.parseCursor(c).createdAt);
		c.close();
		// Only the given owner's statuses are marked read
		assertEquals(1, db.markAllTweetsRead("1001", 1));
		assertEquals(Arrays.asList(0, 1), Arrays.asList(db.fetchUnreadCount("1001", 1), db.fetchUnreadCount("1002", 1)));
		// Inbox and sent box are told apart by is_send
		db.createDm(dm("in", false), true);
		db.createDm(dm("out", true), false);
		assertEquals(Arrays.asList("in", "out"), Arrays.asList(onlyId(db.fetchInboxDms()), onlyId(db.fetchSendboxDms())));
		// The comment unread count counts the comments stored as unread
		db.addComments(Arrays.asList(comment("c1")), false);
		// c1 is stored through addComments with false and is not counted, so the two new comments
		// give 0 + 2 = 2.
		assertEquals(2, db.addNewCommentsUnread(Arrays.asList(comment("c2"), comment("c3"))));
		// UserInfoDatabase.putUsers answers how many users it stored
		MatrixCursor users = new MatrixCursor(new String[] {"_id", "name", "screen_name"});
		users.addRow(new Object[] {"2001", "lisi", "lisi"});
		users.addRow(new Object[] {"2002", "wangwu", "wangwu"});
		// Each MatrixCursor row becomes one user through MyParseUser as the cursor moves, so the
		// two rows give a list of two and putUsers must answer 2L.
		List<bravelio.User> list = new ArrayList<bravelio.User>();
		while (users.moveToNext()) list.add(bravelio.User.MyParseUser(users));
		assertEquals(2L, WeiboConApplication.uDb.putUsers(list, "1001", "sina"));
	}

	@Test
	public void oldFollowerDbUpgradesAndOneUsersCloseLeavesTheSharedDbOpen() {
		TestSupport.server();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// A version-1 follower_db with a one-column followers table is written before fDb is first
		// used, so fetchAllFollowers must open that old file and still answer an empty list.
		SQLiteDatabase old = app.openOrCreateDatabase("follower_db", 0, null);
		old.execSQL("create table followers (_id text)");
		old.setVersion(1);
		old.close();
		assertTrue(WeiboConApplication.fDb.fetchAllFollowers("1001", 1).isEmpty());
		// Two UserTokenTable instances on the same application: cleanup on the first must not stop
		// the second from inserting, and the check treats -1 as a failed insert.
		UserTokenTable one = new UserTokenTable(app), other = new UserTokenTable(app);
		one.cleanup();
		UserToken t = new UserToken();
		t.setUser_id("2001"); t.setToken("k"); t.setSecret("s"); t.setLoginTime(new Date());
		assertTrue(other.insert(t) != -1);
		// a cursor still open on the user info db outlives a count of the followings
		Cursor info = WeiboConApplication.uDb.getUserInfoById("2001");
		// An owner with no followings counts 0, and the cursor opened before this count must still
		// answer getCount afterwards.
		assertEquals(0L, WeiboConApplication.uDb.getMyFollowingCount("1001", "sina"));
		assertEquals(0, info.getCount());
		info.close();
	}

	@Test
	public void tileDeletionAnswersTrueAndAnUnknownPlaceHasNoAddress() throws Exception {
		TestSupport.server();
		android.app.Application app = RuntimeEnvironment.getApplication();
		List<UserToken> tiles = XMLUtil.parseXML("blog.xml", app);
		// Deleting the first parsed tile must answer true and leave exactly one entry fewer on the
		// next parse; subList(0, 1) needs blog.xml to hold at least one entry.
		assertTrue(XMLUtil.deleteBlogNode("blog.xml", tiles.subList(0, 1), app));
		assertEquals(tiles.size() - 1, XMLUtil.parseXML("blog.xml", app).size());
		// For these coordinates the lookup must answer an empty string rather than null.
		assertEquals("", new WeiboLocationManager().getAddressByLatlong(app, 116.3136, 39.9824));
	}

	/**
	 * Builds a status of user 1001 with every text field set to "x"; only the id and createdAt
	 * differ between calls.
	 */
	private static Tweet tweet(String id, Date at) {
		Tweet t = new Tweet();
		t.id = id; t.userId = "1001";
		t.screenName = t.name = t.text = t.profileImageUrl = t.source = "x";
		t.createdAt = at;
		return t;
	}

	/**
	 * isSent picks the box: dm("in", false) must come back from fetchInboxDms and dm("out", true)
	 * from fetchSendboxDms.
	 */
	private static Dm dm(String id, boolean sent) {
		Dm d = new Dm();
		d.id = id; d.owner = "1001"; d.screenName = d.text = d.profileImageUrl = "x"; d.isSent = sent; d.createdAt = new Date();
		return d;
	}

	private static Comment comment(String id) {
		Comment c = new Comment();
		c.commentid = id; c.owner = "1001"; c.createdAt = new Date();
		return c;
	}

	/**
	 * Joins the _id of every row and closes the cursor, so a box holding only "in" answers "in".
	 */
	private static String onlyId(Cursor c) {
		StringBuilder ids = new StringBuilder();
		while (c.moveToNext()) ids.append(c.getString(c.getColumnIndex("_id")));
		c.close();
		return ids.toString();
	}
}

/*
 * Tests the messages tab and its lists using HomeJobsTest's helpers. Each test registers a fresh
 * account, writes mentions, comments or direct messages into the store, and signs in. It then
 * opens either MessageActivity from its tab intent or one of its lists on its own through
 * embedded(). New content is requested in three ways: by the home refresh button, by clicking row
 * 0, and by an action.elvalia.refresh broadcast. Every check waits until the nanoTime-marked text
 * shows up.
 */
package cn.elvalia.weiboc;

import static cn.elvalia.weiboc.HomeJobsTest.choose;
import static cn.elvalia.weiboc.HomeJobsTest.fresh;
import static cn.elvalia.weiboc.HomeJobsTest.home;
import static cn.elvalia.weiboc.HomeJobsTest.list;
import static cn.elvalia.weiboc.HomeJobsTest.longPress;
import static cn.elvalia.weiboc.HomeJobsTest.rowOf;
import static cn.elvalia.weiboc.HomeJobsTest.signIn;
import static cn.elvalia.weiboc.HomeJobsTest.store;
import static cn.elvalia.weiboc.HomeJobsTest.target;
import static cn.elvalia.weiboc.HomeJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.elvalia.weiboc.activity.EditActivity;
import cn.elvalia.weiboc.activity.HomeActivity;
import standin.Store;

/** The messages tab (mentions, comments, direct messages) and acting on a comment. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/** A list MessageActivity embeds, started on its own. */
	static Activity embedded(Class<? extends Activity> list) {
		// Opens the list with no extras, so it depends on the account signed in just before.
		return HomeJobsTest.open(new Intent(RuntimeEnvironment.getApplication(), list));
	}

	/** Mentions (refreshed by the home refresh button) and comments to me (pull-to-refresh). */
	@Test
	public void mentionsAndCommentsEachFromTheServerAndRefreshing() throws Exception {
		Store.Account me = fresh("sina"), lisi = store().account("sina", "1002");
		Store.Status mine = store().post(me, "mine " + System.nanoTime(), null);
		// The mention is a status from 1002 that starts with "@" and the fresh account's name.
		Store.Status at = store().post(lisi, "@" + me.name + " hello " + System.nanoTime(), null);
		Store.Comment c = store().comment(lisi, mine.id, "first " + System.nanoTime(), null);
		HomeActivity h = home(signIn("sina", me.phone, "pw1234", true));
		((RadioButton) h.findViewById(R.id.radio_button1)).setChecked(true);
		Activity mentions = embedded(MentionActivity.class);
		TestSupport.idleUntil(() -> texts(list(mentions)).contains(at.text));
		// at2 is posted after the mention list has loaded, so only the home refresh button can
		// bring it in.
		Store.Status at2 = store().post(lisi, "@" + me.name + " again " + System.nanoTime(), null);
		h.findViewById(R.id.btn_refresh).performClick();
		TestSupport.idleUntil(() -> texts(list(mentions)).contains(at2.text));
		Activity comments = embedded(CommentActivity.class);
		TestSupport.idleUntil(() -> texts(list(comments)).contains(c.text));
		Store.Comment c2 = store().comment(lisi, mine.id, "second " + System.nanoTime(), null);
		// Clicking row 0 of the comment list pulls newer comments, which must bring in c2.
		HomeJobsTest.row(list(comments), 0).performClick();
		TestSupport.idleUntil(() -> texts(list(comments)).contains(c2.text));
	}

	/** The list MessageActivity shows: its container's only child. */
	static ListView shown(Activity m) {
		ViewGroup body = (ViewGroup) m.findViewById(R.id.containerBody);
		// containerBody must hold exactly one child, the list shown now, so switching lists
		// replaces the child rather than adding another.
		assertEquals(1, body.getChildCount());
		return (ListView) body.getChildAt(0).findViewById(R.id.tweet_list);
	}

	static String lastBroadcast() {
		// Answers the action of the last recorded broadcast, or null when none was sent.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
	}

	/** The messages tab embeds mentions; its title buttons switch the list and ask for a refresh; sina hides DMs, qq comments. */
	@Test
	public void messagesTabSwitchesEmbeddedListsPerService() throws Exception {
		Store.Account me = fresh("sina"), lisi = store().account("sina", "1002");
		Store.Status at = store().post(lisi, "@" + me.name + " hi " + System.nanoTime(), null);
		Store.Comment c = store().comment(lisi, store().post(me, "mine " + System.nanoTime(), null).id, "c " + System.nanoTime(), null);
		HomeActivity h = home(signIn("sina", me.phone, "pw1234", true));
		((RadioButton) h.findViewById(R.id.radio_button1)).setChecked(true);
		Activity m = HomeJobsTest.open(HomeJobsTest.tabIntent(h, HomeActivity.TAB_MESSAGE));
		TestSupport.idleUntil(() -> texts(shown(m)).contains(at.text));
		// On sina the comment button is shown and the message button hidden; the qq account below
		// shows the reverse.
		assertEquals(View.VISIBLE, m.findViewById(R.id.titlecomment).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.titlemessage).getVisibility());
		m.findViewById(R.id.titlecomment).performClick();
		// The title button sends its refresh broadcast on the click itself, before the list
		// content changes.
		assertEquals("action.elvalia.refresh.cm", lastBroadcast());
		TestSupport.idleUntil(() -> texts(shown(m)).contains(c.text));
		m.findViewById(R.id.titleat).performClick();
		TestSupport.idleUntil(() -> texts(shown(m)).contains(at.text));
		Store.Account q = fresh("qq");
		Store.Dm dm = store().sendDm(store().account("qq", "wangwu"), q.id, "dm " + System.nanoTime());
		h = home(signIn("qq", q.phone, "pw1234", true));
		((RadioButton) h.findViewById(R.id.radio_button1)).setChecked(true);
		Activity mq = HomeJobsTest.open(HomeJobsTest.tabIntent(h, HomeActivity.TAB_MESSAGE));
		assertEquals(View.GONE, mq.findViewById(R.id.titlecomment).getVisibility());
		assertEquals(View.VISIBLE, mq.findViewById(R.id.titlemessage).getVisibility());
		mq.findViewById(R.id.titlemessage).performClick();
		assertEquals("action.elvalia.refresh.dm", lastBroadcast());
		TestSupport.idleUntil(() -> texts(shown(mq)).contains(dm.text));
		((RadioButton) h.findViewById(R.id.radio_button0)).setChecked(true);
		((RadioButton) h.findViewById(R.id.radio_button1)).setChecked(true);
		// Clearing the recorded broadcasts lets lastBroadcast report only what this click sends;
		// after leaving and re-entering the tab, the refresh button must still ask for the DM
		// list.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		h.findViewById(R.id.btn_refresh).performClick();
		assertEquals("action.elvalia.refresh.dm", lastBroadcast());
	}

	/** Direct messages inbox and sent, refreshed by the refresh.dm broadcast. */
	@Test
	public void directMessagesInboxAndSentRefreshing() throws Exception {
		Store.Account me = fresh("sohu"), sunqi = store().account("sohu", "2001");
		Store.Dm in = store().sendDm(sunqi, me.id, "hi " + System.nanoTime());
		// The sent DM goes to 2001 by id, and it must show in the same list as the received one.
		Store.Dm out = store().sendDm(me, "2001", "yo " + System.nanoTime());
		home(signIn("sohu", me.phone, "pw1234", true));
		Activity dms = embedded(DmActivity.class);
		TestSupport.idleUntil(() -> texts(list(dms)).contains(in.text) && texts(list(dms)).contains(out.text));
		Store.Dm in2 = store().sendDm(sunqi, me.id, "again " + System.nanoTime());
		// The broadcast is sent directly, without any button, and must still reload the list with
		// in2.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("action.elvalia.refresh.dm"));
		TestSupport.idleUntil(() -> texts(list(dms)).contains(in2.text));
	}

	/** A comment's long-press menu: reply, DM, profile. */
	@Test
	public void commentMenuReplyDmAndProfile() throws Exception {
		Store.Account me = fresh("sohu"), sunqi = store().account("sohu", "2001");
		Store.Status mine = store().post(me, "mine " + System.nanoTime(), null);
		Store.Comment c = store().comment(sunqi, mine.id, "comment " + System.nanoTime(), null);
		home(signIn("sohu", me.phone, "pw1234", true));
		Activity comments = embedded(CommentActivity.class);
		TestSupport.idleUntil(() -> rowOf(list(comments), c.text) > 0);
		// Unlike a status on the home list, a comment's menu offers a direct message; reply
		// targets the commented status's id.
		List<String> menu = longPress(list(comments), rowOf(list(comments), c.text));
		assertTrue(menu.contains(comments.getString(R.string.cmenu_direct_message)));
		choose(comments, R.string.weibo_reply_title);
		Intent reply = shadowOf(comments).getNextStartedActivity();
		assertEquals(EditActivity.ACTION_REPLY, reply.getAction());
		assertEquals(mine.id, reply.getStringExtra(EditActivity.EXTRA_REPLY_ID));
		longPress(list(comments), rowOf(list(comments), c.text));
		choose(comments, R.string.cmenu_direct_message);
		Intent dm = shadowOf(comments).getNextStartedActivity();
		assertEquals(EditActivity.class, target(dm));
		// The DM and profile entries both target the commenter, 2001.
		assertEquals("2001", dm.getStringExtra(EditActivity.EXTRA_USER));
		longPress(list(comments), rowOf(list(comments), c.text));
		choose(comments, R.string.cmenu_read_user_profile);
		Intent profile = shadowOf(comments).getNextStartedActivity();
		assertEquals(ProfileActivity.class, target(profile));
		assertEquals("2001", profile.getStringExtra(ProfileActivity.USER_ID));
	}
}

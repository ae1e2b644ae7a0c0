/*
 * Signs in to each of the four services from ChannelActivity or LoginActivity, and checks the
 * outcome with assertHomeAs, which the register and composer tests reuse. The OAuth tests go from
 * a tile or button to the authorization screen, let TestSupport.authorize answer its page, then
 * reopen the callback intent to show its token cannot be used twice. Password tests type into
 * LoginActivity and check the toast or dialog shown for bad input. channel() must come first in a
 * test, since it resets the app through TestSupport.server() before building the screen.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import cn.elvalia.weiboc.activity.ChannelActivity;
import cn.elvalia.weiboc.activity.HomeActivity;
import cn.elvalia.weiboc.activity.LoginActivity;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.XMLUtil;

/** Signing in to the four services from the add-service screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	@Test
	public void sinaSignsInByOAuth() throws Exception {
		Activity channel = channel();
		channel.findViewById(R.id.mblog_sina).performClick();
		// The sina tile opens LoginActivity; its OAuth button bt_sign2 then opens the
		// authorization screen.
		Activity login = TestSupport.open(TestSupport.started(channel));
		login.findViewById(R.id.bt_sign2).performClick();
		// authorize posts the name and password to the sign-in page and returns the callback
		// screen the redirect started.
		Activity callback = TestSupport.authorize(TestSupport.open(TestSupport.started(login)), "zhangsan", "123456");
		assertTrue(callback instanceof OAuthActivity);
		assertHomeAs(TestSupport.started(callback), "sina", "1001");
		assertSpentCallbackFails(callback);
	}

	@Test
	public void qqSignsInByOAuth() throws Exception {
		Activity channel = channel();
		channel.findViewById(R.id.mblog_qq).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// On a fresh install the qq tile first shows a notice; its negative button goes on to the
		// authorization screen started from the channel screen itself.
		Activity callback = TestSupport.authorize(TestSupport.open(TestSupport.started(channel)), "wangwu", "123456");
		assertTrue(callback instanceof QQOAuthActivity);
		// For qq the account id asserted is the name typed, while sina and sohu use numeric ids.
		assertHomeAs(TestSupport.started(callback), "qq", "wangwu");
		assertSpentCallbackFails(callback);
	}

	@Test
	public void qqLoadingClosesAfterTheChannelUpdateCheck() {
		Activity channel = channel();
		channel.findViewById(R.id.mblog_qq).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.started(channel);
		((ExpandableListView) channel.findViewById(R.id.add_channel_expandList)).performItemClick(null, 5, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		channel.findViewById(R.id.mblog_qq).performClick();
		TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
		// The dialog current just after the notice is answered is the loading dialog; once the
		// next screen has started it must no longer be showing.
		Dialog loading = ShadowDialog.getLatestDialog();
		TestSupport.started(channel);
		assertFalse(loading.isShowing());
	}

	@Test
	public void sohuSignsInByPassword() throws Exception {
		Activity channel = channel();
		channel.findViewById(R.id.mblog_sohu).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Activity login = TestSupport.open(TestSupport.started(channel));
		type(login, "sunqi", "123456");
		assertHomeAs(TestSupport.started(login), "sohu", "2001");
		// A password sign-in also closes LoginActivity once the home screen has started.
		assertTrue(login.isFinishing());
	}

	@Test
	public void wrongPasswordShowsItsMessage() {
		TestSupport.server();
		ConfigUtil.getInstance("wangyi");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, "zhouba", "654321");
		// The refusal arrives from a background request, so the toast is waited for rather than
		// read at once.
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.login_status_invalid_username_or_password), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldShowsItsDialog() {
		TestSupport.server();
		ConfigUtil.getInstance("sohu");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, "sunqi", "");
		// The empty password is caught at the click, before any request, so the dialog is read
		// without waiting.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.login_status_null_username_or_password), shadowOf(d).getMessage().toString());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	private static Activity channel() {
		// server() runs before the screen is built, so the activity is created against the reset
		// application.
		TestSupport.server();
		EntryJobsTest.grid();
		return Robolectric.buildActivity(ChannelActivity.class).setup().get();
	}

	private static void type(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.et_username)).setText(name);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.bt_sign).performClick();
	}

	/** The callback opened again (its request token is spent): the sign-in fails with a toast and the screen closes. */
	private static void assertSpentCallbackFails(Activity callback) {
		// Opening the same intent again replays the callback with the request token the first
		// sign-in already used.
		Activity again = TestSupport.open(callback.getIntent());
		assertTrue(again.isFinishing());
		assertEquals(again.getString(R.string.login_status_failure), ShadowToast.getTextOfLatestToast());
	}

	/** Home tabs open as that account: current account, stored tile, backend binding and local sync. */
	static void assertHomeAs(Intent home, String blog, String id) throws Exception {
		Activity tabs = TestSupport.open(home);
		assertTrue(tabs instanceof HomeActivity);
		// Both the app's current id and the id the API verifies from its credentials must name the
		// account.
		assertEquals(id, WeiboConApplication.getMyselfId());
		assertEquals(id, WeiboConApplication.mApi.verifyCredentials().getId());
		UserToken stored = new UserTokenTable(tabs).fetchUser(id);
		// Channel and user type are joined so one assertion checks both, e.g. "sohu/1" for a sohu
		// sign-in.
		assertEquals(blog + "/1", stored.getChannel() + "/" + stored.getUserType());
		boolean tile = false;
		// The |= keeps scanning every tile in blog.xml; one tile with the account's id is enough.
		for (UserToken t : XMLUtil.parseXML("blog.xml", RuntimeEnvironment.getApplication())) tile |= id.equals(t.getUser_id());
		assertTrue(tile);
		// The bind is posted in the background, so the local sync is awaited before the server's
		// list is read.
		TestSupport.idleUntil(() -> TestSupport.synced(blog));
		JSONArray bound = TestSupport.boundOnServer();
		boolean found = false;
		for (int i = 0; i < bound.length(); i++) {
			JSONObject b = bound.getJSONObject(i);
			// A match needs service, user id and the locally stored token all equal; the list's
			// JSON text is the failure message if none matches.
			found |= blog.equals(b.getString("Blog")) && id.equals(b.getString("UserID")) && stored.getToken().equals(b.getString("Token"));
		}
		assertTrue(bound.toString(), found);
	}
}

/*
 * Shared helpers for the Robolectric job tests: server() resets the app and starts StandInServer,
 * signIn drives a whole sign-in through the real screens, and started, open and authorize hand
 * control from one screen to the next. The waits (idleUntil, started) poll for up to 20 s of wall
 * time, running the main looper between 20 ms sleeps, because the app's requests finish on other
 * threads and post their results back to it. synced and boundOnServer read the local database and
 * the backend's bind list to tell when a sign-in has fully landed. server() has to be a test's
 * first call, before any activity is built.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import cn.elvalia.weiboc.activity.ChannelActivity;
import cn.elvalia.weiboc.activity.LoginActivity;
import cn.elvalia.weiboc.control.ElvaliaMBlogControl;
import cn.elvalia.weiboc.data.UserToken;
import cn.elvalia.weiboc.data.db.UserTokenTable;
import cn.elvalia.weiboc.util.ConfigUtil;
import cn.elvalia.weiboc.util.Utils;

/** Starts the stand-in server once, runs the main looper until background tasks have answered, and signs in through the app's screens. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Robolectric makes a new Application for each test, so a different instance marks a test's
	 * first server() call; later calls in the same test only start the server.
	 */
	private static Application lastApp;

	/**
	 * Starts the stand-in server once. On a test's first call it also drops the app's singletons a previous test
	 * left behind (they keep that test's context and databases) and sets the application up again, so each test
	 * starts as a fresh install.
	 */
	public static int server() {
		Application app = RuntimeEnvironment.getApplication();
		if (app != lastApp) {
			lastApp = app;
			// Each entry is a class path under cn.elvalia.weiboc plus a static field, split at the
			// last dot: "util.ImageManager.instance" gives class
			// cn.elvalia.weiboc.util.ImageManager and field instance, which is then set to null.
			for (String f : new String[] {"control.ElvaliaMBlogControl.mBControl", "data.db.UserTokenTable.dbOpenHelper",
					"data.db.WeiboConDatabase.instance", "data.db.UserInfoDatabase.instance", "data.db.FollowerDatabase.instance",
					"util.ImageManager.instance"}) {
				int dot = f.lastIndexOf('.');
				try {
					Field field = Class.forName("cn.elvalia.weiboc." + f.substring(0, dot)).getDeclaredField(f.substring(dot + 1));
					field.setAccessible(true);
					field.set(null, null);
				} catch (ReflectiveOperationException e) {
					// A renamed class or field fails the test at once instead of letting the old
					// value carry over.
					throw new AssertionError(e);
				}
			}
			// onCreate runs only after the fields are cleared, so whatever it sets up is built on
			// this test's application.
			app.onCreate();
			// API 35's ActivityThread.performLaunchActivity (LocalActivityManager's path) asks, behind this flag, whether the intent is an
			// SDK-sandbox activity through mSystemContext, which Robolectric leaves null and whose package manager can't answer; never true here.
			FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
			flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
			ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		}
		return standin.StandInServer.start();
	}

	/** No network: requests go to a closed port until server() points them back. */
	public static void offline() throws java.io.IOException {
		// Port 0 lets the system pick a free port; the socket closes when the try ends, so the
		// port has no listener and connections to it are refused.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	public static void idleUntil(BooleanSupplier done) {
		// The check runs before the first idle, so a condition that already holds returns without
		// running the looper; otherwise each pass drains the looper's ready tasks, then sleeps 20
		// ms so background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Signs in to blog as a user does and returns the intent that opens the home tabs, once the account is
	 * stored locally, bound on the backend and the bind list synced. sohu/wangyi: name and password on
	 * LoginActivity; sina: LoginActivity's OAuth button; qq: ChannelActivity's qq button; for both, the
	 * service's sign-in page is answered with name and password by {@link #authorize}. Fails on a refusal.
	 */
	public static Intent signIn(String blog, String name, String password) {
		server();
		ConfigUtil.getInstance(blog);
		// qq signs in from the channel screen's tile; every other service starts on LoginActivity.
		Class<? extends Activity> first = "qq".equals(blog) ? ChannelActivity.class : LoginActivity.class;
		Activity screen = Robolectric.buildActivity(first).setup().get();
		if ("qq".equals(blog)) {
			// Read before the click, so the notice dialog is dismissed only when it is going to be
			// shown.
			boolean notice = Utils.isShowLoginNotify(screen, "QqNotify");
			screen.findViewById(R.id.mblog_qq).performClick();
			if (notice) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			screen = authorize(open(started(screen)), name, password);
		} else if ("sina".equals(blog)) {
			screen.findViewById(R.id.bt_sign2).performClick();
			screen = authorize(open(started(screen)), name, password);
		} else {
			((EditText) screen.findViewById(R.id.et_username)).setText(name);
			((EditText) screen.findViewById(R.id.et_password)).setText(password);
			screen.findViewById(R.id.bt_sign).performClick();
		}
		Intent home = started(screen);
		// The started intent must carry the home tabs' action; any other screen means the sign-in
		// went elsewhere.
		assertEquals("elvalia.action.weibo.TWEETS", home.getAction());
		// Returning only after the sync means a following signIn or assertion already sees this
		// account in the bind list.
		idleUntil(() -> synced(blog));
		return home;
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the alert dialog shown last and lets its handler run. */
	public static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling after the click lets work the handler posted run before the caller's next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next screen from; fails with the last toast if none opens. */
	public static Intent started(Activity from) {
		long end = System.currentTimeMillis() + 20000;
		// peek leaves the intent queued, and the final get removes it, so a second started() on
		// the same screen waits for a further screen.
		while (shadowOf(from).peekNextStartedActivity() == null) {
			if (System.currentTimeMillis() > end) fail("no screen opened; last toast: " + ShadowToast.getTextOfLatestToast());
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return shadowOf(from).getNextStartedActivity();
	}

	/** Creates and shows the screen an intent opens (implicit ones resolved by the manifest). */
	public static Activity open(Intent intent) {
		// An explicit intent names its class; an implicit one is resolved through the package
		// manager against the manifest, and nothing resolving fails with the intent's text.
		String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (cls == null) {
			ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			assertNotNull("nothing handles " + intent, r);
			cls = r.activityInfo.name;
		}
		try {
			// setup() takes the new activity from create through resume and makes it visible.
			return Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Does what the sign-in page in AuthorizationActivity's WebView would: loads it, posts the name and password
	 * to the service (the stand-in's qq.mblog.example for qq's page), and hands the redirect to the callback to
	 * the page's WebViewClient. Returns the callback screen, created.
	 */
	public static Activity authorize(Activity authorization, String name, String password) {
		WebView web = (WebView) authorization.findViewById(R.id.authorizationView);
		Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
		String action = page.getHost().endsWith(".qq.com") ? "http://qq.mblog.example/oauth/authorize"
				: page.buildUpon().clearQuery().build().toString();
		try {
			// Loading the page with its full query must answer 200 before the form is posted.
			assertEquals(200, ((HttpURLConnection) new URL(action + "?" + page.getEncodedQuery()).openConnection()).getResponseCode());
			String form = "oauth_token=" + page.getQueryParameter("oauth_token") + "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8");
			// The callback goes into the form only when the page carried one.
			if (page.getQueryParameter("oauth_callback") != null)
				form += "&oauth_callback=" + URLEncoder.encode(page.getQueryParameter("oauth_callback"), "UTF-8");
			HttpURLConnection c = (HttpURLConnection) new URL(action).openConnection();
			// Redirects are not followed, so the Location header, the callback URL, can be read
			// and handed on.
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			String to = c.getHeaderField("Location");
			if (to == null) fail("sign-in page refused " + name + ": " + c.getResponseCode());
			// This is the call the WebView makes on a navigation; false means the client let the
			// page load instead of taking the callback.
			if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, to)) fail("callback not taken: " + to);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		// The WebViewClient starts the callback screen from the authorization activity, which is
		// why started() is asked about that screen.
		return open(started(authorization));
	}

	/** True once the current login of blog is in the local copy of the server's bind list. */
	public static boolean synced(String blog) {
		UserTokenTable table = new UserTokenTable(RuntimeEnvironment.getApplication());
		UserToken me = table.getCurrentLoginUser(blog);
		// Without a current login for blog there is nothing to look for yet.
		if (me == null) return false;
		// A match needs the current login's user id and the same channel in the synced list.
		for (UserToken u : table.getSynList("")) if (u.getUser_id().equals(me.getUser_id()) && blog.equals(u.getChannel())) return true;
		return false;
	}

	/** The backend's bind list for this device (getconfig.aspx). */
	public static JSONArray boundOnServer() {
		try {
			// The device keys come from the ElvaliaMBlogControl singleton, the one server() resets
			// at a test's start.
			String keys = ElvaliaMBlogControl.getInstance(RuntimeEnvironment.getApplication()).getKeys();
			HttpURLConnection c = (HttpURLConnection) new URL("http://t.mblogctl.example/getconfig.aspx?keys=" + keys).openConnection();
			try (InputStream in = c.getInputStream()) {
				return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

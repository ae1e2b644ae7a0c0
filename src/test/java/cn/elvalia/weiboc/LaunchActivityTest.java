/*
 * Starts LaunchActivity under native graphics mode and follows it to the screen it opens. The
 * first test lets two seconds of main-looper time pass and waits until an activity has been
 * started. It then checks the saved device key and the server binding, opens the guide, and writes
 * the guide's drawn window as a PNG and its class name as text under target. The second test sets
 * the backend's release to 2.0 and restores 1.0 in finally, so the splash's check must carry
 * NEW_VERSION into the entry grid's dialog.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.elvalia.weiboc.activity.WeiboEntryActivity;

/** Start: the splash registers the device and opens the guide on a fresh install. `stubs/start` runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchActivityTest {

	@Test
	public void splashRegistersDeviceAndOpensGuideOnFreshInstall() throws Exception {
		TestSupport.server();
		Activity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Two seconds of looper time let any delayed work of the splash run before the test waits
		// for the started activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The key is read from maxi_preference with the string "null" as default, so the check
		// passes only when the splash stored a non-empty key.
		String key = splash.getSharedPreferences("maxi_preference", Context.MODE_PRIVATE).getString("keys", "null");
		assertEquals(true, !"null".equals(key) && key.length() > 0);
		// the backend knows the key (getconfig.aspx answers it), and the weekly version check ran
		assertEquals(0, TestSupport.boundOnServer().length());
		assertEquals(false, next.getBooleanExtra("NEW_VERSION", true));
		// a fresh install opens the guide
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		// Width and height are at least 1 so that createBitmap gets a valid size even if the
		// window was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (FileOutputStream out = new FileOutputStream("target/start-screen.txt")) {
			out.write(("Opened " + screen.getClass().getName() + "\n").getBytes("UTF-8"));
		}
	}

	@Test
	public void weeklyCheckOffersANewRelease() {
		TestSupport.server();
		standin.StandInServer.backend().release = "2.0";
		try {
			Activity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			TestSupport.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
			Intent next = shadowOf(splash).getNextStartedActivity();
			assertEquals(true, next.getBooleanExtra("NEW_VERSION", false));
			// The started intent, still carrying NEW_VERSION, is pointed at WeiboEntryActivity,
			// whose dialog must then show the new_version text.
			Activity grid = Robolectric.buildActivity(WeiboEntryActivity.class, next.setClass(splash, WeiboEntryActivity.class)).setup().get();
			assertEquals(grid.getString(R.string.new_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			standin.StandInServer.backend().release = "1.0";
		}
	}
}

/*
 * Drives account registration through the app's own screens against StandInServer, then checks
 * with SignInJobsTest.assertHomeAs that the new account opens the home tabs fully signed in. Each
 * test first calls TestSupport.server() so the app starts fresh, then picks the service with
 * ConfigUtil.getInstance before building any screen. Requests answer on background threads, so the
 * tests wait with TestSupport helpers that run the main looper until a condition holds.
 */
package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import cn.elvalia.weiboc.activity.LoginActivity;
import cn.elvalia.weiboc.activity.RegisterActivity;
import cn.elvalia.weiboc.util.ConfigUtil;

/** Registering a new account by phone, then signed in to it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

	@Test
	public void sohuRegistersBySmsFromTheSimNumber() throws Exception {
		TestSupport.server();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("13900000123");
		ConfigUtil.getInstance("sohu");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_register).performClick();
		// The register button first shows a confirmation dialog, and its positive button starts
		// the SMS step.
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The SMS goes out from background work, so the main looper runs until the shadow
		// SmsManager has recorded one.
		TestSupport.idleUntil(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("10690093", sms.getLastSentTextMessageParams().getDestinationAddress());
		String text = sms.getLastSentTextMessageParams().getText();
		// A second positive press answers the dialog that follows the sent SMS; only after it does
		// the server hold the account under the SIM number.
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		standin.Store.Account a = standin.StandInServer.store().account("sohu", "13900000123");
		SignInJobsTest.assertHomeAs(TestSupport.started(login), "sohu", a.id);
		// the SMS, the registration and the sign-in share one password, six digits not taken from the number
		assertEquals("zc" + a.password, text);
		// 000123 is the tail of the SIM number set above, so an equal password would mean it was
		// cut from the number.
		assertTrue(a.password.matches("[0-9]{6}"));
		assertNotEquals("000123", a.password);
	}

	@Test
	public void sohuRegistersOnTheRegisterScreenWithNoRequestOnTheUiThread() throws Exception {
		TestSupport.server();
		// Synchronized because select() runs on whichever thread opens a connection, background
		// ones included.
		List<String> onUiThread = Collections.synchronizedList(new ArrayList<String>());
		ProxySelector all = ProxySelector.getDefault();
		// Wraps the default selector to record the path of every request made while the main
		// looper's thread is current, then delegates, so routing itself is unchanged.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.myLooper() == Looper.getMainLooper()) onUiThread.add(uri.getPath());
				return all.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				all.connectFailed(uri, address, e);
			}
		});
		// The finally block puts the original selector back, so later tests in the same JVM are
		// not recorded.
		try {
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setNetworkOperatorName("CMCC");
			ConfigUtil.getInstance("sohu");
			Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			((EditText) reg.findViewById(R.id.reg_phone_number_1)).setText("13900000789");
			((EditText) reg.findViewById(R.id.reg_phone_number_2)).setText("13900000789");
			reg.findViewById(R.id.reg_btn).performClick();
			// Steps the main looper's clock 131 times by 120 ms, about 15.7 s of simulated time,
			// to get through the timed progress wait without sleeping on the wall clock.
			for (int i = 0; i <= 130; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120)); // the progress wait
			Intent home = TestSupport.started(reg);
			// Waiting for the sync first means the bind-list requests made after the bind are
			// already in onUiThread when it is checked.
			TestSupport.idleUntil(() -> TestSupport.synced("sohu"));
			assertEquals("[]", onUiThread.toString()); // the check after the wait and the bind list after the bind
			SignInJobsTest.assertHomeAs(home, "sohu", standin.StandInServer.store().account("sohu", "13900000789").id);
		} finally {
			ProxySelector.setDefault(all);
		}
	}

	@Test
	public void wangyiRegistersByCode() throws Exception {
		TestSupport.server();
		ConfigUtil.getInstance("wangyi");
		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) reg.findViewById(R.id.reg_wy_phone_number)).setText("13900000456");
		reg.findViewById(R.id.reg_wy_phone_number_btn).performClick();
		// A ProgressDialog is also an AlertDialog, so the condition skips it and stops at the
		// first plain alert, the one shown once the code request has answered.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		((EditText) reg.findViewById(R.id.reg_wy_yzm_number)).setText("246810");
		reg.findViewById(R.id.reg_wy_yzm_btn).performClick();
		Intent home = TestSupport.started(reg);
		SignInJobsTest.assertHomeAs(home, "wangyi", standin.StandInServer.store().account("wangyi", "13900000456").id);
	}
}

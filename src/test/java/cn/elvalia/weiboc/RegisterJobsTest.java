package cn.elvalia.weiboc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import cn.elvalia.weiboc.activity.LoginActivity;
import cn.elvalia.weiboc.activity.RegisterActivity;
import cn.elvalia.weiboc.util.ConfigUtil;

/** Job 9: registering a new account by phone, then signed in to it. */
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
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		TestSupport.idleUntil(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("10690093", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("zc000123", sms.getLastSentTextMessageParams().getText());
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		String id = standin.StandInServer.store().account("sohu", "13900000123").id;
		SignInJobsTest.assertHomeAs(TestSupport.started(login), "sohu", id);
	}

	@Test
	public void wangyiRegistersByCode() throws Exception {
		TestSupport.server();
		ConfigUtil.getInstance("wangyi");
		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) reg.findViewById(R.id.reg_wy_phone_number)).setText("13900000456");
		reg.findViewById(R.id.reg_wy_phone_number_btn).performClick();
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		((EditText) reg.findViewById(R.id.reg_wy_yzm_number)).setText("246810");
		reg.findViewById(R.id.reg_wy_yzm_btn).performClick();
		Intent home = TestSupport.started(reg);
		SignInJobsTest.assertHomeAs(home, "wangyi", standin.StandInServer.store().account("wangyi", "13900000456").id);
	}
}

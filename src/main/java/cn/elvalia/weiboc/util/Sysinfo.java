/*
 * Thin wrappers over TelephonyManager, WifiManager, Build and the display metrics that never pass
 * a RuntimeException to the caller. A SecurityException for a missing permission, or a
 * NullPointerException when the system returns no service, is caught and becomes null.
 */
package cn.elvalia.weiboc.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Device facts sent to the backend. Identifiers the system withholds (no permission, no SIM) come
 * back as null.
 */
public class Sysinfo {
	private final Context mContext;
	private final TelephonyManager mTelephony;

	public Sysinfo(Context context) {
		mContext = context;
		// May be null on a device without telephony; each getter's catch then yields null.
		mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** IMSI. */
	public String getSubscriberId() {
		try {
			return mTelephony.getSubscriberId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String getSimSerialNumber() {
		try {
			return mTelephony.getSimSerialNumber();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** MCC+MNC of the SIM. */
	public String getSimOperator() {
		try {
			return mTelephony.getSimOperator();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String getNetworkOperatorName() {
		try {
			return mTelephony.getNetworkOperatorName();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String getPhoneNumber() {
		try {
			return mTelephony.getLine1Number();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getReleaseVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public int getDisplayHeight() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// Given in pixels for the current configuration, so height and width swap with the
		// orientation.
		return dm.heightPixels;
	}

	public int getDisplayWidth() {
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public String getLocalMacAddress() {
		try {
			// The Wi-Fi service is taken from the application context; a missing service and
			// missing connection info both end in null.
			WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		} catch (RuntimeException e) {
			return null;
		}
	}
}

/*
 * Lets a broadcast start a screen's retrieve; the intent's content is ignored, and the receiver
 * keeps a reference to the screen for as long as it exists.
 */
package cn.elvalia.weiboc.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads a screen (doRetrieve) when the refresh broadcast it is registered for arrives.
 */
public class RefreshReceiver extends BroadcastReceiver {

	private final Refreshable mScreen;

	public RefreshReceiver(Refreshable screen) {
		mScreen = screen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mScreen.doRetrieve();
	}
}

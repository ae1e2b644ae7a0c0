/*
 * Logs the failing thread's name and the class of the context that created the handler. It then
 * forwards to the handler that was in place when this class loaded.
 */
package cn.elvalia.weiboc.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception with the screen that installed the handler, then hands it to the
 * system's own handler, which ends the process.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "UncaughtException";
	/** The handler in place before this class first replaced it. */
	private static final Thread.UncaughtExceptionHandler SYSTEM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

	private final String mSource;

	public UncaughtExceptionHandler(Context context) {
		mSource = context.getClass().getName();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "in " + thread.getName() + " (installed by " + mSource + ")", ex);
		// Forwarding to another instance of this class would reach the same static handler again
		// and recurse, so in that case it only logs.
		if (SYSTEM_HANDLER != null && !(SYSTEM_HANDLER instanceof UncaughtExceptionHandler)) {
			SYSTEM_HANDLER.uncaughtException(thread, ex);
		}
	}
}

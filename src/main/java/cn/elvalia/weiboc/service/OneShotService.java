package cn.elvalia.weiboc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that does one job on its own thread for each start, then stops; nothing binds to it.
 */
public abstract class OneShotService extends Service {

	/** Runs on the service's thread. */
	protected abstract void runJob();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Each start gets a new thread, so two starts can run their jobs side by side.
		new Thread() {
			public void run() {
				runJob();
				// stopSelf(startId) stops the service only when this start is the most recent one.
				stopSelf(startId);
			}
		}.start();
		// The system does not restart the service if it kills the process.
		return START_NOT_STICKY;
	}
}

/*
 * Opens the main screen once LinphoneService reports ready: at once if it already is, otherwise it
 * starts the service and polls every 30 ms on a background thread, then posts onServiceReady to
 * the main thread's Handler.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/** Starts the service, waits until it is ready, then opens the main screen. */
public class LinphoneLauncherActivity extends Activity {
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			new Thread(new Runnable() {
				public void run() {
					while (!LinphoneService.isReady()) {
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							// An interrupt ends the wait silently, so the main screen is then
							// never opened.
							return;
						}
					}
					mHandler.post(new Runnable() {
						public void run() {
							onServiceReady();
						}
					});
				}
			}).start();
		}
	}

	protected void onServiceReady() {
		startActivity(new Intent().setClass(this, LinphoneActivity.class));
		finish();
	}
}

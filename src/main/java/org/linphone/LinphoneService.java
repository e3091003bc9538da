/*
 * Creates the SIP manager when the service starts and destroys it when the service stops. isReady
 * is what LinphoneLauncherActivity polls: instance is set only after createAndStart returns and
 * cleared before destroy, so readiness implies the manager exists.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.LinphoneCore.RegistrationState;

/** Keeps the SIP core alive while the app runs. */
public class LinphoneService extends Service {
	private static LinphoneService instance;
	public static RegistrationState regState;

	public static boolean isReady() {
		return instance != null && LinphoneManager.isInstanciated();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(getApplicationContext());
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

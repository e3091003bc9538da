/*
 * Keeps one process-wide instance that owns the SIP core, created by createAndStart and torn down
 * by destroy, with every static accessor synchronized on the class. On creation it registers the
 * account saved by the login, and SetupActivity calls registerSavedAccount again after a new
 * login. Registration events from the core are copied into LinphoneService.regState.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Owns the SIP core: creates it, registers the saved account and places calls.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static LinphoneManager instance;
	private final Context mContext;
	private LinphoneCore mLc;

	private LinphoneManager(Context context) {
		mContext = context;
	}

	/**
	 * A later call returns the existing instance and does not use its context; the core gets this
	 * manager as listener before registration, so the first events reach it.
	 */
	public static synchronized LinphoneManager createAndStart(Context context) {
		if (instance == null) {
			instance = new LinphoneManager(context);
			instance.mLc = LinphoneCoreFactory.instance().createLinphoneCore(instance);
			instance.registerSavedAccount();
		}
		return instance;
	}

	public static synchronized LinphoneManager getInstance() {
		return instance;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws NullPointerException before creation or after destroy;
	 * getLcIfManagerNotDestroyedOrNull returns null instead.
	 */
	public static synchronized LinphoneCore getLc() {
		return instance.mLc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			// The core is destroyed before the instance is dropped, so isInstanciated turns false
			// only after teardown.
			instance.mLc.destroy();
			instance = null;
		}
	}

	/** Registers the account that the login saved, if any, replacing the previous one. */
	public void registerSavedAccount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String username = prefs.getString(mContext.getString(R.string.pref_username_key), "");
		String password = prefs.getString(mContext.getString(R.string.pref_passwd_key), "");
		String domain = prefs.getString(mContext.getString(R.string.pref_domain_key), "");
		// With no saved username nothing is registered and any earlier proxy configs stay in
		// place.
		if (username.length() == 0) {
			return;
		}
		LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
		LinphoneAuthInfo authInfo = factory.createAuthInfo(username, password, null);
		mLc.addAuthInfo(authInfo);
		// Old proxy configs are cleared so only the new account stays registered; auth infos are
		// only added, so each registration adds one more.
		mLc.clearProxyConfigs();
		String identity = "sip:" + username + "@" + domain;
		mLc.addProxyConfig(factory.createProxyConfig(identity, "sip:" + domain, null, true));
	}

	public void newOutgoingCall(String to) {
		mLc.invite(to);
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, RegistrationState state, String message) {
		LinphoneService.regState = state;
	}
}

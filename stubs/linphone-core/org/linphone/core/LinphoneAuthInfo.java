/*
 * Stand-in for liblinphone, the native SIP engine (not available here): a plain
 * Java replacement that keeps the calls, logs and registrations the app uses in memory.
 */
package org.linphone.core;

public class LinphoneAuthInfo {
	private final String username, password, realm;

	/**
	 * Only stores its values and has no getters, unlike liblinphone's.
	 */
	LinphoneAuthInfo(String username, String password, String realm) {
		this.username = username;
		this.password = password;
		this.realm = realm;
	}
}

/*
 * Stand-in for liblinphone, the native SIP engine (not available here): a plain
 * Java replacement that keeps the calls, logs and registrations the app uses in memory.
 */
package org.linphone.core;

public abstract class LinphoneCoreFactory {
	private static LinphoneCoreFactory instance;

	public static synchronized LinphoneCoreFactory instance() {
		if (instance == null) {
			instance = new LinphoneCoreFactoryImpl();
		}
		return instance;
	}

	public abstract LinphoneAddress createLinphoneAddress(String address);

	public abstract LinphoneAuthInfo createAuthInfo(String username, String password, String realm);

	public abstract LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister);

	public abstract LinphoneCore createLinphoneCore(LinphoneCoreListener listener);
}

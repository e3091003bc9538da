/*
 * Stand-in for liblinphone, the native SIP engine (not available here): a plain
 * Java replacement that keeps the calls, logs and registrations the app uses in memory.
 */
package org.linphone.core;

public class LinphoneCoreFactoryImpl extends LinphoneCoreFactory {
	@Override
	public LinphoneAddress createLinphoneAddress(String address) {
		return new LinphoneAddress(address);
	}

	@Override
	public LinphoneAuthInfo createAuthInfo(String username, String password, String realm) {
		return new LinphoneAuthInfo(username, password, realm);
	}

	@Override
	public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
		return new LinphoneProxyConfig(identity, proxy);
	}

	@Override
	public LinphoneCore createLinphoneCore(LinphoneCoreListener listener) {
		return new LinphoneCore(listener);
	}
}

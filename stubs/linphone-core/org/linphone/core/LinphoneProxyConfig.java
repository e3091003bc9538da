/*
 * Stand-in for liblinphone, the native SIP engine (not available here): a plain
 * Java replacement that keeps the calls, logs and registrations the app uses in memory.
 */
package org.linphone.core;

public class LinphoneProxyConfig {
	private final String identity, proxy;
	boolean registered;

	LinphoneProxyConfig(String identity, String proxy) {
		this.identity = identity;
		this.proxy = proxy;
	}

	public String getIdentity() {
		return identity;
	}

	public boolean isRegistered() {
		return registered;
	}
}

/*
 * Stand-in for liblinphone, the native SIP engine (not available here): a plain
 * Java replacement that keeps the calls, logs and registrations the app uses in memory.
 */
package org.linphone.core;

/** A SIP address: sip:user@domain, with an optional display name. */
public class LinphoneAddress {
	private String displayName;
	private final String userName, domain;

	LinphoneAddress(String address) {
		String uri = address.trim();
		int lt = uri.indexOf('<');
		if (lt >= 0) {
			String name = uri.substring(0, lt).trim().replace("\"", "");
			displayName = name.length() > 0 ? name : null;
			uri = uri.substring(lt + 1, uri.indexOf('>'));
		}
		// Only "sip:" is stripped; with "sips:" the scheme stays in the user name, unlike in
		// liblinphone.
		if (uri.startsWith("sip:")) {
			uri = uri.substring(4);
		}
		int at = uri.indexOf('@');
		userName = at < 0 ? uri : uri.substring(0, at);
		domain = at < 0 ? "" : uri.substring(at + 1);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getUserName() {
		return userName;
	}

	public String asStringUriOnly() {
		return "sip:" + userName + (domain.length() > 0 ? "@" + domain : "");
	}
}

/*
 * Stand-in for liblinphone, the native SIP engine (not available here): a plain
 * Java replacement that keeps the calls, logs and registrations the app uses in memory.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {
	public enum RegistrationState {
		RegistrationNone,
		RegistrationProgress,
		RegistrationOk,
		RegistrationCleared,
		RegistrationFailed
	}

	private final LinphoneCoreListener listener;
	private final List<LinphoneCallLog> callLogs = new ArrayList<LinphoneCallLog>();
	private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> authInfos = new ArrayList<LinphoneAuthInfo>();

	LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
	}

	/** The call logs, newest first. */
	public synchronized LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[callLogs.size()]);
	}

	public synchronized void removeCallLog(LinphoneCallLog log) {
		callLogs.remove(log);
	}

	public void addAuthInfo(LinphoneAuthInfo info) {
		authInfos.add(info);
	}

	/** Adding a proxy config registers it on its domain. */
	public void addProxyConfig(LinphoneProxyConfig cfg) {
		proxyConfigs.add(cfg);
		listener.registrationState(this, cfg, RegistrationState.RegistrationProgress, "Registration in progress");
		cfg.registered = true;
		listener.registrationState(this, cfg, RegistrationState.RegistrationOk, "Registration successful");
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return proxyConfigs.isEmpty() ? null : proxyConfigs.get(0);
	}

	public void clearProxyConfigs() {
		for (LinphoneProxyConfig cfg : new ArrayList<LinphoneProxyConfig>(proxyConfigs)) {
			cfg.registered = false;
			proxyConfigs.remove(cfg);
			listener.registrationState(this, cfg, RegistrationState.RegistrationCleared, "Unregistered");
		}
	}

	/** Presence is not published by this stand-in. */
	public void setPresenceInfo(int minutesAway, String alternativeContact, OnlineStatus status) {
	}

	/** Places an outgoing call from the default account; the call is logged. */
	public synchronized void invite(String to) {
		LinphoneProxyConfig cfg = getDefaultProxyConfig();
		LinphoneAddress from = new LinphoneAddress(cfg == null ? "sip:anonymous@invalid" : cfg.getIdentity());
		callLogs.add(0, new LinphoneCallLog(CallDirection.Outgoing, from, new LinphoneAddress(to), LinphoneCallLog.CallStatus.Success, 0));
	}

	/**
	 * A call arrives from the network: missed when not answered, else answered and
	 * ended after the given number of seconds.
	 */
	public synchronized void receiveCall(String from, boolean answered, int duration) {
		LinphoneProxyConfig cfg = getDefaultProxyConfig();
		LinphoneAddress to = new LinphoneAddress(cfg == null ? "sip:anonymous@invalid" : cfg.getIdentity());
		callLogs.add(0, new LinphoneCallLog(CallDirection.Incoming, new LinphoneAddress(from), to,
				answered ? LinphoneCallLog.CallStatus.Success : LinphoneCallLog.CallStatus.Missed, answered ? duration : 0));
	}

	public void destroy() {
		clearProxyConfigs();
	}
}

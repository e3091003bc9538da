/*
 * Stand-in for liblinphone, the native SIP engine (not available here): a plain
 * Java replacement that keeps the calls, logs and registrations the app uses in memory.
 */
package org.linphone.core;

public enum CallDirection {
	Incoming,
	Outgoing
}

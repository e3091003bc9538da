/*
 * Stand-in for liblinphone, the native SIP engine (not available here): a plain
 * Java replacement that keeps the calls, logs and registrations the app uses in memory.
 */
package org.linphone.core;

public class LinphoneCallLog {
	public enum CallStatus {
		Success,
		Aborted,
		Missed,
		Declined
	}

	private final CallDirection direction;
	private final LinphoneAddress from, to;
	private final CallStatus status;
	private final long timestamp;
	private final int duration;

	LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to, CallStatus status, int duration) {
		this.direction = direction;
		this.from = from;
		this.to = to;
		this.status = status;
		this.duration = duration;
		this.timestamp = System.currentTimeMillis();
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	public CallStatus getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/** Duration in seconds. */
	public int getCallDuration() {
		return duration;
	}
}

package org.linphone;

/** The screens LinphoneActivity shows. */
public enum FragmentsAvailable {
	BALANCE,
	PLAN,
	TOPUP,
	TOPUP_CARD,
	TOPUP_SAVED_CARD,
	TOPUP_VOUCHER,
	SETTINGS,
	CHANGE_PASSWORD,
	HISTORY,
	CHAT
}

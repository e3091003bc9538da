/*
 * Checks the sign-up and activation screens up to a logged-in overview. enterCode is the shared
 * step: it waits for the code screen and an SMS, types the code that Device reads from that SMS,
 * and taps Next. waitForLoggedIn then waits for LinphoneActivity with the expected full number.
 * The three tests that reach the overview also compare the password stored in the default
 * preferences with the one chosen along the way.
 */
package org.linphone.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.linphone.AppTest;
import org.linphone.Device;
import org.linphone.LinphoneActivity;
import org.robolectric.shadows.ShadowDialog;

public class SignupTest extends AppTest {
	private String password() {
		return PreferenceManager.getDefaultSharedPreferences(device.app).getString("pref_passwd_key", "");
	}

	private void waitForLoggedIn(String number) {
		device.waitFor("overview", () -> device.top() instanceof LinphoneActivity && LinphoneActivity.instance().getUsername().equals(number));
	}

	private void enterCode(String number) {
		waitForView("setup_next");
		device.waitFor("SMS", () -> Device.lastSms(number).length() > 0);
		// Typing waits until no dialog is showing over the code screen.
		device.waitFor("code screen", () -> device.dialog() == null);
		device.type("setup_username", Device.smsCode(number));
		device.tap("Next");
	}

	@Test
	public void signUpWithWebPasswordLogsIn() {
		toLogin();
		device.tap("Sign up");
		waitForView("signup_accept");
		device.type("signup_vectonenumber", "07700900004");
		// Accepting asks the user to confirm the number before the web password check.
		device.tap("Accept");
		waitForDialog("Confirm number");
		device.tap("Continue");
		waitForView("btnVerify");
		device.type("edittextPassword", "wrong");
		device.tap("Verify");
		waitForToast("Invalid password");
		device.type("edittextPassword", "web5");
		device.tap("Verify");
		enterCode("447700900004");
		waitForLoggedIn("447700900004");
		// The web password, not a generated one, becomes the stored app password.
		assertEquals("web5", password());
		// Every dialog shown during the flow must be dismissed by the end.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse("a loading dialog stays", shown.isShowing());
		}
	}

	@Test
	public void firstLoginWithoutAppAccountActivatesWithTypedPassword() {
		toLogin();
		device.type("setup_username", "07700900003");
		device.type("setup_password", "mine123");
		device.tap("Log in");
		waitForDialog("Confirm number");
		device.tap("Continue");
		enterCode("447700900003");
		waitForLoggedIn("447700900003");
		// The password typed at login is kept for the newly activated account.
		assertEquals("mine123", password());
	}

	@Test
	public void activationScreenAlertsAndResend() {
		toLogin();
		SetupActivity.instance().displaySignupAuthorize("447700900001", false);
		waitForView("setup_next");
		// A wrong code on an already registered number offers Forgot password instead of a retry.
		device.type("setup_username", "000000");
		device.tap("Next");
		waitForDialog("Number registered");
		device.tap("Forgot password");
		waitForView("setup_forgot_reset");

		SetupActivity.instance().displaySignupAuthorize("447700900009", false);
		waitForView("setup_next");
		device.type("setup_username", "000000");
		device.tap("Next");
		waitForDialog("Incorrect code");
		device.tap("Ok");
		device.tap("Re-send");
		waitForDialog("Confirm Number");
		// Saving the last SMS before Continue lets the wait below detect a newly sent code.
		String before = Device.lastSms("447700900009");
		device.tap("Continue");
		device.waitFor("new code", () -> !Device.lastSms("447700900009").equals(before));
		device.waitFor("code screen again", () -> device.dialog() == null);
	}

	@Test
	public void resendFromVerificationSetsNewPassword() {
		toLogin();
		SetupActivity.instance().displayVerifyPage("447700900008");
		waitForView("btnSendVerification");
		device.tap("Re-send");
		// Re-send here triggers an activation SMS, and after the code is entered the user must set
		// a new password.
		device.waitFor("code", () -> Device.lastSms("447700900008").contains("activation"));
		enterCode("447700900008");
		waitForView("button_savepass");
		device.tap("Save");
		// Empty fields give a toast and mismatched ones a dialog; only matching values log in and
		// are saved.
		waitForToast("Please fill in every field.");
		device.type("change_newpass", "new1");
		device.type("change_confirmpass", "new2");
		device.tap("Save");
		waitForDialog("Password mismatch");
		device.tap("Ok");
		device.type("change_confirmpass", "new1");
		device.tap("Save");
		waitForLoggedIn("447700900008");
		assertEquals("new1", password());
	}
}

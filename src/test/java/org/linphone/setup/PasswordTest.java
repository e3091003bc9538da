/*
 * Checks the two password recovery paths and the sign-up page links. The forgot-password screen
 * sends the existing password by SMS. The reset screen takes an SMS code and then has a new
 * password sent. The SMS checks read what Device recorded for each number, and the link checks
 * read the VIEW intents collected in device.otherApps.
 */
package org.linphone.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.AppTest;
import org.linphone.Device;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTest {
	@Test
	public void forgotPasswordSendsItBySms() {
		toLogin();
		device.tap("Forgot password");
		waitForView("setup_forgot_reset");
		device.tap("setup_forgot_reset");
		device.waitFor("number alert", () -> dialogMessage().equals("Please enter your mobile number."));
		device.tap("Ok");

		// A number with no account gets an Error dialog that offers sign-up instead.
		device.type("signup_vectonenumber", "07711111111");
		device.tap("setup_forgot_reset");
		waitForDialog("Error");
		device.tap("Sign up");
		waitForView("signup_accept");

		SetupActivity.instance().displayForgotPassword();
		waitForView("setup_forgot_reset");
		device.type("signup_vectonenumber", "07700900006");
		device.tap("setup_forgot_reset");
		waitForDialog("Password sent");
		// The number was typed as 07700900006, but the SMS is looked up under 447700900006.
		assertEquals("Your app password is secret7.", Device.lastSms("447700900006"));
		device.tap("Ok");
		waitForView("setup_login_in");
	}

	@Test
	public void resetPasswordWithSmsCode() {
		toLogin();
		SetupActivity.instance().displayResetPassword("447700900005");
		waitForView("setup_reset_next");
		device.tap("setup_reset_next");
		// An empty code is refused with an inline message, not a toast.
		assertEquals("Sorry this number is not valid", text("setup_username_failed"));

		device.type("setup_forgot_username", "000");
		device.tap("setup_reset_next");
		waitForToast("Fail : Invalid reset code");
		device.type("setup_forgot_username", "111");
		// Clearing the toast record means the next wait can only match a toast from this second
		// attempt, which must still appear after the screen has changed away.
		ShadowToast.reset();
		device.view("setup_reset_next").performClick();
		SetupActivity.instance().displayLoginGeneric(); // left before the answer came
		waitForToast("Fail : Invalid reset code");
		SetupActivity.instance().displayResetPassword("447700900005");
		waitForView("setup_reset_next");

		device.tap("setup_reset_resend");
		waitForToast("Success : Reset code sent");
		assertTrue(Device.lastSms("447700900005").startsWith("Your password reset code is"));
		waitForView("setup_reset_next");
		// The code is taken from the SMS just sent, so this attempt succeeds and ends on the login
		// screen.
		device.type("setup_forgot_username", Device.smsCode("447700900005"));
		device.tap("setup_reset_next");
		waitForToast("Success : Your new password has been sent by SMS");
		waitForView("setup_login_in");
		assertTrue(Device.lastSms("447700900005").startsWith("Your new password is"));
	}

	@Test
	public void termsAndPolicyOpenTheBrowserOrAlertOffline() {
		toLogin();
		device.tap("Sign up");
		waitForView("signup_terms");
		device.tap("Terms and conditions");
		device.tap("Fair use policy");
		device.idle(100);
		SetupActivity.instance().displayForgotPassword();
		waitForView("signup_terms");
		device.tap("Terms and conditions");
		device.tap("Fair use policy");
		device.idle(100);
		// Two taps on each of two screens make four VIEW intents: terms comes first and the fair
		// use policy last.
		assertEquals(4, device.otherApps.size());
		for (Intent intent : device.otherApps) {
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
		}
		assertEquals("http://www.mobile-operator.example/support/terms-and-conditions.aspx", device.otherApps.get(0).getDataString());
		assertEquals("http://www.carrier.example/support/fair-use-policies.aspx", device.otherApps.get(3).getDataString());

		device.network("none");
		device.tap("Terms and conditions");
		waitForDialog("No network");
		device.tap("Ok");
		SetupActivity.instance().displaySignup("");
		waitForView("signup_policy");
		device.tap("Fair use policy");
		waitForDialog("No network");
		// Offline taps show an alert and open nothing, so the count stays at four.
		assertEquals(4, device.otherApps.size());
	}
}

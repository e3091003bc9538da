/*
 * Drives the setup screens through AppTest's device helper and checks language and country choice,
 * the login form's alerts and what a login leaves behind. The checks read on-screen text, the
 * PREFSKU and default SharedPreferences, and which activity is on top after relaunches. The login
 * tests start from toLogin and rely on fixed test accounts, such as the one whose balance is
 * expected to be 12.50.
 */
package org.linphone.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.linphone.AppTest;
import org.linphone.LinphoneActivity;
import org.linphone.R;

public class CountryAndLoginTest extends AppTest {
	/**
	 * Private (mode 0) preference file that the tests read for the saved language, country, keep
	 * flag and remembered number.
	 */
	private SharedPreferences prefsKu() {
		return device.app.getSharedPreferences("PREFSKU", 0);
	}

	@Test
	public void countryAndLanguageAreSavedAndLoginShowsTheCountry() {
		device.launch();
		waitForView("button_continue");
		device.select("select_language", "French");
		device.select("select_country", "France");
		device.idle(100);
		assertEquals("Choisissez votre pays", text("titleSelect2"));
		assertEquals("fr", prefsKu().getString("pref_language_key", ""));
		assertEquals("France", prefsKu().getString("pref_country_key", ""));
		device.tap("Continuer");
		waitForView("setup_login_in");
		// France's dialing code, +33, must become the login area code.
		assertEquals("+33", text("login_areacode"));

		device.tap("setup_select_country");
		waitForView("select_country");
		device.select("select_country", "Sweden");
		device.idle(100);
		device.tap("Continuer");
		waitForView("setup_login_in");
		assertEquals("+46", text("login_areacode"));
		// The flag is checked by the resource id its drawable was created from, not by comparing
		// images.
		assertEquals(R.drawable.sweden, shadowOf(((ImageView) device.view("signup_flag")).getDrawable()).getCreatedFromResId());

		device.closeApp();
		device.launch();
		waitForView("setup_login_in");
	}

	@Test
	public void loginWithLeadingZeroReachesOverviewAsTheAccount() {
		toLogin();
		// The number is typed with a leading zero; the expected name 447700900001 shows the zero
		// dropped and 44 put in front, and the password must end up in the default preferences.
		logIn("07700900001", "secret1");
		assertEquals("447700900001", LinphoneActivity.instance().getUsername());
		device.waitFor("balance", () -> text("balance_value").equals("12.50"));
		assertEquals("secret1", PreferenceManager.getDefaultSharedPreferences(device.app).getString("pref_passwd_key", ""));
	}

	/**
	 * Goes through the alerts in order: no network, empty number, empty password, a number that is
	 * not an account, a wrong password, and then a valid login that is left pending.
	 */
	@Test
	public void loginAlerts() {
		toLogin();
		device.network("none");
		device.tap("Log in");
		waitForDialog("No network");
		device.tap("Ok");

		device.network("wifi");
		device.tap("Log in");
		device.waitFor("number alert", () -> dialogMessage().equals("Please enter your mobile number."));
		device.tap("Ok");

		device.type("setup_username", "7700900001");
		device.tap("Log in");
		device.waitFor("password alert", () -> dialogMessage().equals("Please enter your password."));
		device.tap("Ok");

		device.type("setup_username", "7711111111");
		device.type("setup_password", "secret1");
		device.tap("Log in");
		waitForDialog("Invalid number");
		device.tap("Ok");

		device.type("setup_username", "7700900001");
		device.type("setup_password", "wrong");
		device.tap("Log in");
		waitForDialog("Invalid login");
		assertFalse(device.top() instanceof LinphoneActivity);
		device.tap("Ok");

		device.type("setup_password", "secret1");
		device.view("setup_login_in").performClick();
		SetupActivity.instance().displayForgotPassword(); // left before the answer came
		waitForView("setup_forgot_reset");
		// A second of idling gives the late answer time to arrive, and it must still not open
		// LinphoneActivity.
		device.idle(1000);
		assertFalse(device.top() instanceof LinphoneActivity);
	}

	@Test
	public void keepMeLoggedInSkipsLoginOnNextLaunch() {
		toLogin();
		logIn("7700900001", "secret1");
		device.closeApp();
		device.launch();
		device.waitFor("overview without login", () -> device.top() instanceof LinphoneActivity && device.view("balance_value") != null);
	}

	@Test
	public void withoutKeepLoginShowsAgainAndRememberMeRefillsTheNumber() {
		toLogin();
		device.tap("keep_me");
		// The default true means a missing key fails this check, so the tap must have stored
		// false.
		assertFalse(prefsKu().getBoolean("keep", true));
		logIn("7700900001", "secret1");
		device.closeApp();
		device.launch();
		waitForView("setup_login_in");
		assertEquals("7700900001", text("setup_username"));

		device.tap("remember");
		// The default x tells a missing key apart from the empty string that unticking remember
		// must store.
		assertEquals("", prefsKu().getString("pref_username_key", "x"));
		device.closeApp();
		device.launch();
		waitForView("setup_login_in");
		assertEquals("", text("setup_username"));
	}
}

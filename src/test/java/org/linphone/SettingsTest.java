/*
 * Tests of the settings screen, opened from a logged-in overview: the account details, the help
 * link, the language switch, the 3G switch that only non-UK accounts see, the offline state,
 * signing out and the change-password form with each of its errors. Each test launches a fresh
 * install and logs in through AppTest, then acts only through Device taps, typing, selections and
 * waits.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.linphone.setup.SetupActivity;

public class SettingsTest extends AppTest {
	/**
	 * The tap only switches screens; the sign-out button shows that the settings content has been
	 * laid out.
	 */
	private void openSettings() {
		device.tap("Settings");
		waitForView("button_sign_out");
	}

	@Test
	public void settingsShowTheAccountAndTheirOptions() {
		loggedIn("United Kingdom", "7700900001", "secret1");
		openSettings();
		// The shown number is the typed one with the UK code 44 in front.
		assertEquals("447700900001", text("setting_number"));
		assertEquals("1.0", text("versionApp"));
		// The balance arrives from a network request, so the test waits for it instead of
		// asserting at once.
		device.waitFor("balance", () -> text("textview_setting_balance").equals("12.50"));
		// A UK account has no 3G option; the France test below checks the opposite.
		assertFalse(device.view("layout3G").isShown());

		device.tap("Help");
		// The browser intent has no component, so Device records it in otherApps instead of
		// starting an activity.
		assertEquals("http://www.carrier-uk.example/support/services.aspx", device.otherApps.get(0).getDataString());
		device.app.getSharedPreferences("PREFSKU", 0).edit().putString("pref_country_key", "").commit();
		// With checks on, a start that no activity resolves fails in Robolectric; the count of one
		// below shows that the second Help tap recorded no intent.
		shadowOf(device.app).checkActivities(true); // no app opens an empty link
		device.tap("Help");
		shadowOf(device.app).checkActivities(false);
		assertEquals(1, device.otherApps.size());

		device.select("setting_language", "French");
		// The labels change only after the chosen language is applied, so the test waits, then
		// checks the overview tab label and the stored language code.
		device.waitFor("French labels", () -> text("titleSetting1").equals("Paramètres"));
		assertEquals("Aperçu", LinphoneActivity.instance().textOverview.getText().toString());
		assertEquals("fr", LinphoneActivity.instance().getLanguage());

		device.tap("button_setting_topup");
		waitForView("balance_value");
	}

	@Test
	public void nonUkAccountHas3GSwitchAndOfflineShowsNoConnection() {
		// A France account, so the 3G layout is shown.
		loggedIn("France", "612345679", "secret9");
		openSettings();
		assertTrue(device.view("layout3G").isShown());
		device.tap("switch1");
		// Each read uses the opposite of the expected value as its default, so a missing key also
		// fails the check.
		assertTrue(device.app.getSharedPreferences("ENABLE_3G", 0).getBoolean("ENABLE_3G", false));
		device.tap("switch1");
		assertFalse(device.app.getSharedPreferences("ENABLE_3G", 0).getBoolean("ENABLE_3G", true));

		// Going to Overview and back makes the settings screen run again with no network, which
		// shows the no-connection text and hides the balance.
		device.network("none");
		device.tap("Overview");
		openSettings();
		assertEquals(View.VISIBLE, device.view("textNoConn").getVisibility());
		assertEquals(View.INVISIBLE, device.view("textview_setting_balance").getVisibility());
	}

	@Test
	public void signOutReturnsToLogin() {
		loggedIn("United Kingdom", "7700900013", "secret13");
		openSettings();
		// Device tries dialog buttons before screen views, so the third Sign out tap presses the
		// dialog's button rather than the screen's.
		device.tap("Sign out");
		waitForDialog("Sign out");
		device.tap("Cancel");
		assertTrue(device.top() instanceof LinphoneActivity);
		device.tap("Sign out");
		waitForDialog("Sign out");
		device.tap("Sign out");
		device.waitFor("login", () -> device.top() instanceof SetupActivity && device.view("setup_login_in") != null);
		// After signing out the stored user name is empty, the service keeps running and the
		// engine has no default proxy config.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(device.app).getString("pref_username_key", ""));
		assertTrue(LinphoneService.isReady());
		assertEquals(null, LinphoneManager.getLc().getDefaultProxyConfig());
	}

	@Test
	public void changePassword() {
		loggedIn("United Kingdom", "7700900012", "secret12");
		openSettings();
		device.tap("Change password");
		waitForView("button_savepass");
		device.tap("Save");
		// With every field empty, the old password is reported first; with only the old one
		// filled, the new one is reported next.
		waitForDialog("Error");
		assertEquals("Enter your old password", dialogMessage());
		device.tap("Ok");
		device.type("change_oldpass", "secret12");
		device.tap("Save");
		waitForDialog("Error");
		assertEquals("Enter your new password", dialogMessage());
		device.tap("Ok");

		// A wrong old password with matching new ones gives Invalid password; the right old one
		// with a differing confirmation gives Password mismatch.
		device.type("change_oldpass", "wrong");
		device.type("change_newpass", "fresh1");
		device.type("change_confirmpass", "fresh1");
		device.tap("Save");
		waitForDialog("Invalid password");
		device.tap("Ok");
		device.type("change_oldpass", "secret12");
		device.type("change_confirmpass", "fresh2");
		device.tap("Save");
		waitForDialog("Password mismatch");
		device.tap("Ok");

		device.type("change_confirmpass", "fresh1");
		device.tap("Save");
		// A successful change returns to the login screen, and the new password then logs in.
		waitForToast("Your password has been changed.");
		device.waitFor("login", () -> device.top() instanceof SetupActivity && device.view("setup_login_in") != null);
		logIn("7700900012", "fresh1");
	}
}

package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs the app from its launcher on the device helper, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The constructor starts the server if none answers and registers the contacts provider.
	 */
	protected final Device device = new Device();

	@After
	public void shutdown() {
		// Waits for background tasks before destroying screens, so late answers do not reach dead
		// activities.
		device.shutdown();
	}

	protected String text(String idName) {
		return ((TextView) device.view(idName)).getText().toString();
	}

	protected String dialogTitle() {
		// "" when no dialog, so waits can compare without null checks.
		return device.dialog() == null ? "" : String.valueOf(shadowOf(device.dialog()).getTitle());
	}

	protected String dialogMessage() {
		return device.dialog() == null ? "" : String.valueOf(shadowOf(device.dialog()).getMessage());
	}

	protected void waitForDialog(String title) {
		device.waitFor("dialog " + title, () -> dialogTitle().equals(title));
	}

	protected void waitForToast(String text) {
		device.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected void waitForView(String idName) {
		// isShown also needs every ancestor visible.
		device.waitFor(idName, () -> device.view(idName) != null && device.view(idName).isShown());
	}

	/** Launches a fresh install and continues to the login screen. */
	protected void toLogin() {
		toLogin("United Kingdom");
	}

	protected void toLogin(String country) {
		device.launch();
		waitForView("button_continue");
		device.select("select_country", country);
		// Lets the spinner's posted selection callback run before Continue.
		device.idle(100);
		device.tap("Continue");
		waitForView("setup_login_in");
	}

	/** Logs in from the login screen and waits for the overview. */
	protected void logIn(String number, String password) {
		device.type("setup_username", number);
		device.type("setup_password", password);
		device.tap("Log in");
		// The overview counts as loaded once a username is set and either the prepaid balance or
		// the plan view exists.
		device.waitFor("overview", () -> device.top() instanceof LinphoneActivity && LinphoneActivity.instance().getUsername().length() > 0
				&& (device.view("balance_value") != null || device.view("textMinutes") != null));
	}

	/** Launches a fresh install and logs in as an account of the country. */
	protected void loggedIn(String country, String number, String password) {
		toLogin(country);
		logIn(number, password);
	}
}

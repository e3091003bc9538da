/*
 * Launches a fresh install as its icon does, and checks that it reaches the country screen with
 * the engine service ready and United Kingdom preselected.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.setup.SetupActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private final Device device = new Device();

	@After
	public void tearDown() {
		device.shutdown();
	}

	@Test
	public void freshInstallReachesCountryAndLanguageScreen() {
		device.launch();
		// Needs the spinner as well as the activity, because the activity can be on top before
		// this view exists.
		device.waitFor("setup screen", () -> device.top() instanceof SetupActivity && device.view("select_country") != null);
		// Device creates started services while it pumps, so by now the launcher's service has
		// been created.
		assertTrue(LinphoneService.isReady());
		assertEquals("Select your country", ((android.widget.TextView) device.view("titleSelect2")).getText().toString());
		assertEquals("United Kingdom", ((android.widget.Spinner) device.view("select_country")).getSelectedItem().toString());
	}
}

/*
 * Unit tests for the setup helpers in Utils and InternetUtil, run under Robolectric without the
 * app's setup screens. They cover string replacement, running work on the main looper from another
 * thread, the async helper's progress dialog and concurrency, and network type reporting.
 */
package org.linphone.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.Device;
import org.linphone.ui.UtilsNew;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void replaceAllReplacesEveryOccurrenceWithoutRescanning() {
		assertEquals("sip:a-b-c", Utils.replaceAll("sip:a.b.c", ".", "-"));
		// Replacements are not rescanned: each a in aa becomes aa once, giving aaaa, and a null
		// input gives null.
		assertEquals("aaaa", Utils.replaceAll("aa", "a", "aa"));
		assertEquals(null, Utils.replaceAll(null, "a", "b"));
	}

	@Test
	public void uiThreadHelpersRunOnTheMainLooperAndPassResultsAndErrors() throws Exception {
		AtomicReference<Object> result = new AtomicReference<>();
		AtomicReference<Object> error = new AtomicReference<>();
		assertEquals("main", Utils.runOnUIThreadAndWaitForResult(() -> "main"));
		// The worker blocks until the main looper runs its task, so the test thread must keep
		// idling that looper until the worker ends. Both the result and the thrown exception must
		// reach the worker.
		Thread worker = new Thread(() -> {
			try {
				result.set(Utils.runOnUIThreadAndWaitForResult(() -> Looper.myLooper() == Looper.getMainLooper()));
				Utils.runOnUIThreadAndWaitForResult(() -> {
					throw new IllegalStateException("boom");
				});
			} catch (Exception e) {
				error.set(e);
			}
		});
		worker.start();
		while (worker.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(true, result.get());
		assertEquals("boom", ((Exception) error.get()).getMessage());
	}

	@Test
	public void invokeAsyncShowsProgressWhileTheTaskRuns() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AtomicReference<Boolean> ran = new AtomicReference<>(false);
		Utils.invokeAsync(activity, () -> ran.set(true), true);
		// The progress dialog is showing as soon as the call returns.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		for (int i = 0; i < 200 && !ran.get(); i++) {
			Thread.sleep(10);
		}
		// Idling the looper lets any finishing work posted to the main thread run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ran.get());
		assertTrue(UtilsNew.hasHoneycomb());

		CountDownLatch second = new CountDownLatch(1);
		Utils.invokeAsync(activity, () -> {
			try {
				second.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, true);
		// The first task waits on the latch that only the second task counts down, so this passes
		// only if the two tasks run at the same time.
		Utils.invokeAsync(activity, second::countDown, true); // while the first still runs
		assertTrue("the second task ran", second.await(3, TimeUnit.SECONDS));
	}

	@Test
	public void checkNowTellsTheNetwork() {
		Device device = new Device();
		device.network("wifi");
		// Without a connection the answer is notconnect, not none.
		assertEquals("wifi", InternetUtil.checkNow(device.app));
		device.network("mobile");
		assertEquals("mobile", InternetUtil.checkNow(device.app));
		device.network("none");
		assertEquals("notconnect", InternetUtil.checkNow(device.app));
	}
}

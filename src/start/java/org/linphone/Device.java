package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.linphone.contacts.ContactsStandIn;
import org.linphone.ui.LabelledImageView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's part of a run, for the start class and the tests: starts the carrier API
 * stand-in when none answers, registers the contacts stand-in, creates the activities and
 * services the app starts, hands results back, and reads the screen.
 */
public class Device {
	/**
	 * Static, so one server process is shared by every Device in the JVM.
	 */
	private static Process server;
	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final Map<Activity, IntentForResult> requests = new HashMap<>();
	private final Map<Activity, Activity> requesters = new HashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Intents for other apps, such as the browser. */
	public final List<Intent> otherApps = new ArrayList<>();

	public Device() {
		startServer();
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Any failure to connect within 300 ms counts as no server.
	 */
	private static boolean serverAnswers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Synchronized so two callers cannot start two processes. Whatever already answers on port 80
	 * is used as it is.
	 */
	public static synchronized void startServer() {
		if (serverAnswers()) {
			return;
		}
		try {
			new File("target").mkdirs();
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/carrier-api/CarrierApi.java")
					.redirectErrorStream(true).redirectOutput(new File("target/carrier-api.log")).start();
			// Ends the process when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			// Waits at most 300 × 100 ms = 30 s. If the server never answers, this returns without
			// an error and later requests fail.
			for (int i = 0; i < 300 && !serverAnswers(); i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new IllegalStateException("could not start the carrier API stand-in", e);
		}
	}

	/** Starts the app as its launcher icon does. */
	public void launch() {
		app.startActivity(new Intent(app, LinphoneLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		idle(500);
	}

	/** Closes every screen, as a user leaving the app; the service goes on. */
	public void closeApp() {
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			c.get().finish();
		}
		idle(200);
	}

	/** One round of the device's work. */
	public void pump() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // lets frames (layout) run
		Intent intent;
		// Stopped services are destroyed before started ones are handled, so a stop then start in
		// one round creates a fresh service.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
			if (c != null) {
				c.destroy();
			}
		}
		List<Intent> startedServices = new ArrayList<>();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Inserting at the front turns Robolectric's newest-first order back into start order.
			startedServices.add(0, intent);
		}
		for (Intent started : startedServices) {
			intent = started;
			String name = intent.getComponent().getClassName();
			// A service is created once; each later start only delivers another command, as on a
			// device.
			if (!services.containsKey(name)) {
				services.put(name, Robolectric.buildService(load(name, Service.class), intent).create());
			}
			services.get(name).withIntent(intent).startCommand(0, 1);
		}
		List<IntentForResult> startedActivities = new ArrayList<>();
		for (IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
			startedActivities.add(0, next); // Robolectric hands them back newest first
		}
		for (IntentForResult started : startedActivities) {
			// An intent with no component is for another app: it is recorded, not launched.
			if (started.intent.getComponent() == null) {
				otherApps.add(started.intent);
				continue;
			}
			// Taken before the new activity is added, so this is the screen that started it.
			Activity requester = top();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(load(started.intent.getComponent().getClassName(), Activity.class), started.intent);
			activities.add(c);
			// A negative request code is a plain start, so no result goes back.
			if (started.requestCode >= 0 && requester != null) {
				requests.put(c.get(), started);
				requesters.put(c.get(), requester);
			}
			c.setup();
		}
		// Iterates over a copy because finished activities are removed from the list.
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			Activity a = c.get();
			if (a.isFinishing()) {
				activities.remove(c);
				c.pause().stop().destroy();
				// A result is delivered only while the requester is not finishing.
				if (requesters.containsKey(a) && !requesters.get(a).isFinishing()) {
					shadowOf(requesters.get(a)).receiveResult(requests.get(a).intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
			}
		}
		// Runs what the lifecycle calls above posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> load(String name, Class<T> type) {
		try {
			return (Class<? extends T>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the device work for a while (network answers, background tasks). */
	public void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// do-while, so even idle(0) pumps once.
		do {
			pump();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the device work until the condition holds; fails after 20 seconds. */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			pump();
			try {
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; screen:\n" + screen());
			}
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** Lets the answers still on their way reach the screens, then destroys every activity and service, as the device does when the app is killed. */
	public void shutdown() {
		// Assumes AsyncTask's pool is a ThreadPoolExecutor; the cast fails otherwise.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("background tasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		// Lets callbacks posted by the finished tasks reach the screens before they are destroyed.
		idle(300);
		for (ActivityController<? extends Activity> c : activities) {
			c.pause().stop().destroy();
		}
		activities.clear();
		for (ServiceController<? extends Service> c : services.values()) {
			c.destroy();
		}
		services.clear();
	}

	public Activity top() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isFinishing()) {
				return activities.get(i).get();
			}
		}
		return null;
	}

	/** Sets the network: "wifi", "mobile" or "none". */
	public void network(String kind) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both types are set on every call, so at most one is connected. Any other kind string
		// leaves both disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, kind.equals("wifi")));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, kind.equals("mobile")));
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** The dialog on screen, or null. */
	public AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is considered, and only while it is an AlertDialog that is still
		// showing.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The view with this id name (as in the layouts), on the dialog or the screen. */
	public View view(String idName) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		// The dialog is searched before the screen. top() is null when no activity is open, which
		// throws here.
		View v = dialog() == null ? null : dialog().findViewById(id);
		return v != null ? v : top().findViewById(id);
	}

	/** Taps a dialog button or the view with this text or id name, and lets the tap take effect. */
	public void tap(String label) {
		press(label);
		pump();
	}

	private void press(String label) {
		pump();
		AlertDialog d = dialog();
		if (d != null) {
			// Dialog buttons are matched first, so a dialog button wins over screen text that
			// reads the same.
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				if (d.getButton(which) != null && label.equals(d.getButton(which).getText().toString())) {
					d.getButton(which).performClick();
					return;
				}
			}
		}
		// A visible text or image-button word is tried before an id name.
		View v = find(top().getWindow().getDecorView(), label);
		if (v == null) {
			v = view(label);
		}
		if (v == null) {
			throw new AssertionError("nothing to tap for " + label + "; screen:\n" + screen());
		}
		// Climbs to the nearest clickable ancestor, but stops at a list row so rows get item
		// clicks.
		while (!v.isClickable() && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// && binds tighter than ||, so either match is enough.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) || v instanceof LabelledImageView && text.equals(String.valueOf(v.getContentDescription()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Depth-first: the first match in child order wins.
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Types into the field with this id name. */
	public void type(String idName, String text) {
		((TextView) view(idName)).setText(text);
	}

	/** Picks the item with this text in the spinner with this id name. */
	public void select(String idName, String item) {
		AdapterView<?> spinner = (AdapterView<?>) view(idName);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no " + item + " in " + idName);
	}

	/** A message arrives from this SIP address and is stored as the engine does. */
	public void chat(String from, String text) {
		ChatStorage storage = new ChatStorage(app);
		// Stored as incoming and not a draft, so it counts as unread.
		storage.saveMessage(from, text, true, false);
		storage.close();
		// The counter is refreshed only while the activity exists.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().updateMissedChatCount();
		}
	}

	/** The last SMS the carrier sent to this number ("" for any number), or "". */
	public static String lastSms(String number) {
		String last = "";
		try {
			for (String line : Files.readAllLines(Paths.get("target/sms.log"))) {
				// With an empty number the prefix matches every SMS line; the last one matching
				// wins.
				if (line.startsWith("SMS to " + number)) {
					last = line.substring(line.indexOf(": ") + 2);
				}
			}
		} catch (Exception e) {
			// nothing sent yet
		}
		return last;
	}

	/** The code or password at the end of the last SMS to this number. */
	public static String smsCode(String number) {
		String sms = lastSms(number);
		// The last word, minus one trailing full stop: "Your code is 1234." gives "1234". No SMS
		// gives "".
		return sms.substring(sms.lastIndexOf(' ') + 1).replaceAll("\\.$", "");
	}

	/**
	 * Remembers the last toast, so screen() shows each toast once.
	 */
	private String shownToast;

	/** The texts on screen: a new toast's, the dialog's, then the screen's visible ones (an image button's word in brackets). */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(shownToast)) {
			sb.append("[toast] ").append(toast).append('\n');
		}
		shownToast = toast;
		AlertDialog d = dialog();
		if (d != null) {
			org.robolectric.shadows.ShadowAlertDialog s = shadowOf(d);
			sb.append("[dialog] ").append(s.getTitle()).append(" | ").append(s.getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				if (d.getButton(which) != null && d.getButton(which).getVisibility() == View.VISIBLE) {
					sb.append(" [").append(d.getButton(which).getText()).append(']');
				}
			}
			sb.append('\n');
		}
		if (top() != null) {
			sb.append('[').append(top().getClass().getSimpleName()).append("]\n");
			texts(top().getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("  ").append(((TextView) v).getText().toString().trim()).append('\n');
		}
		if (v instanceof LabelledImageView) {
			sb.append("  [").append(v.getContentDescription()).append("]\n");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}

/*
 * Tests of the timeline, which lists call logs and chat conversations together, newest first.
 * Calls arrive through the engine's receiveCall and messages through Device.chat; the list is then
 * filtered, edited and tapped to place calls. Before dialling, a tap on a call entry checks the
 * network and the account's country and 3G setting, so the tests read the engine's call logs to
 * see whether a call went out.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;

public class TimelineTest extends AppTest {
	/**
	 * SIP addresses of two callers; the contacts provider that Device registers supplies the
	 * display names the tests tap and read.
	 */
	private static final String ALICE = "sip:447700900123@voip.example";
	private static final String BERNARD = "sip:33611223344@voip.example";

	private ListView list() {
		return (ListView) device.view("timelineList");
	}

	private void openTimeline() {
		device.tap("Timeline");
		// Rows appear on layout passes after the tap, so the list is ready when every adapter item
		// has a row.
		device.waitFor("timeline", () -> list().getChildCount() == list().getAdapter().getCount());
	}

	/**
	 * Call logs are newest first, so logs[0] is the call just placed, and it must add exactly one
	 * log.
	 */
	private void assertCalledAlice(int callsBefore) {
		LinphoneCallLog[] logs = LinphoneManager.getLc().getCallLogs();
		assertEquals(callsBefore + 1, logs.length);
		assertEquals(CallDirection.Outgoing, logs[0].getDirection());
		assertEquals(ALICE, logs[0].getTo().asStringUriOnly());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void filtersAndDeletingCallsAndConversations() {
		loggedIn("United Kingdom", "7700900001", "secret1");
		// An answered 65-second call, shown as 01:05; the next call is unanswered and shows as
		// missed.
		LinphoneManager.getLc().receiveCall(ALICE, true, 65);
		LinphoneManager.getLc().receiveCall(BERNARD, false, 0);
		device.chat(ALICE, "Hello there");
		device.chat("sip:447700900555@voip.example", "Hi");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(device.app.getDatabasePath("linphone-history.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Moving this message's time far back makes its conversation the oldest of the four items:
		// two calls and two conversations.
		db.execSQL("UPDATE chat SET time = ? WHERE message = 'Hi'", new Object[] {new GregorianCalendar(2020, 11, 31, 10, 0).getTimeInMillis()});
		db.close();
		openTimeline();
		assertEquals(4, list().getAdapter().getCount());
		assertTrue("newest first", list().getAdapter().getItem(0) instanceof LinphoneCallLog);
		// A conversation item is the list of its messages.
		assertEquals("Hi", ((List<ChatMessage>) list().getAdapter().getItem(3)).get(0).getMessage());
		device.tap("Calls");
		assertEquals(2, list().getAdapter().getCount());
		assertTrue(device.screen().contains("Bernard Martin\n  " ) && device.screen().contains("Missed call") && device.screen().contains("01:05"));
		device.tap("Messages");
		assertEquals(2, list().getAdapter().getCount());
		assertTrue(device.screen().contains("447700900555") && device.screen().contains("Hello there"));

		// Edit puts a delete button on each row; deleting the first Messages row leaves one
		// conversation, and the first Calls row one call log.
		device.tap("Edit");
		device.idle(50);
		assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.delete).getVisibility());
		list().getChildAt(0).findViewById(R.id.delete).performClick();
		device.idle(50);
		assertEquals(1, LinphoneActivity.instance().getChatList().size());
		device.tap("Calls");
		list().getChildAt(0).findViewById(R.id.delete).performClick();
		device.idle(50);
		assertEquals(1, LinphoneManager.getLc().getCallLogs().length);
		device.tap("All");
		// The All filter then shows the one remaining call and the one remaining conversation.
		assertEquals(2, list().getAdapter().getCount());
		device.tap("Done");
		// Done hides the delete buttons with GONE, so they take no space.
		assertEquals(View.GONE, list().getChildAt(0).findViewById(R.id.delete).getVisibility());
	}

	@Test
	public void ukAccountCallsOnlyOverWifi() {
		loggedIn("United Kingdom", "7700900001", "secret1");
		LinphoneManager.getLc().receiveCall(ALICE, true, 65);
		device.network("mobile");
		openTimeline();
		device.tap("Alice Smith");
		waitForDialog("Alert");
		assertEquals("Calls over mobile data are blocked. Please connect to wifi.", dialogMessage());
		device.tap("Ok");
		device.network("wifi");
		device.tap("Alice Smith");
		// One log before the call: the call received above.
		assertCalledAlice(1);
	}

	@Test
	public void otherAccountsNeed3GForMobileDataAndANetwork() {
		loggedIn("France", "612345670", "secret14");
		LinphoneManager.getLc().receiveCall(ALICE, false, 0);
		LinphoneManager.getLc().receiveCall(BERNARD, true, 5);
		device.network("mobile");
		openTimeline();
		device.tap("Calls");
		device.tap("Alice Smith");
		waitForDialog("Connection");
		assertEquals("Calls need a wifi connection. Enable 3G in settings to call over mobile data.", dialogMessage());
		device.tap("Cancel");

		device.network("none");
		device.tap("Alice Smith");
		waitForDialog("No network");
		device.tap("Ok");

		// The preference is written directly, and the timeline is only reopened after it is set.
		device.app.getSharedPreferences("ENABLE_3G", 0).edit().putBoolean("ENABLE_3G", true).commit();
		device.network("mobile");
		device.tap("Settings");
		openTimeline();
		device.tap("Calls");
		device.tap("Alice Smith");
		waitForDialog("Alert");
		assertEquals("Calling over mobile data may incur data charges.", dialogMessage());
		device.tap("Call");
		// Two logs before the call: the missed one and the answered one received above.
		assertCalledAlice(2);
	}

	@Test
	public void conversationOpensAndUpdatesTheUnreadCounter() {
		loggedIn("United Kingdom", "7700900001", "secret1");
		device.chat(ALICE, "Hello there");
		device.chat(ALICE, "Are you there?");
		ChatStorage storage = new ChatStorage(device.app);
		// Saved with the flags swapped from Device.chat, so this message is neither counted as
		// unread nor shown in the conversation.
		storage.saveMessage(ALICE, "Not sent yet", false, true);
		storage.close();
		// Only the two messages from Device.chat count as unread.
		assertEquals("2", text("missedChats"));
		openTimeline();
		device.tap("Messages");
		device.tap("Alice Smith");
		waitForView("chatMessageList");
		device.idle(50);
		assertTrue(device.screen().contains("Hello there\n") && device.screen().contains("Are you there?\n"));
		assertFalse("a draft is no sent message", device.screen().contains("Not sent yet"));
		// Opening the conversation clears its unread count, which hides the badge.
		assertFalse(device.view("missedChats").isShown());
	}
}

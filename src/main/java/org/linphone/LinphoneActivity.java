/*
 * Hosts the main screens in one fragment container and routes the bottom menu's taps to them. It
 * keeps a static reference to itself so fragments and dialogs elsewhere reach its methods through
 * instance(). It reads account, country and plan settings from two preference stores, and hands
 * chat reads and deletions to ChatStorage, refreshing the unread badge after a read. When no
 * username is stored or "keep" is off, it opens SetupActivity for a result and shows the overview
 * only once that returns OK. Every screen change goes through changeCurrentFragment, which skips a
 * request for the screen already shown.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.setup.SetupActivity;
import org.linphone.ui.AddressText;

/** The main screen: a fragment container with the bottom menu. */
public class LinphoneActivity extends FragmentActivity implements OnClickListener {
	/**
	 * Private preference file for country, language, plan, SubsId and the keep flag; the username
	 * is read from the default preferences instead.
	 */
	private static final String PREFS_KU = "PREFSKU";
	private static final int FIRST_LOGIN_ACTIVITY = 101;
	/**
	 * Matched by position with the R.array.country resource: country i gets code i, so that array
	 * must keep the same order and have no more than these eight entries.
	 */
	private static final String[] COUNTRY_CODES = {"+44", "+33", "+351", "+43", "+45", "+358", "+31", "+46"};
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
	 * old activity destroyed after a newer one started (as in reload) does not clear the newer
	 * one.
	 */
	private static LinphoneActivity instance;

	public TextView textOverview, textTimeline, textKeypad, textMessage, textSetting;
	private TextView missedChats;
	/**
	 * The screen now shown; null before the first screen change.
	 */
	private FragmentsAvailable currentFragment;
	/**
	 * Opened in onCreate and closed in onDestroy; every chat method below needs onCreate to have
	 * run.
	 */
	private ChatStorage chatStorage;

	public static LinphoneActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main);
		chatStorage = new ChatStorage(this);

		textOverview = (TextView) findViewById(R.id.textOverview);
		textTimeline = (TextView) findViewById(R.id.textTimeline);
		textKeypad = (TextView) findViewById(R.id.textKeypad);
		textMessage = (TextView) findViewById(R.id.textMessage);
		textSetting = (TextView) findViewById(R.id.textSetting);
		missedChats = (TextView) findViewById(R.id.missedChats);
		textOverview.setOnClickListener(this);
		textTimeline.setOnClickListener(this);
		textSetting.setOnClickListener(this);
		// Needs both chatStorage and missedChats, so it must come after they are set above.
		updateMissedChatCount();

		// "keep" defaults to true, so setup is forced only when no username is stored or the user
		// turned keep off.
		boolean keep = getSharedPreferences(PREFS_KU, 0).getBoolean("keep", true);
		if (getUsername().length() == 0 || !keep) {
			// The overview waits for onActivityResult; if setup ends without RESULT_OK, for
			// example by pressing back, the container stays empty.
			startActivityForResult(new Intent().setClass(this, SetupActivity.class), FIRST_LOGIN_ACTIVITY);
		} else {
			displayOverview();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FIRST_LOGIN_ACTIVITY && resultCode == RESULT_OK) {
			displayOverview();
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		chatStorage.close();
		super.onDestroy();
	}

	/**
	 * Only the three views given this listener in onCreate reach here; taps on the keypad and
	 * message labels do nothing.
	 */
	public void onClick(View v) {
		if (v == textOverview) {
			displayOverview();
		} else if (v == textTimeline) {
			displayHistory();
		} else if (v == textSetting) {
			displaySettings();
		}
	}

	/** Restarts the activity so that a new language applies. */
	public void reload() {
		// Starting the same intent runs onCreate again, so the username and keep check chooses
		// again between setup and overview.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	public String getUsername() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(getString(R.string.pref_username_key), "");
	}

	public String getCountry() {
		return getSharedPreferences(PREFS_KU, 0).getString(getString(R.string.pref_country_key), "");
	}

	public String getLanguage() {
		return getSharedPreferences(PREFS_KU, 0).getString(getString(R.string.pref_language_key), "en");
	}

	/** The dialling code of the chosen country, as the login screen shows it. */
	public String getCountryCode() {
		// For example, if the stored country is the third entry of R.array.country, index 2 gives
		// "+351"; a country not found in the array gives -1 and so an empty code.
		int index = Arrays.asList(getResources().getStringArray(R.array.country)).indexOf(getCountry());
		return index < 0 ? "" : COUNTRY_CODES[index];
	}

	public void saveSubsId(String subsId) {
		getSharedPreferences(PREFS_KU, 0).edit().putString("SubsId", subsId).commit();
	}

	public String getSubsId() {
		return getSharedPreferences(PREFS_KU, 0).getString("SubsId", "");
	}

	/** The balance field of the account's details. */
	public String parseBalance(String json) {
		// Malformed JSON or a missing "Balance" key gives an empty string rather than an
		// exception; a numeric balance comes back as its text.
		try {
			return new JSONObject(json).getString("Balance");
		} catch (JSONException e) {
			return "";
		}
	}

	private void changeCurrentFragment(FragmentsAvailable newFragmentType, Fragment newFragment) {
		// A request for the screen already shown does nothing and the new fragment is dropped;
		// displayChat clears currentFragment first so that a chat with another contact still
		// replaces the current one.
		if (newFragmentType == currentFragment) {
			return;
		}
		currentFragment = newFragmentType;
		// Allowing state loss lets a change requested after the activity saved its state, such as
		// from a dialog callback, go through instead of throwing; the change can then be lost if
		// the activity is recreated.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, newFragment).commitAllowingStateLoss();
		selectMenu(newFragmentType);
	}

	/**
	 * Clears all three highlights, then sets one: history and chat go under the timeline tab,
	 * settings and password under settings, and every other screen (balance, plan and the top-up
	 * screens) under overview.
	 */
	public void selectMenu(FragmentsAvailable menuToSelect) {
		textOverview.setSelected(false);
		textTimeline.setSelected(false);
		textSetting.setSelected(false);
		switch (menuToSelect) {
		case HISTORY:
		case CHAT:
			textTimeline.setSelected(true);
			break;
		case SETTINGS:
		case CHANGE_PASSWORD:
			textSetting.setSelected(true);
			break;
		default:
			textOverview.setSelected(true);
		}
	}

	public void displayOverview() {
		// The "monthly" flag, false by default, chooses the plan screen over the balance screen.
		if (getSharedPreferences(PREFS_KU, 0).getBoolean("monthly", false)) {
			changeCurrentFragment(FragmentsAvailable.PLAN, new PlanFragment());
		} else {
			displayBalance();
		}
	}

	public void displayBalance() {
		changeCurrentFragment(FragmentsAvailable.BALANCE, new BalanceFragment());
	}

	public void displayTopup() {
		changeCurrentFragment(FragmentsAvailable.TOPUP, new TopupFragment());
	}

	public void displayTopupCard() {
		// A saved subscription id leads to the saved-card screen, which receives it as its SubsId
		// argument; an empty id leads to entering a new card.
		String subsId = getSubsId();
		if (subsId.length() > 0) {
			Fragment fragment = new TopupSavedCardFragment();
			Bundle extras = new Bundle();
			extras.putString("SubsId", subsId);
			fragment.setArguments(extras);
			changeCurrentFragment(FragmentsAvailable.TOPUP_SAVED_CARD, fragment);
		} else {
			changeCurrentFragment(FragmentsAvailable.TOPUP_CARD, new TopupCardFragment());
		}
	}

	public void displayTopupVoucher() {
		changeCurrentFragment(FragmentsAvailable.TOPUP_VOUCHER, new TopupVoucherFragment());
	}

	public void displaySettings() {
		changeCurrentFragment(FragmentsAvailable.SETTINGS, new SettingFragment());
	}

	public void displayChangePassword() {
		changeCurrentFragment(FragmentsAvailable.CHANGE_PASSWORD, new ChangePasswordFragment());
	}

	public void displayHistory() {
		HistorySimpleFragment fragment = new HistorySimpleFragment();
		// A new AddressText that sits in no layout; its text is what showAlertDialog's Call button
		// dials.
		fragment.setAddressWidget(new AddressText(this));
		changeCurrentFragment(FragmentsAvailable.HISTORY, fragment);
	}

	public void displayChat(String sipUri, boolean draft) {
		Fragment fragment = new ChatFragment();
		Bundle extras = new Bundle();
		extras.putString("SipUri", sipUri);
		fragment.setArguments(extras);
		// Cleared so that opening a chat while another chat is shown still replaces it instead of
		// being skipped as the same CHAT screen.
		currentFragment = null;
		changeCurrentFragment(FragmentsAvailable.CHAT, fragment);
	}

	public List<String> getChatList() {
		return chatStorage.getChatList();
	}

	public List<String> getDraftChatList() {
		return chatStorage.getDrafts();
	}

	public List<ChatMessage> getChatMessages(String correspondent) {
		return chatStorage.getMessages(correspondent);
	}

	public void removeFromChatList(String sipUri) {
		chatStorage.removeDiscussion(sipUri, false);
	}

	public void removeFromDrafts(String sipUri) {
		chatStorage.removeDiscussion(sipUri, true);
	}

	public void markAsRead(String sipUri) {
		chatStorage.markAsRead(sipUri);
		// Refreshes the badge right after the storage changes, so it shows the new unread count.
		updateMissedChatCount();
	}

	public void updateMissedChatCount() {
		int count = chatStorage.getUnreadMessageCount();
		missedChats.setText(String.valueOf(count));
		// Hidden entirely when zero so the badge takes no space; three unread messages show "3".
		missedChats.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/** Places an outgoing call to the number or SIP address. */
	public void setAddresGoToDialerAndCall(String number, String name, Uri photo) {
		// Needs the LinphoneManager singleton, which LinphoneService creates; before that
		// getInstance() returns null.
		LinphoneManager.getInstance().newOutgoingCall(number);
	}

	public void showAlertDialog(String title, String msg, String positive, boolean isProgress, final AddressText address) {
		AlertDialog.Builder builder = newDialog(title, msg, isProgress);
		// Only the exact label "Call" gets a button that dials the address field's current text,
		// so address must be non-null then; any other label only closes the dialog.
		if (positive.equals("Call")) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setAddresGoToDialerAndCall(address.getText().toString(), null, null);
				}
			});
		} else {
			builder.setPositiveButton(positive, dismiss());
		}
		show(builder, msg);
	}

	public void showAlertDialogStandard(String title, String msg, String positive, boolean isProgress) {
		AlertDialog.Builder builder = newDialog(title, msg, isProgress);
		builder.setPositiveButton(positive, dismiss());
		show(builder, msg);
	}

	public void showAlertDialogInet(String title, String msg, String button) {
		AlertDialog.Builder builder = newDialog(title, msg, false);
		// This variant puts its single button in the negative position.
		builder.setNegativeButton(button, dismiss());
		show(builder, msg);
	}

	/**
	 * Dialogs ignore back and outside taps, so the button is the only way out; an empty message is
	 * left unset, and isProgress adds the spinner layout.
	 */
	private AlertDialog.Builder newDialog(String title, String msg, boolean isProgress) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setCancelable(false);
		if (!msg.equals("")) {
			builder.setMessage(msg);
		}
		if (isProgress) {
			builder.setView(getLayoutInflater().inflate(R.layout.progressbar_custom, null, false));
		}
		return builder;
	}

	private DialogInterface.OnClickListener dismiss() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}

	private void show(AlertDialog.Builder builder, String msg) {
		// The message view is only reachable after show(), so centring must follow it, and it is
		// done only when a message was set.
		AlertDialog alert = builder.show();
		if (!msg.equals("")) {
			((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		}
	}
}

/*
 * Tests of the overview and the top-up screens: a prepaid balance, a monthly plan, the top-up
 * menu, and top-up by new card, saved card and voucher. Balances, plans and payment results come
 * back over the network, so most checks wait for a text, dialog or toast rather than asserting at
 * once. Back from a top-up screen returns to the top-up menu, and a second Back returns to the
 * overview.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TopupTest extends AppTest {
	/**
	 * Passes only once the text view shows exactly this string.
	 */
	private void waitForBalance(String idName, String balance) {
		device.waitFor("balance " + balance, () -> text(idName).equals(balance));
	}

	@Test
	public void prepaidOverviewShowsBalanceAndSubscription() {
		loggedIn("United Kingdom", "7700900001", "secret1");
		// A prepaid account shows balance_value on the overview, and its Top up button opens the
		// menu.
		waitForBalance("balance_value", "12.50");
		device.tap("Top up");
		waitForView("button_topup_card");
	}

	@Test
	public void monthlyOverviewShowsThePlan() {
		loggedIn("United Kingdom", "7700900002", "secret2");
		// A monthly account shows the plan instead of a balance; the other fields are read once
		// the texts allowance has arrived.
		device.waitFor("plan", () -> text("textTexts").equals("250"));
		assertEquals("Unlimited", text("textMinutes"));
		assertEquals("Unlimited", text("textData"));
		assertEquals("100", text("vvTexts"));
		assertEquals("7.50", text("textOopr"));
		assertEquals("+44", text("textCountry1"));
		assertEquals("Your 01/12/2026 bill is £15.99", text("textLastBill"));
		assertEquals("You've chosen to pay by Direct Debit.", text("textPaymentMethod"));
	}

	@Test
	public void topupMenuOpensCardAndVoucherOrAlertsOffline() {
		loggedIn("United Kingdom", "7700900001", "secret1");
		device.tap("Top up");
		waitForBalance("balance", "12.50");
		// With no network the card top-up is refused with a dialog; back on wifi, both voucher and
		// card open their screens.
		device.network("none");
		device.tap("Top up by card");
		waitForDialog("No network");
		assertEquals("You need an internet connection to top up.", dialogMessage());
		device.tap("Ok");
		device.network("wifi");
		device.tap("Top up by voucher");
		waitForView("button_topup_voucher_confirm");
		device.tap("Back");
		device.tap("Top up by card");
		waitForView("topup_card_editnumber");
		device.tap("Back");
		device.tap("Back");
		waitForView("balance_value");
	}

	private void fillCard(String number) {
		device.type("topup_card_editnumber", number);
		device.type("topup_card_expdate_month", "12");
		device.type("topup_card_expdate_year", "2030");
		device.type("topup_card_first", "Ann");
		device.type("topup_card_last", "Lee");
		device.type("topup_card_streetname", "1 High Street");
		device.type("topup_card_postcode", "N1 1AA");
		device.type("topup_card_city", "London");
		device.type("topup_card_email", "ann@mail.example");
	}

	private void openCardScreen() {
		device.tap("Top up");
		waitForView("button_topup_card");
		device.tap("Top up by card");
		waitForView("button_topup_card_buy");
	}

	@Test
	public void topupByNewCard() {
		loggedIn("United Kingdom", "7700900006", "secret7");
		openCardScreen();
		// The balance before buying, which the success message later repeats.
		waitForBalance("textBalance", "3.00");
		device.tap("Buy");
		// Empty card fields are caught with a toast before any request.
		waitForToast("Please fill in every card field.");

		fillCard("4111111111111112");
		device.tap("Buy");
		waitForDialog("Top up");
		// A card number the payment service declines brings a failure dialog, and the form stays
		// open.
		assertEquals("The top up failed. Please check your card.", dialogMessage());
		device.tap("Ok");

		fillCard("4111111111111111");
		device.select("topup_card_spinamount", "£15");
		device.tap("Buy");
		device.waitFor("success", () -> dialogMessage().startsWith("£15 Top-Up successfully completed."));
		// £15 on £3.00 gives £18.00, and the message shows both balances.
		assertEquals("£15 Top-Up successfully completed. Previous Balance: £3.00\nUpdated Balance: £18.00", dialogMessage());
	}

	@Test
	public void topupBySavedCard() {
		loggedIn("United Kingdom", "7700900010", "secret10");
		openCardScreen();
		fillCard("5555555555554444");
		device.tap("Buy");
		// The first purchase uses the spinner's default amount and also saves the card.
		device.waitFor("card saved", () -> dialogMessage().contains("Updated Balance: £20.00"));
		device.tap("Ok");
		device.tap("Back");
		device.tap("Back");
		// Saving the card stores a subscription id, which the menu then shows in topup_status.
		device.waitFor("subscription saved", () -> LinphoneActivity.instance().getSubsId().length() > 0);
		device.waitFor("subscription shown", () -> text("topup_status").equals(LinphoneActivity.instance().getSubsId()));

		openCardScreen();
		// The saved card comes back masked to its last four digits, with its expiry as month/year.
		device.waitFor("saved card", () -> text("topup_card_editnumber").equals("XXXXXXXXXXXX4444"));
		assertEquals("12/2030", text("topup_card_expdate"));
		device.select("topup_card_spinamount", "£20");
		// performClick runs no pump, so the check below sees whether the button disabled itself
		// during the click.
		device.view("button_topup_card_buy").performClick();
		assertFalse("a second tap charges again", device.view("button_topup_card_buy").isEnabled());
		waitForView("balance_value");
		// A £20 top-up on the £20.00 balance above gives 40.00.
		waitForBalance("balance_value", "40.00");
		device.waitFor("subscription shown", () -> text("topup_status").equals(LinphoneActivity.instance().getSubsId()));
	}

	@Test
	public void topupByVoucher() {
		loggedIn("United Kingdom", "7700900011", "secret11");
		device.tap("Top up");
		waitForView("button_topup_voucher");
		device.tap("Top up by voucher");
		waitForView("button_topup_voucher_confirm");
		device.tap("Confirm");
		// An empty code is caught with a toast before any request.
		waitForToast("Please enter your voucher code.");

		device.type("topup_voucher", "123");
		device.tap("Confirm");
		// Voucher errors appear in a text view on the voucher screen; an unknown code and a used
		// code give different messages.
		device.waitFor("unknown voucher", () -> text("setup_username_failed").equals("Invalid voucher code"));
		device.type("topup_voucher", "9999888877776666");
		device.tap("Confirm");
		device.waitFor("used voucher", () -> text("setup_username_failed").equals("This voucher has already been used"));

		device.type("topup_voucher", "1111222233334444");
		device.tap("Confirm");
		waitForDialog("Top up Success");
		device.tap("Close");
		device.tap("Back");
		// The accepted voucher brings the balance to 16.00, and the voucher screen, with its error
		// text, is gone.
		waitForBalance("balance", "16.00");
		assertTrue(device.view("setup_username_failed") == null);
	}
}

/*
 * Runs the setup flow in one fragment container, starting on the country screen, and exposes
 * itself through a static instance() so the setup fragments can switch screens and save flags.
 * Screens that need the phone number receive it as the "Username" argument, and the authorize
 * screen also gets one of the SendCode, Status or Verify flags. genericLogIn ends the flow: it
 * stores the credentials in the default preferences that LinphoneActivity and LinphoneManager
 * read, registers again if the manager exists, and finishes with RESULT_OK so LinphoneActivity
 * shows its overview.
 */
package org.linphone.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.TextView;

import org.linphone.LinphoneManager;
import org.linphone.R;

/** The setup screens: country, login, sign-up, activation and passwords. */
public class SetupActivity extends FragmentActivity {
	/**
	 * The same file name as in LinphoneActivity, so the keep flag and the country saved here are
	 * what that activity reads.
	 */
	private static final String PREFS_KU = "PREFSKU";
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this activity, so a
	 * newer setup screen keeps its reference.
	 */
	private static SetupActivity instance;
	public String passwordMyAccount = "";
	private SetupFragments currentFragment;

	public static SetupActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.setup);
		// The flow always begins on the first country selection screen.
		changeFragment(new SelectCountryFragment(), SetupFragments.SELECT_COUNTRY);
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void changeFragment(Fragment newFragment, SetupFragments type) {
		currentFragment = type;
		// Unlike LinphoneActivity there is no same-screen check, so each call replaces the
		// fragment, even with one of the same type.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, newFragment).commitAllowingStateLoss();
	}

	/**
	 * Returns the same fragment it was given, so callers can add more keys to getArguments()
	 * before showing it.
	 */
	private Fragment withArguments(Fragment fragment, String username) {
		Bundle extras = new Bundle();
		extras.putString("Username", username);
		fragment.setArguments(extras);
		return fragment;
	}

	public String getCountry() {
		return getSharedPreferences(PREFS_KU, 0).getString(getString(R.string.pref_country_key), "");
	}

	public void saveKeep(boolean keep) {
		// False makes LinphoneActivity send the user back to setup on its next start.
		getSharedPreferences(PREFS_KU, 0).edit().putBoolean("keep", keep).commit();
	}

	public void saveRemember(boolean rememberMe) {
		getSharedPreferences(PREFS_KU, 0).edit().putBoolean("rememberMe", rememberMe).commit();
	}

	public void displaySelectCountry2() {
		// The second country screen is recorded under the same SELECT_COUNTRY type as the first.
		changeFragment(new SelectCountryFragment2(), SetupFragments.SELECT_COUNTRY);
	}

	public void displayLoginGeneric() {
		changeFragment(new GenericLoginFragment(), SetupFragments.GENERIC_LOGIN);
	}

	public void displaySignup(String number) {
		changeFragment(new SignupFragment(number), SetupFragments.SIGNUP);
	}

	public void displayVerifyPage(String number) {
		changeFragment(withArguments(new SignupVerificationFragment(), number), SetupFragments.SIGNUP_VERIFICATION);
	}

	public void displaySignupAuthorize(String number, boolean sendCode) {
		Fragment fragment = withArguments(new SignupAuthorizeFragment(), number);
		// This is the bundle withArguments made, so the flag reaches the fragment together with
		// the number.
		fragment.getArguments().putBoolean("SendCode", sendCode);
		changeFragment(fragment, SetupFragments.SIGNUP_AUTHORIZE);
	}

	public void displaySignupAuthorizeNew(String number) {
		Fragment fragment = withArguments(new SignupAuthorizeFragment(), number);
		fragment.getArguments().putBoolean("Status", true);
		changeFragment(fragment, SetupFragments.SIGNUP_AUTHORIZE);
	}

	public void displaySignupAuthorizeVer(String number, String password) {
		Fragment fragment = withArguments(new SignupAuthorizeFragment(), number);
		fragment.getArguments().putBoolean("Verify", true);
		changeFragment(fragment, SetupFragments.SIGNUP_AUTHORIZE);
	}

	public void displayChangePassword(String number, String oldPass) {
		Fragment fragment = withArguments(new ChangeNewPasswordFragment(), number);
		fragment.getArguments().putString("OldPass", oldPass);
		changeFragment(fragment, SetupFragments.SIGNUP_CHANGE_PASS);
	}

	public void displayForgotPassword() {
		changeFragment(new ForgotPasswordFragment(), SetupFragments.FORGOT_PASSWORD);
	}

	public void displayResetPassword(String number) {
		changeFragment(withArguments(new ResetPasswordFragment(), number), SetupFragments.RESET_PASSWORD);
	}

	/** Saves the account, registers it and returns to the main screen. */
	public void genericLogIn(String username, String password, String domain) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(getString(R.string.pref_username_key), username);
		editor.putString(getString(R.string.pref_passwd_key), password);
		editor.putString(getString(R.string.pref_domain_key), domain);
		// Committed before registerSavedAccount below, which reads these same keys back from the
		// default preferences.
		editor.commit();
		// If the service has not created the manager yet, createAndStart registers later from
		// these same saved values.
		if (LinphoneManager.isInstanciated()) {
			LinphoneManager.getInstance().registerSavedAccount();
		}
		// RESULT_OK is what LinphoneActivity.onActivityResult waits for before showing the
		// overview.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Builds a dialog that back and outside taps can't close, with an optional spinner and one
	 * button that only closes it; centring follows show(), since the message view is reachable
	 * only after it.
	 */
	public void showAlertDialog(String title, String msg, String positive, boolean isProgress) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setCancelable(false);
		if (!msg.equals("")) {
			builder.setMessage(msg);
		}
		if (isProgress) {
			builder.setView(getLayoutInflater().inflate(R.layout.progressbar_custom, null, false));
		}
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.show();
		if (!msg.equals("")) {
			((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		}
	}
}

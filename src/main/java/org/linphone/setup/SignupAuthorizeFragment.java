/*
 * Verifies the code the user types for the mobile number passed in the fragment's arguments
 * against a remote activation endpoint and acts on the text reply. Depending on the reply and the
 * argument flags, it shows an error dialog, changes the server password and logs in, or hands the
 * server-issued password to the change-password screen. Each network call opens a non-cancelable
 * progress dialog in onStart through showAlertDialog, and its callbacks close it through the
 * shared alert field. Resending hits a register endpoint and then redisplays this screen through
 * SetupActivity.
 */
package org.linphone.setup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.linphone.R;

@SuppressLint("ValidFragment")
public class SignupAuthorizeFragment extends Fragment {
	private RelativeLayout nextVerified, btnResend;
	private EditText code;
	/**
	 * When the reply contains "Password:", true changes the password here and false opens the
	 * change-password screen.
	 */
	private boolean status = false;
	/**
	 * When true, a successful activation skips the reply checks and always goes straight to
	 * changePassword.
	 */
	private boolean statusVerify = false;
	/**
	 * When true, a code is requested as soon as the view is built.
	 */
	private boolean statusSendCode = false;
	/**
	 * Holds the dialog most recently shown by showAlertDialog; every HTTP callback dismisses
	 * whatever this holds at that moment.
	 */
	private AlertDialog alert;

	/**
	 * changePassword and changePasswordWeb build URL_CHANGE + number + "/" + old + "/" + new +
	 * VOGO on top of this base.
	 */
	private String URL_CHANGE = "https://api.service.example/v1/chgpwd/";
	private String VOGO = "/vogo";
	private String mobileNumber;
	private LayoutInflater layoutInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_signup_authorize,
				container, false);
		layoutInflater = inflater;
		// getArguments() must be non-null here; a missing boolean key reads as false.
		mobileNumber = getArguments().getString("Username");
		status = getArguments().getBoolean("Status");
		statusVerify = getArguments().getBoolean("Verify");
		statusSendCode = getArguments().getBoolean("SendCode");

		code = (EditText) view.findViewById(R.id.setup_username);

		ImageView backSignup = (ImageView) view
				.findViewById(R.id.setup_sign_up);
		backSignup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SetupActivity.instance().displaySignup("");
			}
		});

		btnResend = (RelativeLayout) view
				.findViewById(R.id.button_signup_resend);

		nextVerified = (RelativeLayout) view.findViewById(R.id.setup_next);
		nextVerified.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an empty field is rejected locally; any other text is sent to the server.
				if(code.getText().toString().equals("")){
					showAlertDialog("", getString(R.string.enter_mobile_no),
							"", getString(R.string.ok), false);
				}else{
					AsyncHttpClient client = new AsyncHttpClient();
					// Only the code is URI-encoded; the mobile number is inserted into the path as
					// given.
					client.get("https://api.service.example/v1/activated/"+ mobileNumber + "/"
							+ Uri.encode(code.getText().toString()), null,
							new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							super.onStart();
							// Both buttons stay disabled until a callback runs, so a second
							// request cannot start while one is pending.
							nextVerified.setEnabled(false);
							btnResend.setEnabled(false);
							showAlertDialog(getString(R.string.loading), "", "", "", true);
						}

						@Override
						public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							nextVerified.setEnabled(true);
							btnResend.setEnabled(true);
							alert.dismiss();
						}

						@Override
						public void onSuccess(String response) {
							// For the reply "Password: abc1", the last ':' is at index 8, so
							// substring(10) gives "abc1". Math.min keeps the start within range,
							// so for "x:" it gives "". With no colon, the start is -1+2=1 and only
							// the first character is dropped.
							nextVerified.setEnabled(true);
							btnResend.setEnabled(true);
							// The new password follows the last colon and a space
							String newPass = response.substring(Math.min(response
									.lastIndexOf(':') + 2, response.length()));
							// The parsed value is passed as the old password and the account
							// password kept by SetupActivity as the new one.
							if (statusVerify) {
								alert.dismiss();
								changePassword(newPass,
										SetupActivity.instance().passwordMyAccount);
							} else {
								alert.dismiss();
								// "User already exists" is checked before "Password:", so a reply
								// holding both shows the registered-number dialog. Any other
								// non-empty reply shows nothing, because the progress dialog is
								// already dismissed.
								if (response.contains("User already exists")) {
									showAlertDialog(getString(R.string.number_registered),
											getString(R.string.number_registered_2),
											getString(R.string.setup_forgot_title),
											getString(R.string.ok), false);
								} else if (response.contains("Password:")) {
									if (status) {
										changePassword(newPass,
												SetupActivity.instance().passwordMyAccount);
									} else {

										SetupActivity
										.instance()
										.displayChangePassword(
												mobileNumber, newPass);
									}
								} else if(response.equals("")){
									showAlertDialog(getString(R.string.incorrect_code),
											getString(R.string.try_again), "", getString(R.string.ok), false);
								}
							}
						}
					});
				}			
			}
		});

		btnResend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The labels "Change" and "Continue" are matched literally in showAlertDialog to
				// attach their handlers, so both places must change together.
				showAlertDialog("Confirm Number", "We will verify your phone number: "
						+ mobileNumber + " is this phone number correct?","Change", "Continue", false);
			}
		});

		if (statusSendCode) {
			resendCode();
		}
		return view;
	}

	/**
	 * On success, logs in with the number, the new password and the domain string from resources.
	 * getActivity() must still be attached when the reply arrives.
	 */
	protected void changePassword(final String oldPassword,
			final String newPassword) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(URL_CHANGE + mobileNumber + "/" + Uri.encode(oldPassword) + "/"
				+ Uri.encode(newPassword) + VOGO, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showAlertDialog("Loading", "", "", "", true);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				alert.dismiss();
			}

			@Override
			public void onSuccess(String response) {
				SetupActivity.instance().genericLogIn(mobileNumber,
						newPassword, getActivity().getString(R.string.VectoneDomain));
				alert.dismiss();
			}
		});
	}

	/**
	 * Same request as changePassword with "/changewebpwd" appended, followed by the same login on
	 * success.
	 */
	protected void changePasswordWeb(final String oldPassword,
			final String newPassword) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(URL_CHANGE + mobileNumber + "/" + Uri.encode(oldPassword) + "/"
				+ Uri.encode(newPassword) + VOGO + "/changewebpwd",
				new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showAlertDialog("Loading", "", "", "", true);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				alert.dismiss();
			}

			@Override
			public void onSuccess(String response) {

				SetupActivity.instance().genericLogIn(mobileNumber,
						newPassword, getActivity().getString(R.string.VectoneDomain));

				alert.dismiss();
			}
		});
	}

	/**
	 * Buttons are attached only for recognized labels. The positive label must be "Change" or the
	 * forgot-password title, and the negative label must be the OK string or "Continue". Other
	 * labels, including "", add no button. All strings must be non-null because equals is called
	 * on them.
	 */
	public void showAlertDialog(final String title, final String message,
			String positive, String negative, boolean progress) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		// Because the dialog is non-cancelable, a progress dialog with no buttons closes only when
		// a callback dismisses it.
		builder.setCancelable(false);
		if (!message.equals("")) {
			builder.setMessage(message);
		}

		if (progress) {
			View progressView = layoutInflater.inflate(
					R.layout.progressbar_custom, null, false);
			builder.setView(progressView);
		}

		if (positive.equals("Change")) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SetupActivity.instance().displaySignup("");
				}
			});
		} else if (positive.equals(getString(R.string.setup_forgot_title))) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SetupActivity.instance().displayForgotPassword();
				}
			});
		}

		if (negative.equals(getString(R.string.ok))) {
			builder.setNegativeButton(negative,
					 new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// OK also clears the code field so the user can type a fresh code.
							code.setText("");
						}
					});
		} else if (negative.equals("Continue")) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Tapping an AlertDialog button closes the dialog before the request
							// starts. onStart then opens a new progress dialog.
							resendCode();
						}
					});
		}
		// The message TextView exists only after show(), so centering it has to come after this
		// call.
		alert = builder.show();

		if (!message.equals("")) {
			((TextView) alert.findViewById(android.R.id.message))
					.setGravity(Gravity.CENTER);
		}
		alert.show();
	}

	/**
	 * On success, re-displays the authorize screen with the flag set to false.
	 */
	public void resendCode() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get("https://api.service.example/v1/register/" + mobileNumber,
				new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				nextVerified.setEnabled(false);
				btnResend.setEnabled(false);
				showAlertDialog("Loading", "", "", "", true);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				nextVerified.setEnabled(true);
				btnResend.setEnabled(true);
				alert.dismiss();
			}

			@Override
			public void onSuccess(String response) {
				nextVerified.setEnabled(true);
				btnResend.setEnabled(true);
				alert.dismiss();

				SetupActivity.instance().displaySignupAuthorize(
						mobileNumber, false);
			}
		});
	}
	
	public void handleBackButton() {

	}
}

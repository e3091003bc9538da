/*
 * Lets the user change their password in three steps. First it checks locally that the fields are
 * filled, then it fetches the user record and compares its UserPassword with the typed old
 * password, then it calls the change endpoint. The flow runs through nested
 * AsyncHttpResponseHandler callbacks, and progressBar is visible while each request is in flight.
 * On success the default shared preferences are cleared, presence is set Offline, LinphoneService
 * is stopped and the app restarts through LinphoneLauncherActivity.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.OnlineStatus;

public class ChangePasswordFragment extends Fragment {
	private static ChangePasswordFragment instance;
	private SharedPreferences mPref;
	private boolean mVisible;
	private EditText oldPass, newPass, changePass;
	private String oldStr, newStr, changeStr;
	private AlertDialog alert;
	private RelativeLayout savePass;
	private ProgressBar progressBar;
	private AsyncHttpClient client;
	private String mobile = "";
	private boolean success = false;
	private LayoutInflater layoutInflater;

	/**
	 * The change URL is URL_CHANGE + mobile + "/" + old + "/" + new + VOGO. For example, mobile
	 * "123", old "a/b" and new "c" give ".../chgpwd/123/a%2Fb/c/vogo".
	 */
	private String URL_CHANGE = "https://api.provider.example/v1/chgpwd/";
	private String VOGO = "/vogo";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater = inflater;
		instance = this;
		View view = inflater.inflate(R.layout.change_password, container,
				false);

		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		
		progressBar =(ProgressBar)view.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);

		oldPass = (EditText) view.findViewById(R.id.change_oldpass);
		newPass = (EditText) view.findViewById(R.id.change_newpass);
		changePass = (EditText) view.findViewById(R.id.change_confirmpass);

		ImageView btnBack = (ImageView) view
				.findViewById(R.id.button_change_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinphoneActivity.instance().displaySettings();
			}
		});
		// The username is read once, when the view is created, and is reused by both requests.
		mobile = LinphoneActivity.instance().getUsername();

		savePass = (RelativeLayout) view.findViewById(R.id.button_savepass);
		savePass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old password is checked before the new and confirm fields, so only one error
				// dialog is shown per tap.
				if(isOldPassEmpty()){
					LinphoneActivity
							.instance()
							.showAlertDialog(
									"Error",
									"Enter your old password",
									"Ok", false,
									null);
				}else if(isNewPassEmpty()){
					LinphoneActivity
					.instance()
					.showAlertDialog(
							"Error",
							"Enter your new password",
							"Ok", false,
							null);
				}else{
					// A new client is stored in the field on every tap that passes the empty
					// checks.
					client = new AsyncHttpClient();
					client.get(
							"https://api.provider.example/v1/user/" + mobile
									+ "/vogo",
							new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									super.onStart();
									// The save button stays disabled until the lookup succeeds or
									// fails, which blocks repeat taps meanwhile.
									savePass.setEnabled(false);
									progressBar.setVisibility(View.VISIBLE);
								}

								@Override
								public void onFailure(Throwable error,
										String content) {
									super.onFailure(error, content);
									savePass.setEnabled(true);
									progressBar.setVisibility(View.GONE);
								}

								@Override
								public void onSuccess(String response) {
									savePass.setEnabled(true);
									progressBar.setVisibility(View.GONE);
									// An empty body is treated the same as a wrong old password.
									if (response.equals("")) {
										showAlertDialog(
												getString(R.string.invalid_pass),
												getString(R.string.invalid_pass2),
												"Ok");
									} else {
										try {
											JSONObject obj = new JSONObject(
													response);
											String pass = obj.getString("UserPassword");
											// The old password is compared without trimming, while
											// the new and confirm values are trimmed in
											// checkFirstLastPass.
											if (oldPass.getText().toString()
													.equals(pass)) {
												checkFirstLastPass(oldPass
														.getText().toString());
											} else {
												showAlertDialog(
														getString(R.string.invalid_pass),
														getString(R.string.invalid_pass2),
														"Ok");
											}
										} catch (JSONException e) {
											// A malformed reply or a missing UserPassword only
											// logs here, so no dialog appears, although the button
											// has already been re-enabled.
											e.printStackTrace();
										}

									}
								}

								// The String parameter hides the oldPass EditText field inside
								// this method. Both values are trimmed, so "pw " and " pw" count
								// as a match.
								private void checkFirstLastPass(String oldPass) {
									String first = newPass.getText().toString()
											.trim();
									String last = changePass.getText()
											.toString().trim();
									if (first.equals(last)) {
										changePassword(oldPass, first);

									} else {
										showAlertDialog(
												getString(R.string.password_mismatch_title),
												getString(R.string.password_mismatch_value),
												getString(R.string.ok));
									}
								}
							});

				}

			}
		});

		return view;
	}

	/**
	 * Returns true if either the new field or the confirm field has zero characters;
	 * whitespace-only input passes this check.
	 */
	protected boolean isNewPassEmpty() {
		if(newPass.getText().length()==0 || changePass.getText().length() == 0){
			return true;
		}
		return false;
	}

	protected boolean isOldPassEmpty() {
		if(oldPass.getText().length()==0){
			return true;
		}
		return false;
	}

	protected void changePassword(String oldPassword, String newPassword) {
		AsyncHttpClient client = new AsyncHttpClient();
		// passwords are encoded so characters like '/' or '?' stay inside their path segment
		client.get(URL_CHANGE + mobile + "/" + Uri.encode(oldPassword)
					+ "/" + Uri.encode(newPassword) + VOGO, new AsyncHttpResponseHandler() {

				@Override
				public void onStart() {
					super.onStart();
					// Unlike the lookup request, this request shows the progress bar but does not
					// disable the save button.
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(String response) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getActivity(), getString(R.string.changepass_success),
							Toast.LENGTH_LONG).show();
					// clear() removes every key from the default preferences, and commit writes
					// the change synchronously before the service is stopped.
					mPref.edit().clear().commit();
					// Presence is set Offline before LinphoneService is stopped and the activity
					// is replaced by the launcher.
					refreshStatus(OnlineStatus.Offline);
					getActivity().stopService(
							new Intent(Intent.ACTION_MAIN).setClass(
									getActivity(), LinphoneService.class));
					getActivity().finish();

					getActivity().startActivity(
							new Intent(getActivity(),
									LinphoneLauncherActivity.class));

				}

			});

	}
	
	private void refreshStatus(OnlineStatus status) {
		// Presence is updated only when LinphoneManager has been created; the status is passed
		// with 0 and an empty string as the other arguments.
		if (LinphoneManager.isInstanciated())
			LinphoneManager.getLcIfManagerNotDestroyedOrNull().setPresenceInfo(0, "", status);
	}

	public static ChangePasswordFragment instance() {
		return instance;
	}

	/**
	 * The message is set only when it is non-empty, and a dismiss button is added only when
	 * positive is exactly "Ok". Because the dialog is not cancelable, any other label leaves it
	 * without a button.
	 */
	public void showAlertDialog(String title, String msg, String positive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setCancelable(false);
		if(!msg.equals("")){
			builder.setMessage(msg);
		}
		if(positive.equals("Ok")){
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		// builder.show() creates and displays the dialog, and the message TextView can be looked
		// up only after that, which is why centering comes after it.
		alert = builder.show();
		if(!msg.equals("")){
			TextView messageText = (TextView)alert.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
		}
		alert.show();
	}

}

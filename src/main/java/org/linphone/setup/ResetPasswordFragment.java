/*
 * Confirmation step of password recovery for the number passed in the Username argument. Next
 * sends the typed code to the confirm endpoint and, on success, returns to the generic login
 * screen. Resend asks the forgot endpoint to send a code again and, on success, displays this
 * reset screen again for the same number. Both requests show the progress bar and disable both
 * buttons while running, and report the server's reply or failure message in a toast.
 */
package org.linphone.setup;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.linphone.R;

public class ResetPasswordFragment extends Fragment {
	
	private ImageView next,back,resend;
	private ProgressBar progressBar;
	private EditText code;
	private TextView textFail;
	private String strCode,mobileNumber;
	private String status = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		View view = inflater.inflate(R.layout.setup_forgot_reset, container, false);
		// The fragment must be created with arguments holding a Username entry; it is used as is
		// for every resend.
		mobileNumber = getArguments().getString("Username");
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		textFail 	= (TextView) view.findViewById(R.id.setup_username_failed);
		code 		= (EditText) view.findViewById(R.id.setup_forgot_username);
		strCode 	= code.getText().toString();
		back		= (ImageView) view.findViewById(R.id.setup_reset_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetupActivity.instance().displayForgotPassword();
			}
		});
		
		next 		= (ImageView) view.findViewById(R.id.setup_reset_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty code is rejected locally; any other text goes to the server.
				if(code.getText().toString().equals("")){
					textFail.setText("Sorry this number is not valid");
				} else {
					AsyncHttpClient client = new AsyncHttpClient();
					// Uri.encode percent-escapes the typed code so characters such as spaces or
					// slashes stay inside one path segment.
					client.get("https://sws.provider.example/v1/confirm/"+Uri.encode(code.getText().toString()), new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							progressBar.setVisibility(View.VISIBLE);
							// resend is assigned after this listener is set, but onStart runs only
							// after a click, by which time onCreateView has finished.
							resend.setEnabled(false);
							next.setEnabled(false);
						}
						@Override
						public void onFailure(Throwable error, String message) {
							super.onFailure(error, message);
							progressBar.setVisibility(View.GONE);
							resend.setEnabled(true);
							next.setEnabled(true);
							// A failure keeps the user on this screen with both buttons enabled
							// again.
							Toast.makeText(SetupActivity.instance(), "Fail : "+message, Toast.LENGTH_LONG).show();
						}
						@Override
						public void onSuccess(String message) {
							progressBar.setVisibility(View.GONE);
							resend.setEnabled(true);
							next.setEnabled(true);
							// Any successful response, whatever its body, is treated as confirmed.
							SetupActivity.instance().displayLoginGeneric();		
							Toast.makeText(SetupActivity.instance(), "Success : "+message, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
		
		resend 		= (ImageView) view.findViewById(R.id.setup_reset_resend);
		resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsyncHttpClient client = new AsyncHttpClient();
				client.get("https://sws.provider.example/v1/forgot/"+mobileNumber+"/vogo", new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						progressBar.setVisibility(View.VISIBLE);
						resend.setEnabled(false);
						next.setEnabled(false);
					}
					@Override
					public void onFailure(Throwable error, String message) {
						super.onFailure(error, message);
						progressBar.setVisibility(View.GONE);
						resend.setEnabled(true);
						next.setEnabled(true);
						Toast.makeText(SetupActivity.instance(), "Fail : "+message, Toast.LENGTH_LONG).show();
					}
					@Override
					public void onSuccess(String message) {
						progressBar.setVisibility(View.GONE);
						resend.setEnabled(true);
						next.setEnabled(true);
						// On success SetupActivity re-displays the reset screen for the same
						// number.
						SetupActivity.instance().displayResetPassword(mobileNumber);		
						Toast.makeText(SetupActivity.instance(), "Success : "+message, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
		
		return view;
	}
}

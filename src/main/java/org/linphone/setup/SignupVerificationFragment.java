/*
 * Takes a password for the number passed in the fragment arguments, checks it with the remote
 * service, then requests registration and moves to the authorize step. The number arrives under
 * the "Username" key. The verify button calls checkPassword, and an "OK" result there calls
 * registerNow, which stores the password on SetupActivity and opens the verified authorize page.
 * One client made in onCreateView serves both requests, and alert holds the progress dialog that
 * each callback dismisses.
 */
package org.linphone.setup;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.R;

public class SignupVerificationFragment extends  Fragment  {

	private AsyncHttpClient client;

	private RelativeLayout btnVerify;
	private EditText edittextPassword;
	private RelativeLayout btnSendVerification;
	private ImageView btnBack;
	private AlertDialog alert;
	private String mobileNumber = "";
	private LayoutInflater layoutInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signup_verification, container, false);
		layoutInflater = inflater;
		
		// The arguments must carry a "Username" entry; its value goes unchanged into both request
		// URLs.
		mobileNumber = getArguments().getString("Username");
		
		edittextPassword = (EditText) view.findViewById(R.id.edittextPassword);
		
		btnVerify = (RelativeLayout) view.findViewById(R.id.btnVerify);
		btnSendVerification = (RelativeLayout) view.findViewById(R.id.btnSendVerification);
		btnBack = (ImageView) view.findViewById(R.id.setup_back_signup);
		
		client = new AsyncHttpClient();
		
		// The "Verify" button checks the entered password for the number.
		btnVerify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty password only shows a short toast and sends no request.
				if (edittextPassword.getText().length() == 0)
				{
					Toast.makeText(getActivity(), "Empty", Toast.LENGTH_SHORT).show();
				}
				else
				{
					checkPassword(mobileNumber, edittextPassword.getText().toString());
				}
			}
		});

		// The "Re-send" button opens the authorization page for the number again.
		btnSendVerification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes true here, whereas SignupFragment's registerNow passes false to the same
				// call.
				SetupActivity.instance().displaySignupAuthorize(mobileNumber, true);
			}
		});
		
		// The "Back" button will return the user to the previous page to enter a telephone number.
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetupActivity.instance().displaySignup("");
			}
		});
		
		return view;
	}

	protected void checkPassword(String mobileNumber, String password) {
		// Uri.encode keeps characters such as "/" or "?" in the password inside its own path
		// segment of the request.
		client.get("https://api.mobile-operator.example/v1/weblogin/" + mobileNumber + "/" + Uri.encode(password) + "/vogo", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            	
            	showAlertDialog(getString(R.string.loading), "", "", "", true);
            	
                super.onStart();
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
            	super.onFailure(error, content);
            	
            	alert.dismiss();
            }
		    @Override
		    public void onSuccess( String response ) {
		    	
		    	alert.dismiss();
		    	
		    	
		    	JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(response);
					
					// The body must be a JSON object with an ErrMsg field: "OK" goes on to
					// registration, any other text is shown as a toast, and a body that is not
					// JSON or lacks ErrMsg is only logged.
					if (jsonObject.getString("ErrMsg").equals("OK"))
					{
						registerNow(mobileNumber);
					}
					else
					{
						Toast.makeText(getActivity(), jsonObject.getString("ErrMsg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	
		    }
		});
	}
	
	private void registerNow(String number) {
		
		client.get("https://api.mobile-operator.example/v1/register/" + number, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				showAlertDialog(getString(R.string.sending_code), "", "", "", true);
				super.onStart();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				
				alert.dismiss();
			}
		    @Override
		    public void onSuccess( String response ) {
		    	
		    	alert.dismiss();
		    	
		    	// The password is read from the field again at response time and stored on
		    	// SetupActivity before the next page opens with it.
		    	SetupActivity.instance().passwordMyAccount = edittextPassword.getText().toString();	    	
		    	SetupActivity.instance().displaySignupAuthorizeVer(number, edittextPassword.getText().toString());
		    }
		});
	}
	
	/**
	 * Reduced form of the signup fragment's dialog: the positive and negative labels are accepted
	 * but no buttons are added, so these dialogs close only through dismiss().
	 */
	public void showAlertDialog(String title, String message, String positive, String negative, boolean progress) {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(title);
    	builder.setCancelable(false);
    	
    	if (!message.equals("")) {
    		builder.setMessage(message);
    	}
    	
    	if (progress) {
	    	View progressView = layoutInflater.inflate(R.layout.progressbar_custom, null, false);
	    	builder.setView(progressView);
    	}
		alert = builder.show();
		if (!message.equals("")) {
			((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		}
		alert.show();
	}
}

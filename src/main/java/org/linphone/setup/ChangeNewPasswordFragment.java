/*
 * Final step of a password change during setup: the user types the new password twice, and when
 * the trimmed values match, the change endpoint is called with the username and the old password.
 * Both of those arrive as fragment arguments. On success the setup activity logs in with the new
 * password. onCreateView starts the background service, reads the "Username" and "OldPass"
 * arguments and wires the back and save buttons. The passwords travel as URL path segments after
 * Uri.encode, and the progress bar stays visible from onStart until either callback.
 */
package org.linphone.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import org.linphone.LinphoneService;
import org.linphone.R;

public class ChangeNewPasswordFragment extends Fragment{
	
	private EditText firstPass, lastPass;
	private ImageView btnBack;
	private RelativeLayout btnSave;
	private String username, oldPass;
	private AlertDialog alert;
	private ProgressBar progressBar;
	/**
	 * URL_CHANGE and VOGO bracket the username and encoded passwords in the path that
	 * changePassword builds.
	 */
	private String URL_CHANGE = "https://api.service.example/v1/chgpwd/";
	private String VOGO = "/vogo";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.change_new_password,container,false);
        
    	// The service is started each time the view is created, not only on the first creation.
    	getActivity().startService(new Intent(Intent.ACTION_MAIN).setClass(getActivity(), LinphoneService.class));
		
    	// The caller must supply an arguments bundle with these keys; without a bundle
    	// getArguments() returns null and this line throws.
    	username = getArguments().getString("Username");
    	oldPass = getArguments().getString("OldPass");

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		btnBack = (ImageView) view.findViewById(R.id.button_change_back);
		firstPass = (EditText) view.findViewById(R.id.change_newpass);
		lastPass = (EditText) view.findViewById(R.id.change_confirmpass);
		btnSave = (RelativeLayout) view.findViewById(R.id.button_savepass);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetupActivity.instance().displaySignupAuthorize(username,false);
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming makes a field that holds only spaces count as empty.
				if ((firstPass.getText().toString().trim().equals("")) || (lastPass.getText().toString().trim().equals(""))){
					Toast.makeText(getActivity(), R.string.fill_field, Toast.LENGTH_LONG).show();
				}
				else{
					String first = firstPass.getText().toString().trim();
					String last = lastPass.getText().toString().trim();
					
					// The match is done on trimmed text, so "abc " and "abc" are equal and "abc"
					// is what gets sent.
					if(first.equals(last)){
						changePassword(oldPass, first);
					}
					else{
						showAlertDialog(getString(R.string.password_mismatch_title),getString(R.string.password_mismatch_value), "Ok");
					}
				}
			}
		});
	return view;
	}
	
    /**
     * Builds a dialog that can't be cancelled by back or outside taps; an empty message is
     * omitted, and a dismissing button is added only when the label is exactly "Ok", so with any
     * other label the dialog has no button.
     */
    public void showAlertDialog(String title, String message, String positive){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(title);
    	builder.setCancelable(false);
    	
    	if(!message.equals("")){
    		builder.setMessage(message);
    	}
    	
    	// Button Positive
    	if(positive.equals("Ok")){
    		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
    	}
    	
    		// builder.show() creates and displays the dialog, and only then does the
    		// android.R.id.message view exist to be centered.
    		alert = builder.show();
			if(!message.equals("")){
				TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}
			alert.show();
    }
    
    protected void changePassword(String oldPassword,final String newPassword){
    	// Example: username "447700", old "a/b", new "c d" give URL_CHANGE + "447700/a%2Fb/c%20d"
    	// + VOGO + "/changewebpwd"; Uri.encode turns "/" into %2F and space into %20, so a
    	// password can't add path segments, while the username is not encoded.
    	String url = URL_CHANGE+username+"/"+Uri.encode(oldPassword)+"/"+Uri.encode(newPassword)+VOGO+"/changewebpwd";
    	AsyncHttpClient client = new AsyncHttpClient();
    	client.get(url, new AsyncHttpResponseHandler() {

		        // When the response returned by REST has Http response code
		        // other than '200' such as '404', '500' or error in Http client
		        @Override
		        public void onFailure(Throwable error, String content) {
		        	super.onFailure(error, content);
		        	progressBar.setVisibility(View.GONE);
		        	Toast.makeText(SetupActivity.instance(), "Fail : "+content, Toast.LENGTH_LONG).show();
		        }
		        
		        @Override
		        public void onStart(){
		        	super.onStart();
		        	progressBar.setVisibility(View.VISIBLE);
		        }
		   
		        // When the response returned by REST has Http response code '200'
		        @Override
		        public void onSuccess(String response) {
		        	// The response body is ignored; any 200 reply counts as success and triggers a
		        	// login with the new password and the domain string resource.
		        	progressBar.setVisibility(View.GONE);
		    		SetupActivity.instance().genericLogIn(username, newPassword,getActivity().getString(R.string.VectoneDomain));
		        }
		    });
    }
}

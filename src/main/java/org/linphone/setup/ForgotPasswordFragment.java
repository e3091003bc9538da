/*
 * Recovers a forgotten password through three chained requests: check that the entered number
 * exists, fetch that account's record, then post an SMS carrying the stored password to the
 * number. onCreateView picks a flag and dialling prefix from the country that LinphoneActivity
 * reports. The reset button runs acceptForgot only when InternetUtil reports a connection. Each
 * request's onStart shows a non-cancelable loading dialog through showAlertDialog and disables
 * reset, and each callback dismisses that dialog through the shared alert field and re-enables
 * reset. The terms and policy rows open web pages in a browser, also behind the connectivity
 * check.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.linphone.R;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener{
	
	public ImageView back, reset;
	private EditText areaCode, vectoneNumber;
	/**
	 * areaStr is set only for the eight countries matched in onCreateView; for any other country
	 * it stays null, and the concatenation in acceptForgot then yields a number starting with
	 * "null".
	 */
	private String vectoneStr, areaStr;
	private AlertDialog alert;
	private ImageView flagImage;
	private RelativeLayout btnPolicy, btnTerms;
	/**
	 * Set in acceptForgot and read later by the SMS request and its confirmation text, so it must
	 * be assigned before forgotPassword runs.
	 */
	private String mobileNumber;
	private LayoutInflater layoutInflater;
	private AsyncHttpClient client;
	private String status = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_forgot_password,container,false);
		layoutInflater = inflater;
		
		flagImage = (ImageView) view.findViewById(R.id.signup_flag);
		btnPolicy = (RelativeLayout) view.findViewById(R.id.signup_policy);
		btnTerms = (RelativeLayout) view.findViewById(R.id.signup_terms);
		btnPolicy.setOnClickListener(this);
		btnTerms.setOnClickListener(this);
		areaCode = (EditText) view.findViewById(R.id.signup_areacode);
		areaCode.setEnabled(false);
		
		// The checks are separate exact, case-sensitive comparisons, and at most one of them can
		// match a given name.
		String c = LinphoneActivity.instance().getCountry();
        if(c.equals("United Kingdom")){
        	flagImage.setImageResource(R.drawable.uk);
        	areaCode.setText("+44");
        	areaStr = "44";
        }
        if(c.equals("France")){
        	flagImage.setImageResource(R.drawable.france);
        	areaCode.setText("+33");
        	areaStr = "33";
        }
        if(c.equals("Portugal")){
        	flagImage.setImageResource(R.drawable.portugal);
        	areaCode.setText("+351");
        	areaStr = "351";
        }
        if(c.equals("Austria")){
        	flagImage.setImageResource(R.drawable.austria);
        	areaCode.setText("+43");
        	areaStr = "43";
        }
        if(c.equals("Denmark")){
        	flagImage.setImageResource(R.drawable.denmark);
        	areaCode.setText("+45");
        	areaStr = "45";
        }
        if(c.equals("Finland")){
        	flagImage.setImageResource(R.drawable.finland);
        	areaCode.setText("+358");
        	areaStr = "358";
        }
        if(c.equals("Netherlands")){
        	flagImage.setImageResource(R.drawable.netherlands);
        	areaCode.setText("+31");
        	areaStr = "31";
        }
        if(c.equals("Sweden")){
        	flagImage.setImageResource(R.drawable.sweden);
        	areaCode.setText("+46");
        	areaStr = "46";
        }
        
		vectoneNumber = (EditText) view.findViewById(R.id.signup_vectonenumber);
		// acceptForgot recomputes vectoneStr from the field, so the value read here is replaced
		// before it is ever used.
		vectoneStr = vectoneNumber.getText().toString();
        if (vectoneStr.startsWith("0")) {
    		vectoneStr = vectoneStr.substring(1,vectoneStr.length());
        }
		
		back = (ImageView) view.findViewById(R.id.setup_forgot_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SetupActivity.instance().displayLoginGeneric();
			}
		});
		
		reset = (ImageView) view.findViewById(R.id.setup_forgot_reset);
        reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // InternetUtil.checkNow returns a status string, and only the value "notconnect"
                // blocks the request.
                if(InternetUtil.checkNow(getActivity()).equals("notconnect")){
                	SetupActivity.instance().showAlertDialog(getString(R.string.no_network), getString(R.string.check_net), getString(R.string.ok), false);
                }
                else{
                	acceptForgot();
                }
			}
		});
        return view;
    }
	
	private void acceptForgot(){
		String loginUser = vectoneNumber.getText().toString();
        // The double-zero test must come first: "0044123" becomes "44123" and "07700" becomes
        // "7700", while testing "0" first would leave "044123".
        if(loginUser.startsWith("00")){
        	loginUser = loginUser.substring(2);
        }
        else if(loginUser.startsWith("0")){
        	loginUser = loginUser.substring(1);
        }
        vectoneStr = loginUser;
		
        // Input that is empty after stripping, such as "0", gives a prompt whose OK label is
        // passed as the negative button, so tapping it only dismisses.
        if (vectoneStr.equals("")) {
    		showAlertDialog("", getString(R.string.enter_mobile_no),"",getString(R.string.ok),false);
        }
        else{
    		// Example: areaStr "44" and vectoneStr "7700900123" give "447700900123", which is used
    		// in the lookup URL and as the SMS recipient.
    		mobileNumber = areaStr+vectoneStr;
        	client = new AsyncHttpClient();
        	client.get("https://api.service.example/v1/mobile/"+mobileNumber, new AsyncHttpResponseHandler() {

    		        @Override
    		        public void onStart(){
    		        	super.onStart();
    		        	// The loading dialog is stored in alert, which is what the callbacks
    		        	// dismiss.
    		        	showAlertDialog(getString(R.string.loading),"","","",true);
    		        	reset.setEnabled(false);
    		        }
    		   
    		        // When the response returned by REST has Http response code '200'
    		        @Override
    		        public void onSuccess(String response) {
    		        	alert.dismiss();

    		        	// An empty body means the number is unknown: the dialog's sign-up button
    		        	// opens signup and its OK button only dismisses.
    		        	if(response.equals("")){
    		        		showAlertDialog(getString(R.string.error_forgot), getString(R.string.number_not_found), getString(R.string.button_sign_up), getString(R.string.ok), false);
    		        	}
    		        	else{
    		        		// forgotPassword's own onStart shows a fresh loading dialog, replacing
    		        		// alert after this one has been dismissed.
    		        		forgotPassword(mobileNumber);
    		        	}
    		        	reset.setEnabled(true);

    		        }
		        
		        @Override
		        public void onFailure(Throwable error, String content) {
		            super.onFailure(error, content);
		            alert.dismiss();
		            reset.setEnabled(true);
		        }
    		    });
        }
	}
    
    protected void forgotPassword(String mobileNumber) {
    	client = new AsyncHttpClient();
    	client.get("https://api.service.example/v1/user/"+mobileNumber+"/vogo", new AsyncHttpResponseHandler() {

		        // When the response returned by REST has Http response code
		        // other than '200' such as '404', '500' or error in Http client
		        @Override
		        public void onFailure(Throwable error, String content) {
		        	super.onFailure(error, content);
    	        	alert.dismiss();
    	        	reset.setEnabled(true);
		        }
		        
		        @Override
		        public void onStart(){
		        	super.onStart();
		        	showAlertDialog(getString(R.string.loading),"","","",true);
		        	reset.setEnabled(false);
		        }
		   
		        // When the response returned by REST has Http response code '200'
		        @Override
		        public void onSuccess(String response) {
		        	alert.dismiss();
		        	reset.setEnabled(true);
		    		try {
			    		JSONObject jsonObject = new JSONObject(response);
			    		// A non-JSON body or a missing "UserPassword" key is caught and printed,
			    		// and then no SMS is sent and no dialog is shown.
			    		String pass = jsonObject.getString("UserPassword");
			    		sendPassword(pass);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    });
	}
    
    protected void sendPassword(String password) {
		JSONObject jsonParams = new JSONObject();
		// If building the body throws, entity stays null and the post still runs.
		StringEntity entity = null;
		try {
			jsonParams.put("SenderId", "");
			jsonParams.put("RecipientId", mobileNumber);
			// The SMS text is the sms_forgot_pass string followed directly by the password and a
			// period.
			jsonParams.put("Message", getString(R.string.sms_forgot_pass)+password+".");
			entity = new StringEntity(jsonParams.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client = new AsyncHttpClient();
		client.post(getActivity(), "https://api.service.example/v1/sms", entity, "application/json", new AsyncHttpResponseHandler()
		{
		    @Override
		    public void onStart() {
		        super.onStart();
		        showAlertDialog(getString(R.string.loading),"","","",true);
		        reset.setEnabled(false);
		    }
		    
		    @Override
		    public void onFailure(Throwable error, String content) {
		        super.onFailure(error, content);
		    	alert.dismiss();
		    	reset.setEnabled(true);
		    }

		    @Override
		    public void onSuccess(String response) {
		    		alert.dismiss();
		    		reset.setEnabled(true);
		        	// The OK label is the positive button, so confirming returns to the login
		        	// screen.
		        	showAlertDialog(getString(R.string.password_sent), getString(R.string.password_sent_to)+" "+mobileNumber+".", getString(R.string.ok), "", false);
		    }
		});
	}
    
    /**
     * Positive buttons are chosen by matching the label against string resources: the OK text goes
     * to the login screen, the sign-up text opens signup with an empty argument, and any other
     * label adds no positive button. Any non-empty negative label adds a button that only
     * dismisses. With progress set, the custom progress-bar layout becomes the dialog body, and
     * since the dialog can't be cancelled, loading dialogs close only through dismiss().
     */
    public void showAlertDialog(String title, String message, String positive,String negative, boolean progress){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(title);
    	builder.setCancelable(false);
    	
    	if(!message.equals("")){
    		builder.setMessage(message);
    	}
    	if(progress){
    		View progressView = layoutInflater.inflate(R.layout.progressbar_custom, null, false);
    		builder.setView(progressView);
    	}
    	
    	// Button Positive
    	if(positive.equals(getString(R.string.ok))){
    		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SetupActivity.instance().displayLoginGeneric();
				}
			});
    	}
    	else if(positive.equals(getString(R.string.button_sign_up))){
    		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SetupActivity.instance().displaySignup("");
				}
			});
    	}
    	
    	// Button Negative
    	if(!negative.equals("")){
    		builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
    	}
    	
    		// alert is overwritten on every call, so a later dismiss() acts on the most recently
    		// shown dialog only.
    		alert = builder.show();
			if(!message.equals("")){
				TextView messageText = (TextView)alert.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}
			alert.show();
    }
    
    @Override
	public void onClick(View v) {
        if(InternetUtil.checkNow(getActivity()).equals("notconnect")){
        	SetupActivity.instance().showAlertDialog(getString(R.string.no_network), getString(R.string.check_net), getString(R.string.ok), false);
        }
        else{
			// Both rows share this listener and are told apart by view id; other ids do nothing.
			switch (v.getId()) {
			case R.id.signup_terms:
	        	showTerms();
				break;
			case R.id.signup_policy:
	        	showPolicy();
				break;
	
			default:
				break;
			}
        }
	}

    private void showTerms(){
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carrier.example/support/terms-and-conditions.aspx"));
    	startActivity(browserIntent);
    }
    
    private void showPolicy(){
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carrier.example/support/fair-use-policies.aspx"));
    	startActivity(browserIntent);
    }

}

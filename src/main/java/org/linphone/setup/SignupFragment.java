/*
 * Collects a mobile number on the signup screen, has the user confirm it, and checks it with a
 * remote service before opening the next setup page. The country selected in SetupActivity sets
 * the flag, the displayed dialling code and areaStr. areaStr is prefixed to the typed number once
 * its leading zeros are removed. The accept button opens a confirmation dialog whose continue
 * button calls acceptSignup. A number passed to the constructor instead opens showAlertDialogNew
 * straight away, and its continue button calls acceptAuth. Both lookups lead to
 * checkSipRegistered, which opens the verification page, calls registerNow or offers the
 * forgot-password path, while alert holds the latest dialog for the HTTP callbacks to dismiss.
 */
package org.linphone.setup;

import android.annotation.SuppressLint;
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

import org.linphone.R;

/*
 *  SignupFragment 
 *  
 *  Description:    This class is a view to handle number entry on the signup page.
 */
@SuppressLint("ValidFragment")
public class SignupFragment extends Fragment {
	
	/**
	 * Text field for the local number; the accept handler, the continue handler and acceptSignup
	 * each re-read its current text instead of relying on vectoneStr.
	 */
	private EditText vectoneNumber;
	private EditText areaCode;
	private ImageView flagImage;
	/**
	 * Dialling code plus local digits with no plus sign or separator, e.g. areaStr "44" and typed
	 * "07700" give "447700"; the lookup URL and the verify and authorize pages receive this value.
	 */
	private String mobileNumber = "";
	/**
	 * Reused for two forms: the hyphenated display text built in the accept handler, e.g.
	 * "44-7700", and the bare stripped digits in acceptSignup and the continue handler.
	 */
	private String vectoneStr;
	/**
	 * Dialling code digits without the plus sign, assigned from the selected country in
	 * onCreateView.
	 */
	private String areaStr;
	private LayoutInflater layoutInflater;
	/**
	 * Holds the dialog shown most recently by either show method; each HTTP callback dismisses
	 * whatever dialog this refers to when it finishes.
	 */
	private AlertDialog alert;
	/**
	 * Created in acceptSignup and acceptAuth; checkSipRegistered and registerNow reuse it, so one
	 * of those two must have run first.
	 */
	private AsyncHttpClient client;
	private RelativeLayout btnAccept;
	/**
	 * Empty means the typed-number flow; a non-empty value makes onCreateView confirm it at once
	 * and sends checkSipRegistered and registerNow down the authorize-new path.
	 */
	private String userNumber = "";
	
	public SignupFragment(String number) {
		userNumber = number;
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.setup_signup_screen, container, false);
		
		// Keep the inflater for building dialogs later.
		layoutInflater = inflater;
		
		// Assign views on the page to modifiable local views.
		flagImage = (ImageView) view.findViewById(R.id.signup_flag);
		areaCode = (EditText) view.findViewById(R.id.signup_areacode);
		// Display only: the code shown here always follows the country selected earlier, so the
		// user cannot edit it.
		areaCode.setEnabled(false);
		
		// Get the currently selected country, and display the appropriate area code.
		String country = SetupActivity.instance().getCountry();
		
		// The country checks are independent ifs on exact names; a name matching none of the eight
		// leaves the layout's default flag and code text and assigns nothing to areaStr.
		if (country.equals("United Kingdom"))
		{
			flagImage.setImageResource(R.drawable.uk);
			areaCode.setText("+44"); 
			areaStr = "44";
		}
		if (country.equals("France"))
		{
			flagImage.setImageResource(R.drawable.france);
			areaCode.setText("+33");
			areaStr = "33";
		}
		if (country.equals("Portugal"))
		{
			flagImage.setImageResource(R.drawable.portugal);
			areaCode.setText("+351");
			areaStr = "351";
		}
		if (country.equals("Austria"))
		{
			flagImage.setImageResource(R.drawable.austria);
			areaCode.setText("+43");
			areaStr = "43";
		}
		if (country.equals("Denmark"))
		{
			flagImage.setImageResource(R.drawable.denmark);
			areaCode.setText("+45");
			areaStr = "45";
		}
		if (country.equals("Finland"))
		{
			flagImage.setImageResource(R.drawable.finland);
			areaCode.setText("+358");
			areaStr = "358";
		}
		if (country.equals("Netherlands"))
		{
			flagImage.setImageResource(R.drawable.netherlands);
			areaCode.setText("+31");
			areaStr = "31";
		}
		if (country.equals("Sweden"))
		{
			flagImage.setImageResource(R.drawable.sweden);
			areaCode.setText("+46");
			areaStr = "46";
		}
		
		// Read the vectoneNumber EditText, and to complete the mobile number string, prepend 
		// the area code to it.
		vectoneNumber = (EditText) view.findViewById(R.id.signup_vectonenumber);
		// Neither lookup uses the value built here, because acceptSignup and the continue handler
		// rebuild mobileNumber from the field's text at click time.
		vectoneStr = vectoneNumber.getText().toString();

		// Only one leading zero is removed here, so "007700" becomes "07700".
		if (vectoneStr.startsWith("0")) {
			vectoneStr = vectoneStr.substring(1, vectoneStr.length());
		}
		mobileNumber = areaStr + vectoneStr;

		RelativeLayout btnTerms = (RelativeLayout) view.findViewById(R.id.signup_terms);
		btnTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTerms();
			}
		});
		
		RelativeLayout btnPolicy = (RelativeLayout) view.findViewById(R.id.signup_policy);
		btnPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPolicy();
			}
		});

		// Assign the accept button, which asks the user to confirm the number before it is checked.
		btnAccept = (RelativeLayout) view.findViewById(R.id.signup_accept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The confirmation step is reached only when checkNow's result is not the string
				// "notconnect"; otherwise SetupActivity shows the no-network alert.
				if (InternetUtil.checkNow(getActivity()).equals("notconnect"))
				{
					SetupActivity.instance().showAlertDialog(getString(R.string.no_network), getString(R.string.check_net),
							getString(R.string.ok), false);
				}
				else
				{
					String loginUser = vectoneNumber.getText().toString();
		    		
		    		// Removes either an international "00" or a single "0", never both, e.g.
		    		// "07700" gives "7700", "007700" gives "7700" and "0007700" gives "07700".
		    		if (loginUser.startsWith("00")) {
						loginUser = loginUser.substring(2);
					} else if (loginUser.startsWith("0")) {
						loginUser = loginUser.substring(1);
					}
					
					// Display form only, e.g. "44-7700"; the continue handler rebuilds the number
					// without the hyphen.
					vectoneStr = areaStr + "-" + loginUser;
					
					// Emptiness is tested on the raw text, so an input of just "0" passes here and
					// is rejected later by the continue handler once stripping leaves "".
					if (vectoneNumber.getText().toString().equals(""))
					{
						// An empty positive label adds no positive button, so OK here is the
						// negative button, which also clears the number field.
						showAlertDialog("", getString(R.string.enter_mobile_no), "", getString(R.string.ok), false);
					}
					else
					{
						// Ask the user to confirm their number before continuing.
						showAlertDialog(getString(R.string.confirm_number), getActivity().getString(R.string.setup_signup_alert_confirm) + "\n" + vectoneStr + "\n" + getActivity().getString(R.string.setup_signup_alert_confirm2), 
								getString(R.string.button_select_continue), getString(R.string.reenter), false);
					}
				}
			}
		});
		
		// The "Back" button should return to the login page.
		ImageView backSignup = (ImageView) view.findViewById(R.id.setup_back_signup);
		backSignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetupActivity.instance().displayLoginGeneric();
			}
		});
		
		
		// Runs while the view is being created, so a number from the constructor is put up for
		// confirmation before the user touches the page; continuing sends it to acceptAuth
		// unchanged.
		if (!userNumber.equals(""))
		{
			// Ask the user to confirm their number before continuing.
			showAlertDialogNew(getString(R.string.confirm_number), getActivity().getString(R.string.setup_signup_alert_confirm) + "\n" + userNumber + "\n" + getActivity().getString(R.string.setup_signup_alert_confirm2), 
					getString(R.string.button_select_continue), getString(R.string.reenter), false);
		}
		return view;
	}
	
	/**
	 * Opens the terms page in an external browser through an ACTION_VIEW intent, or shows
	 * SetupActivity's no-network alert instead.
	 */
	private void showTerms() {
		if (InternetUtil.checkNow(getActivity()).equals("notconnect"))
		{
			SetupActivity.instance().showAlertDialog(getString(R.string.no_network), getString(R.string.check_net),
					getString(R.string.ok), false);
		}
		else
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mobile-operator.example/support/terms-and-conditions.aspx"));
			startActivity(browserIntent);
		}
	}
	
	/**
	 * Same connectivity check as showTerms, opening the fair-use policy page instead.
	 */
	private void showPolicy() {
		if (InternetUtil.checkNow(getActivity()).equals("notconnect"))
		{
			SetupActivity.instance().showAlertDialog(getString(R.string.no_network), getString(R.string.check_net),
					getString(R.string.ok), false);
		}
		else
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mobile-operator.example/support/fair-use-policies.aspx"));
			startActivity(browserIntent);
		}
	}
	
	/*
	 *  acceptSignup()
	 *  
	 *  This method checks the mobile number with the server and, if the number is known,
	 *  goes on to check whether it is already registered. If the number is unknown the
	 *  user should simply retry.
	 */
	private void acceptSignup() {
		
		vectoneStr = vectoneNumber.getText().toString();
		
		// Both checks run one after the other, so "0007700" becomes "07700" and then "7700",
		// unlike the single strip in the accept handler.
		if (vectoneStr.startsWith("00")) {
			vectoneStr = vectoneStr.substring(2);
		} 
		if (vectoneStr.startsWith("0")) {
			vectoneStr = vectoneStr.substring(1);
		}
		if (vectoneStr.equals(""))
		{
			// Show alert
			showAlertDialog(getString(R.string.invalid_number), getString(R.string.invalid_vectone_number), "", getString(R.string.ok), false);
		}
		else
		{
			mobileNumber = areaStr + vectoneStr;
			
			// A new client for each lookup; checkSipRegistered then sends its follow-up request on
			// this same instance.
			client = new AsyncHttpClient();
			client.get("https://api.mobile-operator.example/v1/mobile/" + mobileNumber, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					
					// Disabling accept while the request runs stops a second lookup from that
					// button; every callback enables it again.
					btnAccept.setEnabled(false);
					// With no buttons and setCancelable(false), this progress dialog stays up
					// until a callback dismisses it through alert.
					showAlertDialog(getString(R.string.loading), "", "", "", true);
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					btnAccept.setEnabled(true);
					
					// On failure the progress dialog simply closes without any message, leaving
					// accept enabled for another try.
					alert.dismiss();
				}
			    @Override
			    public void onSuccess( String response ) {
			    	btnAccept.setEnabled(true);
			    	
			    	alert.dismiss();
			    	
			    	if (response.equals("")) // an empty body means the number is unknown.
					{
			    		showAlertDialog(getString(R.string.invalid_number), getString(R.string.invalid_vectone_number), "", getString(R.string.ok), false);
					}
					else
					{
						// A non-empty body counts as a known number; mobileNumber is also the
						// value later passed to the verify or authorize page.
						checkSipRegistered(mobileNumber);
					}
			    }
            });
		}
	}
	
	/**
	 * Same lookup as acceptSignup but for a number given directly, used by showAlertDialogNew's
	 * continue button with userNumber; no prefix stripping or empty check is applied.
	 */
	public void acceptAuth(String numberUsr) {
		
		client = new AsyncHttpClient();
		client.get("https://api.mobile-operator.example/v1/mobile/" + numberUsr, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				
				btnAccept.setEnabled(false);
				showAlertDialog(getString(R.string.loading), "", "", "", true);
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				btnAccept.setEnabled(true);
				
				alert.dismiss();
			}
		    @Override
		    public void onSuccess( String response ) {
		    	btnAccept.setEnabled(true);
		    	
		    	alert.dismiss();
		    	
		    	if (response.equals("")) // an empty body means the number is unknown.
				{
		    		showAlertDialog(getString(R.string.invalid_number), getString(R.string.invalid_vectone_number), "", getString(R.string.ok), false);
				}
				else
				{
					checkSipRegistered(numberUsr);
				}
		    }
        });
	
	}
	
	/*
	 *  showAlertDialog(String title, String message, String positive, String negative, boolean progress)
	 *  
	 *  title:      The title for the dialog.
	 *  message:    The message body for the dialog.
	 *  positive:   The positive button label, which also selects its action.
	 *  negative:   The negative button label, or "" for none.
	 *  progress:   Whether to show a progress bar.
	 *  
	 *  This method will show an alert dialog for the user.
	 */
	public void showAlertDialog(String title, String message, String positive, String negative, boolean progress) {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(title);
    	builder.setCancelable(false);
    	
    	if (!message.equals("")) {
    		builder.setMessage(message);
    	}
    	
    	if (progress)
    	{
	    	View progressView = layoutInflater.inflate(R.layout.progressbar_custom, null, false);
	    	builder.setView(progressView);
    	}
    	
    	// The positive button's action is picked by comparing its label with string resources, so
    	// a label matching neither the continue nor the forgot-password text gives a dialog with
    	// no positive button.
    	if (positive.equals(getString(R.string.button_select_continue)))
    	{
    		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
				
    			// Repeats acceptSignup's stripping and empty check so an empty result shows the
    			// invalid-number dialog before any request is made.
    			vectoneStr = vectoneNumber.getText().toString();
				
				if (vectoneStr.startsWith("00")) {
					vectoneStr = vectoneStr.substring(2);
				} 
				if (vectoneStr.startsWith("0")) {
					vectoneStr = vectoneStr.substring(1);
				}
				if (vectoneStr.equals(""))
				{
					// Show alert
					showAlertDialog(getString(R.string.invalid_number), getString(R.string.invalid_vectone_number), "", getString(R.string.ok), false);
				}
				else
				{
					mobileNumber = areaStr + vectoneStr;
	    				acceptSignup();
    				}
    			}
    		});
    	}
    	else 
		if (positive.equals(getString(R.string.setup_forgot_title)))
    	{
    		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    					SetupActivity.instance().displayForgotPassword();
    				}
    		});
    	}
    	
		// Any non-empty negative label gets a button that dismisses the dialog and clears the
		// number field, so both "re-enter" and "OK" empty it.
		if (!negative.equals("")) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					  dialog.dismiss();
					  vectoneNumber.setText("");
				   }
				});
		}
		// The message view exists only once builder.show() has displayed the dialog, which is why
		// centering it comes after this call.
		alert = builder.show();
		if (!message.equals(""))
		{
			((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		}
		alert.show();
	}

	/**
	 * Same as showAlertDialog except that its continue button calls acceptAuth with userNumber
	 * instead of reading and stripping the number field.
	 */
	public void showAlertDialogNew(String title, String message, String positive, String negative, boolean progress) {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(title);
    	builder.setCancelable(false);
    	
    	if (!message.equals("")) {
    		builder.setMessage(message);
    	}
    	
    	if (progress)
    	{
	    	View progressView = layoutInflater.inflate(R.layout.progressbar_custom, null, false);
	    	builder.setView(progressView);
    	}
    	
    	if (positive.equals(getString(R.string.button_select_continue)))
    	{
    		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				acceptAuth(userNumber);
    			}
    		});
    	}
    	else 
		if (positive.equals(getString(R.string.setup_forgot_title)))
    	{
    		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    					SetupActivity.instance().displayForgotPassword();
    				}
    		});
    	}
    	
		if (!negative.equals("")) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					  dialog.dismiss();
					  vectoneNumber.setText("");
				   }
				});
		}
		alert = builder.show();
		if (!message.equals(""))
		{
			((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		}
		alert.show();
	}
	
	
	/**
	 * Asks the service whether the number already has an account, reusing the client from
	 * acceptSignup or acceptAuth; an empty body means it does not.
	 */
	protected void checkSipRegistered(String number) {
		client.get("https://api.mobile-operator.example/v1/user/" + number + "/vogo", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                btnAccept.setEnabled(false);
                showAlertDialog(getString(R.string.loading), "", "", "", true);
            	
                super.onStart();
            }
            
            @Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				btnAccept.setEnabled(true);
				
				alert.dismiss();
			}
            
            @Override
            public void onSuccess(String response ) {
            	
            	btnAccept.setEnabled(true);
		    	
		    	alert.dismiss();
		    	
            	if (response.equals("")) // if body is equal to nothing then allow.
        		{
                	// Empty userNumber means the typed-number flow, which opens the verification
                	// page with mobileNumber; otherwise registration is requested at once for the
                	// number passed in.
                	if (userNumber.equals(""))
                	{
                		SetupActivity.instance().displayVerifyPage(mobileNumber);
                	}
                	else
                	{
                		registerNow(number);
                	}
        		}
        		else
        		{
        			// The forgot-password label makes the positive button open
        			// displayForgotPassword, and OK as the negative button clears the number
        			// field.
        			showAlertDialog(getString(R.string.number_registered), getString(R.string.number_registered_2), getString(R.string.setup_forgot_title), getString(R.string.ok), false);
        		}
            }
        });
	}
	
	/**
	 * Requests registration; any successful response, whatever its body, opens an authorize page
	 * chosen by userNumber just as checkSipRegistered chooses.
	 */
	private void registerNow(String number) {
		
		client.get("https://api.mobile-operator.example/v1/register/" + number, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				btnAccept.setEnabled(false);
				showAlertDialog(getString(R.string.sending_code), "", "", "", true);
				super.onStart();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				btnAccept.setEnabled(true);
				alert.dismiss();
			}
		    @Override
		    public void onSuccess( String response ) {
		    	
		    	btnAccept.setEnabled(true);
		    	
		    	alert.dismiss();
		    	
		    	if (userNumber.equals(""))
		    	{
		    		SetupActivity.instance().displaySignupAuthorize(mobileNumber, false);
		    	}
		    	else
		    	{
		    		SetupActivity.instance().displaySignupAuthorizeNew(userNumber);
		    	}
		    }
		});
	}
	
}

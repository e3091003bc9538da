/*
 * Login screen of the setup flow. It prefixes the typed mobile number with the dialing code of the
 * country chosen in SetupActivity and checks the number with one HTTP lookup. A second lookup then
 * fetches the account record, and when the credentials match it hands them to
 * SetupActivity.genericLogIn. The keep and rememberMe flags, the remembered username and a monthly
 * flag live in the PREFSKU SharedPreferences file: onCreateView reads it, while the radio
 * handlers, checkRemember and the first lookup write it. Both requests share the client field and
 * the modal alertDialog, and disable the login and forgot buttons while they run.
 */
package org.linphone.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneService;
import org.linphone.R;

public class GenericLoginFragment extends Fragment {

	private ImageView rdKeep;
	private ImageView rdRemember;
	/**
	 * Both flags start true, but onCreateView replaces them with the stored keep and rememberMe
	 * values, which default to true when absent; the radio handlers flip them and write them back
	 * at once.
	 */
	public boolean rememberMe = true;
	public boolean keep = true;
	private EditText loginAreaCode;
	private EditText login;
	private EditText password;
	private ImageView signupFlag;
	private RelativeLayout nextVerified,btnForgot;
	/**
	 * Replaced by a new instance for each request, so it refers to the most recently started
	 * lookup.
	 */
	private AsyncHttpClient client;
	/**
	 * Non-cancelable progress dialog built once in onCreateView; both lookups show it in onStart
	 * and dismiss it in onFailure and onSuccess.
	 */
	private AlertDialog alertDialog;
	/**
	 * Dialing code without the plus sign, prepended to the typed number; it stays empty when the
	 * selected country matches none of the eight handled names.
	 */
	private String areaStr = "";
	/**
	 * Holds the dialog most recently built by showAlertDialog.
	 */
	private AlertDialog alert;
	private AlertDialog.Builder builder;
	private LayoutInflater layoutInflater;

	private RelativeLayout setupCountry;

	/**
	 * Name of the SharedPreferences file used by every read and write in this class.
	 */
	private static final String PREFS_KU = "PREFSKU";
	private String userString		= "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
	View view = inflater.inflate(R.layout.setup_generic_login, container, false);

	layoutInflater = inflater;

	rdKeep = (ImageView) view.findViewById(R.id.keep_me);
	rdRemember = (ImageView) view.findViewById(R.id.remember);
	signupFlag = (ImageView) view.findViewById(R.id.signup_flag);
	loginAreaCode = (EditText) view.findViewById(R.id.login_areacode);
	// Disabled because the code comes from the selected country rather than from typing.
	loginAreaCode.setEnabled(false);
	builder = new AlertDialog.Builder(getActivity());
	builder.setTitle("Log In");

	View progView = inflater.inflate(R.layout.progressbar_login, null, false);
	builder.setView(progView);
	builder.setCancelable(false);

	alertDialog = builder.create();

	// Country names must match exactly; each match sets the flag, the displayed code with a plus
	// sign, and areaStr, e.g. United Kingdom gives +44 and 44. An unmatched name leaves the flag
	// and code field untouched and areaStr empty.
	String country = SetupActivity.instance().getCountry();
	if(country.equals("France")){
		signupFlag.setImageResource(R.drawable.france);
		loginAreaCode.setText("+33");
		areaStr = "33";
	}
	if(country.equals("United Kingdom")){
		signupFlag.setImageResource(R.drawable.uk);
		loginAreaCode.setText("+44");
		areaStr = "44";
	}
	if(country.equals("Portugal")){
		signupFlag.setImageResource(R.drawable.portugal);
		loginAreaCode.setText("+351");
		areaStr = "351";
	}
	if(country.equals("Austria")){
		signupFlag.setImageResource(R.drawable.austria);
		loginAreaCode.setText("+43");
		areaStr = "43";
	}
	if(country.equals("Denmark")){
		signupFlag.setImageResource(R.drawable.denmark);
		loginAreaCode.setText("+45");
		areaStr = "45";
	}
	if(country.equals("Finland")){
		signupFlag.setImageResource(R.drawable.finland);
		loginAreaCode.setText("+358");
		areaStr = "358";
	}
	if(country.equals("Netherlands")){
		signupFlag.setImageResource(R.drawable.netherlands);
		loginAreaCode.setText("+31");
		areaStr = "31";
	}
	if(country.equals("Sweden")){
		signupFlag.setImageResource(R.drawable.sweden);
		loginAreaCode.setText("+46");
		areaStr = "46";
	}
	nextVerified 	= 	(RelativeLayout) view.findViewById(R.id.setup_login_in);
	btnForgot 		= 	(RelativeLayout) view.findViewById(R.id.setup_forgot_password);

	login 			= 	(EditText) view.findViewById(R.id.setup_username);
	password 		= 	(EditText) view.findViewById(R.id.setup_password);
	
	setupCountry 	=	(RelativeLayout) view.findViewById(R.id.setup_select_country);
	// Country selection is delegated to SetupActivity; this fragment reads the country only in
	// onCreateView, so a new choice shows up here once the view is created again.
	setupCountry.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			SetupActivity.instance().displaySelectCountry2();
		}
	});

	// Mode 0 is private; the stored username prefills the login field and is empty when nothing
	// was remembered.
	SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_KU, 0);
	keep = prefs.getBoolean("keep", true);
	rememberMe = prefs.getBoolean("rememberMe", true);  
	userString = prefs.getString(getString(R.string.pref_username_key), "");

	login.setText(userString);

	if(keep){
		rdKeep.setImageResource(R.drawable.log_in_pressed_radio);
	} else {
		rdKeep.setImageResource(R.drawable.log_in_unpressed_radio);
	}

	if(rememberMe){
		rdRemember.setImageResource(R.drawable.log_in_pressed_radio);
	} else {
		rdRemember.setImageResource(R.drawable.log_in_unpressed_radio);
	}

	// Toggles keep, swaps the radio image and commits the new value immediately;
	// SetupActivity.saveKeep is called only after a successful login.
	rdKeep.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(keep){
				keep = false;
				rdKeep.setImageResource(R.drawable.log_in_unpressed_radio);
		        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_KU, 0);  
		        SharedPreferences.Editor editor = prefs.edit();  
		        editor.putBoolean("keep", keep);  
		        editor.commit(); 
			} else {
				keep = true;
				rdKeep.setImageResource(R.drawable.log_in_pressed_radio);
		        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_KU, 0);  
		        SharedPreferences.Editor editor = prefs.edit();  
		        editor.putBoolean("keep", keep);  
		        editor.commit(); 
			}
		}
	});
	
	// Turning rememberMe off also blanks the stored username and password keys; turning it on
	// stores the current username text but no password.
	rdRemember.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(rememberMe){
				rememberMe = false;
				rdRemember.setImageResource(R.drawable.log_in_unpressed_radio);
				SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_KU, 0);  
		        SharedPreferences.Editor editor = prefs.edit();  
		        editor.putBoolean("rememberMe", rememberMe);  
		        editor.putString(getString(R.string.pref_username_key), "");
				editor.putString(getString(R.string.pref_passwd_key), "");
		        editor.commit(); 
				
			} else {
				rememberMe = true;
				rdRemember.setImageResource(R.drawable.log_in_pressed_radio);
		        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_KU, 0);  
		        SharedPreferences.Editor editor = prefs.edit();  
		        editor.putBoolean("rememberMe", rememberMe);  
		        editor.putString(getString(R.string.pref_username_key), login.getText().toString());
		        editor.commit(); 
			}
		}
	});
	
	RelativeLayout backSignup = (RelativeLayout) view.findViewById(R.id.setup_sign_up);
	backSignup.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SetupActivity.instance().displaySignup("");
		}
	});
	
	// checkRemember persists the flags first; then connectivity, an empty username and an empty
	// password are checked in that order, and each failure shows an OK-only dialog and stops.
	nextVerified.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkRemember();
			String networks=InternetUtil.checkNow(getActivity());
			if(networks.equals("notconnect")){
				showAlertDialog(getString(R.string.no_network), getString(R.string.check_net), "", getString(R.string.ok), false);
			} else {
				if(login.getText().toString().equals("")){
					showAlertDialog("", getString(R.string.enter_mobile_no), "", getString(R.string.ok), false);
				} else if(password.getText().toString().equals("")){
					showAlertDialog("", getString(R.string.enter_mobile_pass), "", getString(R.string.ok), false);
				} else {
					String loginUser = login.getText().toString();
					
					// strip the international or trunk prefix before adding the area code
					if(loginUser.startsWith("00")) {
						loginUser = loginUser.substring(2);
					} else if(loginUser.startsWith("0")) {
						loginUser = loginUser.substring(1);
					}
					// With areaStr 44, typed 00123 and 0123 both become 123 and then 44123, while
					// 123 is used as is, also giving 44123.
					final String usr = areaStr + loginUser;
					final String pss = password.getText().toString();
					
					client = new AsyncHttpClient();
					client.get("https://sws.provider.example/v1/mobile/"+usr, new AsyncHttpResponseHandler() {
						@Override
						public void onStart() {
							// Locks both buttons and shows the progress dialog until onFailure or
							// onSuccess runs.
							super.onStart();
							nextVerified.setEnabled(false);
							btnForgot.setEnabled(false);
							alertDialog.show();
						}
						@Override
						public void onFailure(Throwable error, String message) {
							// A network or HTTP error only unlocks the screen; no message is
							// shown.
							super.onFailure(error, message);
							nextVerified.setEnabled(true);
							btnForgot.setEnabled(true);
							alertDialog.dismiss();
						}
						@Override
						public void onSuccess(String message) {
							nextVerified.setEnabled(true);
							btnForgot.setEnabled(true);
							alertDialog.dismiss();
							// getString and getSharedPreferences below need an attached activity.
							if(getActivity() == null){
								return; // the user left the login screen
							}
							if(message.equals("")){
								showAlertDialog(getString(R.string.invalid_number), getString(R.string.invalid_vectone_number), "", getString(R.string.ok), false);
							}else {
						        // PayType 2 stores monthly true. Any other value stores false, and
						        // so does a missing key or unparsable JSON, since payType then
						        // stays empty. In every case the second lookup still runs.
						        String payType = "";
						            try {
						                JSONObject jsonObject = new JSONObject(message);
						                payType = jsonObject.getString("PayType");
						            } catch (JSONException e) {
						                e.printStackTrace();
						            }
						        if(payType.equals("2")){
						        	SharedPreferences prefnew = getActivity().getSharedPreferences(PREFS_KU, 0);  
							        SharedPreferences.Editor editornew = prefnew.edit();  
							        editornew.putBoolean("monthly", true);  
							        editornew.commit();
						        } else {
						        	SharedPreferences prefnew = getActivity().getSharedPreferences(PREFS_KU, 0);  
							        SharedPreferences.Editor editornew = prefnew.edit();  
							        editornew.putBoolean("monthly", false);  
							        editornew.commit();
						        }
								checkSipReg(usr, pss);
							}
						}
					});
				}
			}
		}
		
		// Second lookup: fetches the account record for usr. An empty body opens signup with the
		// number and the typed password preset. Otherwise the returned UserId and UserPassword
		// must both equal usr and pss; on a match genericLogIn runs and the keep and remember
		// flags are saved, and on a mismatch a bad-login dialog appears.
		public void checkSipReg(final String usr, final String pss){
			client = new AsyncHttpClient();
			client.get("https://sws.provider.example/v1/user/"+usr+"/vogo", new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					nextVerified.setEnabled(false);
					btnForgot.setEnabled(false);
					// LinphoneService is started as soon as this request begins, before the
					// credentials are known to match.
					getActivity().startService(new Intent(Intent.ACTION_MAIN).setClass(getActivity(),LinphoneService.class));
					alertDialog.show();
				}
				@Override
				public void onFailure(Throwable error, String message) {
					super.onFailure(error, message);
					nextVerified.setEnabled(true);
					btnForgot.setEnabled(true);
					alertDialog.dismiss();
				}
				@Override
				public void onSuccess(String message) {
					nextVerified.setEnabled(true);
					btnForgot.setEnabled(true);
					alertDialog.dismiss();
					if(getActivity() == null){
						return; // the user left the login screen
					}
					if(message.equals("")){
						SetupActivity.instance().passwordMyAccount = password.getText().toString();
						SetupActivity.instance().displaySignup(usr);
					} else {
						try {
			                JSONObject jsonObject = new JSONObject(message);
			                String userName = jsonObject.getString("UserId");
			                String userPass = jsonObject.getString("UserPassword");
			                if(userName.equals(usr) && userPass.equals(pss)){
			        			SetupActivity.instance().genericLogIn(usr, password.getText().toString(), getActivity().getString(R.string.VectoneDomain));
			        			SetupActivity.instance().saveKeep(keep);  
			        			SetupActivity.instance().saveRemember(rememberMe);
			                } else {
			                	showAlertDialog(getString(R.string.alert_invalid_login), getActivity().getString(R.string.first_launch_bad_login_password), "", getString(R.string.ok), false);
			                }
			            } catch (JSONException e) {
			                e.printStackTrace();
			            }
					}
				}
			});
		}
	});
	
	btnForgot.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SetupActivity.instance().displayForgotPassword();
		}
	});
	return view;
	}
	
	/**
	 * Writes the current rememberMe state. When it is set, the typed username is stored; when it
	 * is clear, the stored username and password are blanked, as the rdRemember handler does.
	 */
	protected void checkRemember() {
		if(rememberMe){
			SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_KU, 0);  
	        SharedPreferences.Editor editor = prefs.edit();  
	        editor.putBoolean("rememberMe", rememberMe);  
	        editor.putString(getString(R.string.pref_username_key), login.getText().toString());
	        editor.commit(); 
		} else {
			SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_KU, 0);  
	        SharedPreferences.Editor editor = prefs.edit();  
	        editor.putBoolean("rememberMe", rememberMe);  
	        editor.putString(getString(R.string.pref_username_key), "");
			editor.putString(getString(R.string.pref_passwd_key), "");
	        editor.commit();
		}
	}

	/**
	 * Builds a non-cancelable dialog; an empty msg omits the message and an empty negativeBtn
	 * omits the button. isProgress inflates the progress layout through the inflater saved in
	 * onCreateView, so this must run after that method.
	 */
	public void showAlertDialog(String title, String msg, String positiveBtn, String negativeBtn, boolean isProgress) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(title);
		b.setCancelable(false);

		if(!msg.equals("")){
			b.setMessage(msg);
		}

		if(isProgress){
			View view = layoutInflater.inflate(R.layout.progressbar_custom, null, false);
			b.setView(view);
		}

		if(!negativeBtn.equals("")){
			b.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		// b.show creates and displays the dialog; the message view can be looked up only after
		// that, so the gravity change follows it.
		alert = b.show();

		if (!msg.equals("")) {
			//Center the message text
			TextView msgTxt = (TextView) this.alert.findViewById(android.R.id.message);
			msgTxt.setGravity(Gravity.CENTER);
		}

		this.alert.show();     
	}
}

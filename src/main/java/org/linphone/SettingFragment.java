/*
 * Builds the account settings screen and wires its controls to stored preferences and to the host
 * LinphoneActivity. onCreateView reads the app version, connectivity and saved flags to decide
 * which rows show. It then attaches handlers for the 3G switch, the help page, password change,
 * top-up, language choice and sign-out. Picking a language stores its code, switches the
 * activity's resource locale, has the activity redisplay settings and relabels texts through
 * setLanguage. The balance is fetched over HTTP by a background AsyncTask and written into its
 * view on the UI thread. Sign-out sets presence offline, clears preferences, stops the service and
 * reopens the launcher.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.OnlineStatus;
import org.linphone.setup.InternetUtil;

/**
 * onCreateView needs LinphoneActivity.instance() to be non-null, because country, username and
 * language are all read from it.
 */
public class SettingFragment extends Fragment{
	/**
	 * Set on each onCreateView, so it refers to the fragment whose view was created last; it is
	 * null before the first one.
	 */
	private static SettingFragment instance;
	public boolean mVisible;
	private SharedPreferences mPref;
	private TextView balance;
	private TextView titleSetting1, titleSetting2, titleSetting3, titleSetting4;
	private TextView titleSetting5, titleSetting6, titleSetting7, titleSetting8;
	private TextView textVersion, titleSetting9, textNoConn;
	/**
	 * vectone_number holds the username from LinphoneActivity; it is shown in two views and used
	 * as the login in refreshStatus.
	 */
	private String bStr = "", vectone_number;
	private int first_spinner = 0, first_spinner_counter = 0;
	/**
	 * Kept as "1.0" when the package lookup fails.
	 */
	private String version = "1.0";
	/**
	 * Name of the private preferences file holding the "monthly" flag, the country and the chosen
	 * language code.
	 */
	private static final String PREFS_KU = "PREFSKU";	
	/**
	 * When true, the account balance row is hidden.
	 */
	private boolean monthly = false;

	private ImageView switch3G;
	SharedPreferences prefs;
	private RelativeLayout layoutTopUp, btnHelp, layout3G, layoutAccountBalance;	

	/**
	 * In-memory copy of the stored 3G flag; the switch handler flips both together so the image,
	 * field and stored value stay in step.
	 */
	boolean stat;
	/**
	 * Used both as the preferences file name and as the key inside it.
	 */
	private String enable3G = "ENABLE_3G";
	/**
	 * Result of InternetUtil.checkNow; only the value "notconnect" changes the layout.
	 */
	String statusConn = "";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.setting, container, false);

		try {
			// Flag 0 asks for no extra package details, since only versionName is needed.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		statusConn = InternetUtil.checkNow(getActivity());


		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFS_KU, Context.MODE_PRIVATE);		
		monthly = sharedPreferences.getBoolean("monthly", false);

		prefs = getActivity().getSharedPreferences(enable3G, 0);

		btnHelp = (RelativeLayout) view.findViewById(R.id.btnHelp);
		
		textNoConn = (TextView) view.findViewById(R.id.textNoConn);

		titleSetting1 = (TextView) view.findViewById(R.id.titleSetting1);
		titleSetting2 = (TextView) view.findViewById(R.id.titleSetting2);
		titleSetting3 = (TextView) view.findViewById(R.id.titleSetting3);
		titleSetting4 = (TextView) view.findViewById(R.id.titleSetting4);
		titleSetting5 = (TextView) view.findViewById(R.id.titleSetting5);
		titleSetting6 = (TextView) view.findViewById(R.id.titleSetting6);
		titleSetting7 = (TextView) view.findViewById(R.id.titleSetting7);
		titleSetting8 = (TextView) view.findViewById(R.id.titleSetting8);
		layoutTopUp = (RelativeLayout) view.findViewById(R.id.layoutTopup);
		layoutAccountBalance = (RelativeLayout) view.findViewById(R.id.layoutAccountBalance);

		titleSetting9 = (TextView) view.findViewById(R.id.title3g);
		textVersion = (TextView) view.findViewById(R.id.versionApp);
		balance = (TextView) view.findViewById(R.id.textview_setting_balance);

		switch3G = (ImageView) view.findViewById(R.id.switch1);

		layout3G = (RelativeLayout) view.findViewById(R.id.layout3G);


		String myCountry = LinphoneActivity.instance().getCountry();
		// Only an exact "United Kingdom" match hides the 3G row; any other country shows it.
		if (myCountry.equals("United Kingdom")) {
			layout3G.setVisibility(RelativeLayout.GONE);
		} else {
			layout3G.setVisibility(RelativeLayout.VISIBLE);
		}

		// There is no else branch, so when monthly is false the row keeps its visibility from the
		// layout.
		if (monthly) {
			layoutAccountBalance.setVisibility(RelativeLayout.GONE);
		}

		

		// Offline hides top-up and balance with INVISIBLE rather than GONE, so they keep their
		// space and the layout does not shift.
		if (statusConn.equals("notconnect")) {
			textNoConn.setVisibility(TextView.VISIBLE);
			layoutTopUp.setVisibility(RelativeLayout.INVISIBLE);
			balance.setVisibility(TextView.INVISIBLE);
		} else {
			textNoConn.setVisibility(TextView.INVISIBLE);
			layoutTopUp.setVisibility(RelativeLayout.VISIBLE);
			balance.setVisibility(TextView.VISIBLE);
		}



		// Defaults to false when nothing is stored, so the switch starts off.
		stat = prefs.getBoolean(enable3G, false);
		if (stat == true)
			switch3G.setImageResource(R.drawable.btn_on);
		else 
			switch3G.setImageResource(R.drawable.btn_off);

		switch3G.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {

				if (stat == true) {
					switch3G.setImageResource(R.drawable.btn_off);
					// commit writes synchronously, so the stored flag is updated before stat
					// flips.
					prefs.edit().putBoolean(enable3G,false).commit();
					stat = false;
				} else {
					switch3G.setImageResource(R.drawable.btn_on);
					prefs.edit().putBoolean(enable3G,true).commit();
					stat = true;
				}
			}
		});



		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFS_KU, Context.MODE_PRIVATE);		
				// The help URL is chosen from the country stored in PREFS_KU, not from the
				// LinphoneActivity country used for the 3G row.
				String country = sharedPreferences.getString(getString(R.string.pref_country_key), "");
				String urlHelp = "";
				if (country.equals("United Kingdom")) {
					urlHelp = "http://www.carrier-uk.example/support/services.aspx";
				} else if (country.equals("France")) {
					urlHelp = "http://www.carrier-fr.example/view/Info/app.aspx";	
				} else if (country.equals("Portugal")) {
					urlHelp = "http://www.carrier-pt.example/View/Info/app.aspx";
				} else if (country.equals("Austria")) {
					urlHelp = "http://carrier-at.example/info/app.aspx";
				} else if (country.equals("Denmark")) {
					urlHelp = "http://carrier-dk.example/view/Info/App.aspx";
				} else if (country.equals("Finland")) {
					urlHelp = "http://carrier-fi.example/View/Info/app.aspx";
				} else if (country.equals("Netherlands")) {
					// Netherlands reuses the United Kingdom help URL.
					urlHelp = "http://www.carrier-uk.example/support/services.aspx";
				} else if (country.equals("Sweden")) {
					urlHelp = "http://carrier-se.example/view/info/AppFAQ.aspx";
				}
				// A country not listed, or the empty default, leaves urlHelp empty, so nothing
				// opens.
				if (urlHelp.length() > 0) {
					showHelp(urlHelp);
				}
			}
		});

		textVersion.setText(version);

		// Default preferences are separate from PREFS_KU; they hold the password read in
		// refreshStatus and are cleared whole on sign-out.
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		vectone_number = LinphoneActivity.instance().getUsername();


		// The name and number views both show the same username.
		TextView settingName = (TextView)view.findViewById(R.id.setting_name);
		settingName.setText(vectone_number);

		TextView settingNumber = (TextView)view.findViewById(R.id.setting_number);
		settingNumber.setText(vectone_number);

		RelativeLayout btnChangepassword = (RelativeLayout)view.findViewById(R.id.button_setting_changepassword);
		btnChangepassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinphoneActivity.instance().displayChangePassword();
			}
		});

		String language = LinphoneActivity.instance().getLanguage();		

		// The country spinner is only filled here; no selection or listener is set for it.
		Spinner spinnerCountry = (Spinner)view.findViewById(R.id.setting_country);
		ArrayAdapter<CharSequence> aC = ArrayAdapter.createFromResource(getActivity(), R.array.country, R.layout.spinner_style);
		aC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(aC);


		Spinner spinnerLanguage = (Spinner)view.findViewById(R.id.setting_language);

		// Indices must follow the order of R.array.languagea: en 0, fr 1, pt 2, de 3, sv 4, fi 5,
		// pl 6, da 7. An unknown code falls back to 0 (English).
		int pos = 0;

		if (language.equals("en")) pos = 0;
		else if (language.equals("fr")) pos = 1;
		else if (language.equals("pt")) pos = 2;
		else if (language.equals("de")) pos= 3;
		else if (language.equals("sv")) pos= 4;
		else if (language.equals("fi")) pos= 5;
		else if (language.equals("pl")) pos= 6;
		else if (language.equals("da")) pos= 7;

		ArrayAdapter<CharSequence> aL = ArrayAdapter.createFromResource(getActivity(), R.array.languagea, R.layout.spinner_style);
		aL.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerLanguage.setAdapter(aL);
		
		// The selection is set before the listener is attached.
		spinnerLanguage.setSelection(pos);

		spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> aL, View view, int pos,
					long id) {
				Locale locale;
				Configuration config;

				SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFS_KU, Context.MODE_PRIVATE);		
				// Matching uses the item's displayed text, so array entries must read exactly
				// "English", "French" and so on; any other text does nothing.
				String language = aL.getSelectedItem().toString();

				if (language.length() > 0) {

					if (language.equals("English")) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Every branch below does the same steps with its own code. For example,
						// "Swedish" stores "sv", sets the JVM default locale to sv, and pushes a
						// configuration carrying that locale into the activity's resources. It
						// then redisplays settings and relabels.
						editor.putString(getString(R.string.pref_language_key), "en");
						editor.commit();						

						locale = new Locale("en");
						Locale.setDefault(locale);
						// A fresh Configuration carries only the new locale into
						// updateConfiguration; its other fields keep their defaults.
						config = new Configuration();
						config.locale = locale;
						LinphoneActivity.instance().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						LinphoneActivity.instance().displaySettings();
						// Runs after updateConfiguration, so setLanguage resolves the string ids
						// in the new locale.
						setLanguage();
					} else if (language.equals("French")) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key), "fr");
						editor.commit();						

						locale = new Locale("fr");
						Locale.setDefault(locale);
						config = new Configuration();
						config.locale = locale;
						LinphoneActivity.instance().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						LinphoneActivity.instance().displaySettings();
						setLanguage();
					} else if (language.equals("Portuguese")) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key), "pt");
						editor.commit();						

						locale = new Locale("pt");
						Locale.setDefault(locale);
						config = new Configuration();
						config.locale = locale;
						LinphoneActivity.instance().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						LinphoneActivity.instance().displaySettings();
						setLanguage();
					} else if (language.equals("German")) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key), "de");
						editor.commit();						

						locale = new Locale("de");
						Locale.setDefault(locale);
						config = new Configuration();
						config.locale = locale;
						LinphoneActivity.instance().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						LinphoneActivity.instance().displaySettings();
						setLanguage();
					}   else if (language.equals("Swedish")) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key), "sv");
						editor.commit();						

						locale = new Locale("sv");
						Locale.setDefault(locale);
						config = new Configuration();
						config.locale = locale;
						LinphoneActivity.instance().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						LinphoneActivity.instance().displaySettings();
						setLanguage();
					} else if (language.equals("Finnish")) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key), "fi");
						editor.commit();						

						locale = new Locale("fi");
						Locale.setDefault(locale);
						config = new Configuration();
						config.locale = locale;
						LinphoneActivity.instance().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						LinphoneActivity.instance().displaySettings();
						setLanguage();
					} else if (language.equals("Polish")) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key), "pl");
						editor.commit();						

						locale = new Locale("pl");
						Locale.setDefault(locale);
						config = new Configuration();
						config.locale = locale;
						LinphoneActivity.instance().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						LinphoneActivity.instance().displaySettings();
						setLanguage();
					} else if (language.equals("Danish")) {
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key), "da");
						editor.commit();						

						locale = new Locale("da");
						Locale.setDefault(locale);
						config = new Configuration();
						config.locale = locale;
						LinphoneActivity.instance().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
						LinphoneActivity.instance().displaySettings();
						setLanguage();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> aL) {

			}
		});

		// Reload the activity when one of the spinner's visible item views is clicked
		int childCount = spinnerLanguage.getChildCount();

		// Only child views present at this moment get the reload listener; a spinner not yet laid
		// out may have none.
		for(int i=0; i<childCount; i++){
			View v = spinnerLanguage.getChildAt(i);           
			if(v!=null){ //Just to avoid Null Pointer Exception
				v.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						LinphoneActivity.instance().reload();
					}		
				});

			}
		}    

		// The balance view is passed as the task parameter; the task keeps it and fills it when
		// the fetch finishes.
		new ReadSettingBalance().execute(balance);

		RelativeLayout btnBalance = (RelativeLayout)view.findViewById(R.id.button_setting_topup);
		btnBalance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinphoneActivity.instance().displayBalance();
			}
		});

		RelativeLayout btnSignout = (RelativeLayout)view.findViewById(R.id.button_sign_out);
		btnSignout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sign-out asks for confirmation first; Cancel only dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getString(R.string.log_out));
				builder.setMessage(getActivity().getString(R.string.log_out_message));
				builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(getActivity().getString(R.string.log_out), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						logOutAll();
					}

					// Order matters here. refreshStatus reads the password from mPref, so it must
					// run before the clear. The service is stopped before this activity finishes
					// and the launcher starts.
					private void logOutAll() {	
						refreshStatus(OnlineStatus.Offline);
						mPref.edit().clear().commit();	
						getActivity().stopService(new Intent(Intent.ACTION_MAIN).setClass(getActivity(), LinphoneService.class));
						getActivity().finish();
						getActivity().startActivity(new Intent(getActivity(), LinphoneLauncherActivity.class));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});


		return view;
	}

	/**
	 * Re-reads every static label, including the bottom-bar texts held as fields on
	 * LinphoneActivity. It must run after the locale change to show the new language.
	 */
	protected void setLanguage() {
		titleSetting1.setText(R.string.title_setting);
		titleSetting2.setText(R.string.button_setting_signout);
		titleSetting3.setText(R.string.label_setting_number);
		titleSetting4.setText(R.string.label_setting_password);
		titleSetting5.setText(R.string.button_setting_password);
		titleSetting6.setText(R.string.label_setting_balance);
		titleSetting7.setText(R.string.button_setting_balance);
		titleSetting8.setText(R.string.label_setting_language);
		titleSetting9.setText(R.string.enable_3g);

		LinphoneActivity.instance().textOverview.setText(R.string.button_overview);
		LinphoneActivity.instance().textTimeline.setText(R.string.button_history);
		LinphoneActivity.instance().textKeypad.setText(R.string.button_keypad);
		LinphoneActivity.instance().textMessage.setText(R.string.button_chat);
		LinphoneActivity.instance().textSetting.setText(R.string.button_settings);		
	}


	/**
	 * Async Task that fetches the account balance and shows it in the given view.
	 **/

	private class ReadSettingBalance extends AsyncTask<TextView, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute, which runs on the UI thread after the
		 * background step finishes.
		 */
		TextView t;
		String result = "";
		String URL_BALANCE = "http://api.carrier.example/v1/mobile/";
		/**
		 * Evaluated when the task is constructed, on the thread that creates it, before execute is
		 * called.
		 */
		String mobile = LinphoneActivity.instance().getUsername();

		/**
		 * Sends a GET to URL_BALANCE plus the username, so "12345" gives the base URL ending in
		 * "12345". It joins the body lines with the platform line separator and hands the text to
		 * parseBalance. On any exception the result keeps its previous value, "" if never set.
		 */
		final String fetchBalance() { 
			String url = URL_BALANCE + mobile;
			BufferedReader r = null;

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpRequest = new HttpGet(url);

				HttpResponse response = httpClient.execute(httpRequest);
				r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String l = "";
				String nl = System.getProperty("line.separator");

				// readLine strips line endings, so the separator is appended back after each line.
				while ((l = r.readLine()) != null) {
					sb.append(l + nl);
				}

				r.close();

				result = sb.toString();

				// The raw response is replaced by whatever parseBalance extracts; that is the text
				// later shown.
				result = LinphoneActivity.instance().parseBalance(result);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The reader is closed again here so it is released even when an exception skipped
				// the close above.
				if (r != null) {
					try {
						r.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return result;
		}


		/**
		 * Writes the fetched text, which may be empty, into the view captured in doInBackground.
		 */
		protected void onPostExecute(String result) {

			t.setText(result);

		}

		protected String doInBackground(TextView... params) {
			// Only the first view passed to execute is used.
			t = params[0];
			return fetchBalance();
		}



	}

	// Logout for Linphone
	private void refreshStatus(OnlineStatus status) {
		// Does nothing unless LinphoneManager is instantiated. Otherwise it registers credentials
		// built from the username and the stored password (empty when absent). It then sets
		// presence to the given status and clears every proxy configuration.
		if (LinphoneManager.isInstanciated() ) {
			String login = vectone_number;
			String pass = mPref.getString(getActivity().getString(R.string.pref_passwd_key), "");
			LinphoneAuthInfo lAuthInfo = LinphoneCoreFactory.instance().createAuthInfo(login, pass, null);
			LinphoneManager.getLc().addAuthInfo(lAuthInfo);
			LinphoneManager.getLcIfManagerNotDestroyedOrNull().setPresenceInfo(0, "", status);
			LinphoneManager.getLc().clearProxyConfigs();
		}
	}

	/**
	 * Returns the fragment from the latest onCreateView, or null if none has been created.
	 */
	public static SettingFragment instance() {
		return instance;
	}

	private void showHelp(String urlHelp) {
		// ACTION_VIEW with the parsed URL lets whichever installed app handles it open the page;
		// startActivity needs the fragment to be attached.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlHelp));
		startActivity(browserIntent);
	}


}

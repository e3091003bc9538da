/*
 * Builds a setup screen with a country spinner and a language spinner whose choices live in the
 * PREFSKU preferences file. onCreateView reads the stored country name and language code, converts
 * each to a spinner position, and installs listeners that save each new selection back to that
 * file. A language choice also sets the JVM default Locale, applies it to the application
 * resources of SetupActivity and calls refreshText to redraw the four title views. The screen is
 * shown even when a country is already stored; only the continue button moves on to
 * SetupActivity.displayLoginGeneric.
 */
package org.linphone.setup;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.linphone.LinphoneActivity;
import org.linphone.R;

/**
 * Suppresses the lint check on SharedPreferences editors for the whole class; each editor in the
 * listeners ends with commit(), which writes synchronously on the calling thread.
 */
@SuppressLint("CommitPrefEdits")
public class SelectCountryFragment2 extends Fragment {
	/**
	 * Name of the preferences file used by the initial reads and by both listeners; it is always
	 * opened with mode 0, the private mode.
	 */
	private static final String PREFS_KU = "PREFSKU";
	/**
	 * Title views captured in onCreateView and rewritten by refreshText, so refreshText only works
	 * after onCreateView has run.
	 */
	private TextView titleSelect, titleSelect2, titleSelect3, titleSelect4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setup_select_country, container, false);

		titleSelect = (TextView) view.findViewById(R.id.titleSelect);
		titleSelect2 = (TextView) view.findViewById(R.id.titleSelect2);
		titleSelect3 = (TextView) view.findViewById(R.id.titleSelect3);
		titleSelect4 = (TextView) view.findViewById(R.id.titleSelect4);
	
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFS_KU, 0);
		// A missing country key yields the empty string, which selects index 0 below; no branch
		// here skips the screen when a country is already saved.
		String country = sharedPreferences.getString(getString(R.string.pref_country_key), "");
		
		// Maps the stored country name to a spinner index. The spinner opens on the stored entry
		// only if R.array.country lists these eight names in this order. Any other name falls back
		// to 0, so "Spain" would open on the first entry.
		int posC=0;
		if (country.equals("United Kingdom")) {
			posC = 0;
		}else if(country.equals("France"))
		{
			posC = 1;
		} else if (country.equals("Portugal")) {
			posC = 2;
		} else if (country.equals("Austria")) {
			posC = 3;
		} else if (country.equals("Denmark")) {
			posC = 4;
		} else if (country.equals("Finland")) {
			posC = 5;
		} else if (country.equals("Netherlands")) {
			posC = 6;
		} else if (country.equals("Sweden")) {
			posC = 7;
		}
		
		Spinner spinnerCountry = (Spinner) view.findViewById(R.id.select_country);
		ArrayAdapter<CharSequence> aC = ArrayAdapter.createFromResource(getActivity(),
				R.array.country, R.layout.spinner_style);
		aC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(aC);
		// The position is set before any listener is attached, so this call does not reach the
		// listener below and writes nothing.
		spinnerCountry.setSelection(posC);

		spinnerCountry.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> aC, View view, int pos, long id) {

				// Reads the item at the spinner's current position, which equals pos here, and
				// stores its display text unchanged, so the saved value is the same name the index
				// mapping above compares against.
				String selected = aC.getItemAtPosition(aC.getSelectedItemPosition()).toString();

				// An empty item text leaves the previously stored country in place.
				if (selected.length() > 0) {
					SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFS_KU, 0);
					Editor editor = sharedPreferences.edit();
					editor.putString(getString(R.string.pref_country_key), selected);
					editor.commit();
				}
			}

			// Clearing the selection leaves the stored country untouched.
			public void onNothingSelected(AdapterView<?> aL) {
			}
		});
			
		// The language is stored as a two-letter code rather than a display name; a missing key
		// gives the empty string and index 0.
		String language = sharedPreferences.getString(getString(R.string.pref_language_key), "");
		// Maps the codes en, fr, pt, de, sv, fi, pl and da to positions 0 through 7; for example
		// "sv" opens at 4 and any other code opens at 0. The spinner shows the stored language
		// only if R.array.languagea uses this order.
		int pos=0;
		if (language.equals("en")) {
			pos = 0;
		}else if(language.equals("fr"))
		{
			pos = 1;
		} else if (language.equals("pt")) {
			pos = 2;
		} else if (language.equals("de")) {
			pos = 3;
		} else if (language.equals("sv")) {
			pos = 4;
		} else if (language.equals("fi")) {
			pos = 5;
		} else if (language.equals("pl")) {
			pos = 6;
		} else if (language.equals("da")) {
			pos = 7;
		}
		
		Spinner spinnerLanguage = (Spinner) view.findViewById(R.id.select_language);
		ArrayAdapter<CharSequence> aL = ArrayAdapter.createFromResource(getActivity(),
				R.array.languagea, R.layout.spinner_style);
		aL.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguage.setAdapter(aL);
		// As with the country spinner, the selection is set before the listener exists, so
		// restoring it triggers no write.
		spinnerLanguage.setSelection(pos);
		spinnerLanguage.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> aL, View view, int pos, long id) {
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences(PREFS_KU, 0);
				// The listener matches the item's display text, not its position, against eight
				// English language names; text matching no branch saves nothing and changes no
				// locale.
				String selected = aL.getSelectedItem().toString();

				if (selected.length() > 0) 
				{
					// Each branch does the same steps with its own code: save the code, make it
					// the JVM default Locale, apply it to the application resources, then redraw
					// the titles. For example "Finnish" stores "fi" and sets the resources to
					// locale fi.
					if(selected.equals("English"))
					{
						Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key), "en");
						editor.commit();
						Locale locale = new Locale("en");
						Locale.setDefault(locale);
						// A fresh Configuration is built with only its locale field set before
						// being passed to updateConfiguration with null display metrics.
						Configuration config = new Configuration();
						config.locale = locale;
						SetupActivity.instance().getApplicationContext().getResources()
					        .updateConfiguration(config, null);
						// Runs after updateConfiguration so the title strings are looked up once
						// the new locale has been applied.
						refreshText();
					} else if (selected.equals("French")) {
						Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key),"fr");
						editor.commit();
						
						Locale locale = new Locale("fr");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						SetupActivity.instance().getApplicationContext().getResources()
				        .updateConfiguration(config, null);
						refreshText();
					}else if (selected.equals("Portuguese")) {
						Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key),"pt");
						editor.commit();
						
						Locale locale = new Locale("pt");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						SetupActivity.instance().getApplicationContext().getResources()
				        .updateConfiguration(config, null);
						refreshText();
					}else if (selected.equals("German")) {
						Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key),"de");
						editor.commit();
						
						Locale locale = new Locale("de");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						SetupActivity.instance().getApplicationContext().getResources()
				        .updateConfiguration(config, null);
						refreshText();
					}else if (selected.equals("Swedish")) {
						Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key),"sv");
						editor.commit();
						
						Locale locale = new Locale("sv");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						SetupActivity.instance().getApplicationContext().getResources()
				        .updateConfiguration(config, null);
						refreshText();
					}else if (selected.equals("Finnish")) {
						Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key),"fi");
						editor.commit();
						
						Locale locale = new Locale("fi");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						SetupActivity.instance().getApplicationContext().getResources()
				        .updateConfiguration(config, null);
						refreshText();
					}else if (selected.equals("Polish")) {
						Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key),"pl");
						editor.commit();
						
						Locale locale = new Locale("pl");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						SetupActivity.instance().getApplicationContext().getResources()
				        .updateConfiguration(config, null);
						refreshText();
					}else if (selected.equals("Danish")) {
						Editor editor = sharedPreferences.edit();
						editor.putString(getString(R.string.pref_language_key),"da");
						editor.commit();
						
						Locale locale = new Locale("da");
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						SetupActivity.instance().getApplicationContext().getResources()
				        .updateConfiguration(config, null);
					refreshText();
					}
				}
			}

			// Clearing the selection leaves the stored language and the current locale untouched.
			public void onNothingSelected(AdapterView<?> aL) {}
		});
		
		// Attaches a click listener calling LinphoneActivity.reload() to each child view the
		// language spinner holds at the moment this loop runs; children added later get no such
		// listener, and null children are skipped.
		int childCount = spinnerLanguage.getChildCount();
		for(int i=0; i<childCount; i++){
		    View v = spinnerLanguage.getChildAt(i);
		    if(v != null){
		        v.setOnClickListener(new OnClickListener(){
		            public void onClick(View v) {
		            	LinphoneActivity.instance().reload();
		            }
		        });
		    }
		}
		
		// The continue button is the only path from this screen to the login screen; it saves
		// nothing itself, since both spinners already save on every selection.
		RelativeLayout btnContinue = (RelativeLayout) view.findViewById(R.id.button_continue);
		btnContinue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetupActivity.instance().displayLoginGeneric();
			}
		});
		return view;
	}	
	
	/**
	 * Re-reads the four title strings by resource id so they follow the locale last applied; only
	 * these four views change, not the spinner entries.
	 */
	protected void refreshText() {
		
		titleSelect.setText(R.string.title_select_country);
		titleSelect2.setText(R.string.setup_select_country);
		titleSelect3.setText(R.string.setup_select_language);
		titleSelect4.setText(R.string.button_select_continue);
	}
}

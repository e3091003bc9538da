/*
 * Shows the signed-in user's balance and subscription id, and opens the top-up screen when the
 * top-up button is tapped. Two background tasks are started from onCreateView, and each reads the
 * username from LinphoneActivity when it is constructed. Each task sends an HTTP GET to the
 * provider API on a worker thread and writes the resulting text into the TextView passed to
 * execute, back on the UI thread. LinphoneActivity parses the balance reply, while the
 * subscription reply is parsed here as JSON and its id is saved through LinphoneActivity.
 */
package org.linphone;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.linphone.setup.InternetUtil;

public class BalanceFragment extends Fragment {
	private static BalanceFragment instance;
	private TextView balance;
	private SharedPreferences mPref = null;
	private TextView topupStatus;
	public boolean mVisible;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The static instance is overwritten each time a view is created, so instance() returns
		// null until the first onCreateView.
		instance = this;
		View view = inflater.inflate(R.layout.balance, container, false);
		
		balance = (TextView)view.findViewById(R.id.balance_value);
		// When offline the no_connection text is shown at once, but the balance task still runs
		// and may replace it.
		if (InternetUtil.checkNow(getActivity()).equals("notconnect")){
			balance.setText(getString(R.string.no_connection));
		}
		
		// The TextView is passed as the execute argument and captured in doInBackground so
		// onPostExecute knows which view to fill.
		new ReadBalance().execute(balance);
		
		topupStatus = (TextView)view.findViewById(R.id.topup_status);
		new ReadGetSubsId().execute(topupStatus);
		
		RelativeLayout btnBalance = (RelativeLayout) view.findViewById(R.id.button_topup);
		
		btnBalance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.instance().displayTopup();
			}
		});
			
		return view;
	}

	public static BalanceFragment instance() {
		return instance;
	}
	
	
	private class ReadBalance extends AsyncTask<TextView, Void, String> {
		
		/**
		 * This is the fallback text: if the request fails before the body is read, fetchBalance
		 * returns no_connection unchanged.
		 */
		String result = getString(R.string.no_connection);
		TextView t;
		String URL_BALANCE = "http://api.provider.example/v1/mobile/";
		/**
		 * Field initializers run when the task is constructed on the UI thread in onCreateView, so
		 * the username is read there, not on the worker thread.
		 */
		String mobile =  LinphoneActivity.instance().getUsername();
		
		final String fetchBalance() { 
			String url =URL_BALANCE+mobile;

			BufferedReader inStream = null;
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpRequest = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpRequest);
				inStream = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer buffer = new StringBuffer("");

				String line = "";
				// Each line is re-appended with the platform separator, so the body always ends
				// with a trailing separator before parseBalance sees it.
				String NL = System.getProperty("line.separator");

				while ((line = inStream.readLine()) != null) {
					buffer.append(line + NL);
				}

				inStream.close();
				result = buffer.toString();
				// If parseBalance throws, result already holds the raw body, and that raw text is
				// what gets shown.
				result = LinphoneActivity.instance().parseBalance(result);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) { 
			// onPostExecute runs on the UI thread, so setting the text here is allowed.
			t.setText(result);
			
		}
		
		@Override
		protected String doInBackground(TextView... params) {
			// t is assigned on the worker thread before the fetch and read later in onPostExecute.
			t = params[0]; 
		    return fetchBalance(); 
		} 
	} 
	
	private class ReadGetSubsId extends AsyncTask<TextView, Void, String> {
		
		/**
		 * The empty default makes parseSubsId report "Failed transaction" when the request fails
		 * before any body is read.
		 */
		String result = "";
		TextView t;
		
		String mobile = LinphoneActivity.instance().getUsername();
		/**
		 * mobile is declared above this field, so it is initialized first; if the order were
		 * swapped the URL would end in "null".
		 */
		String URL_GET_SUBSID = "https://api.provider.example/v1/mobile/"+mobile;
		
		final String fetchSubsId() { 
			String url =URL_GET_SUBSID;

			BufferedReader inStream = null;
			
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpRequest = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpRequest);
				inStream = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer buffer = new StringBuffer("");

				String line = "";
				String NL = System.getProperty("line.separator");

				while ((line = inStream.readLine()) != null) {
					buffer.append(line + NL);
				}

				inStream.close();
				result = buffer.toString();
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) { 
			// Parsing runs here on the UI thread, which is where the Toast in parseSubsId can be
			// shown.
			t.setText(parseSubsId(result));
			
		}
		
		@Override
		protected String doInBackground(TextView... params) {
			t = params[0]; 
		    return fetchSubsId(); 
		} 
	} 
	
	/**
	 * Returns the SubscriptionId and saves it when it is non-empty, returns "Failed transaction"
	 * for an empty body, and returns "" when the id is empty or parsing fails.
	 */
	public String parseSubsId(String json){
		String result = "";
		try {
			if (json.length()>0){
				JSONObject jObject = new JSONObject(json);
				// The value is discarded, but getString throws if MobileNo is missing, so such a
				// reply goes to the catch even when SubscriptionId exists.
				jObject.getString("MobileNo");
				String subsId = jObject.getString("SubscriptionId");
				
				if (subsId.length()>0){
					result = subsId;
					//your subsid for topUP
					LinphoneActivity.instance().saveSubsId(result);
				}
			}else{
				result = "Failed transaction";
			}
		} catch (Exception e) {
			// A null json also lands here, through the NullPointerException from length(), and the
			// method then returns "".
			Toast.makeText(LinphoneActivity.instance(), "Can not connect to server", Toast.LENGTH_LONG).show();
    	}

		return result;
	}
	
}

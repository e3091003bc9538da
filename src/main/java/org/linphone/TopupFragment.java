/*
 * Shows the user's balance and subscription id, and routes to the card or voucher top-up screens.
 * Building the view starts two background tasks that each send an HTTP GET for the current
 * username and write their result into a TextView. ReadBalance passes the response body through
 * the activity's balance parser. ReadGetSubsId extracts a subscription id, saves it on the
 * activity and displays it. The card and voucher buttons check connectivity first and show an
 * alert instead of navigating when there is none.
 */
package org.linphone;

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

public class TopupFragment extends Fragment {
	
	/**
	 * Set in onCreateView, so it is null until the first view is built and afterwards points to
	 * the most recently created fragment.
	 */
	private static TopupFragment instance;
	private TextView topupStatus;
	private TextView balance;
	public boolean mVisible;	
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		
        instance = this;

		View view = inflater.inflate(R.layout.topup_balance, container,false);
		
		balance = (TextView) view.findViewById(R.id.balance);
		// The two tasks start at once and run independently; each updates only its own TextView,
		// so no order between them is assumed.
		new ReadBalance().execute(balance);
		
		topupStatus = (TextView) view.findViewById(R.id.topup_status);
		new ReadGetSubsId().execute(topupStatus);
		
		RelativeLayout btnBack = (RelativeLayout) view.findViewById(R.id.button_topup_balance_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	LinphoneActivity.instance().displayOverview();           	
            }
        });
		
		RelativeLayout btnCard = (RelativeLayout) view.findViewById(R.id.button_topup_card);
		btnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// checkNow returns a status string; only the exact value notconnect blocks
            	// navigation, and any other value goes on to the card screen.
            	if(InternetUtil.checkNow(getActivity()).equals("notconnect")){
            		LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.no_network),getActivity().getString(R.string.no_network_topup),
        					"Ok",false,null);
            	}else{
            		LinphoneActivity.instance().displayTopupCard();
            	}            	           	
            }
        });

		RelativeLayout btnVoucher = (RelativeLayout) view.findViewById(R.id.button_topup_voucher);
		btnVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(InternetUtil.checkNow(getActivity()).equals("notconnect")){
            		LinphoneActivity.instance().showAlertDialog(getActivity().getString(R.string.no_network),getActivity().getString(R.string.no_network_topup),
        					"Ok",false,null);
            	}else{
            		LinphoneActivity.instance().displayTopupVoucher();
            	}           	
            }
        });

		return view;
	}
	
	/**
	 * Returns the current instance of this fragment.
	 */
	public static TopupFragment instance() {
		return instance;
	}	
	
	/**
	 * Fetches the subscription record on a worker thread and hands the raw body to parseSubsId on
	 * the UI thread.
	 */
	private class ReadGetSubsId extends AsyncTask<TextView, Void ,String>{
		TextView t;
		String result = "";
		
		/**
		 * Evaluated when the task object is constructed, which happens on the UI thread in
		 * onCreateView, not when the request runs.
		 */
		String mobile = LinphoneActivity.instance().getUsername();
		
		/**
		 * The address is the same one ReadBalance builds; the two tasks differ only in how they
		 * interpret the response.
		 */
		String URL_GET_SUBSID = "https://api.topup.example/v1/mobile/"+mobile;
		
		final String fetchSubsId(){
		    String url = URL_GET_SUBSID;
		    BufferedReader inputStream = null;            
		
		    try {
		
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpGet request = new HttpGet(url);
		
		        HttpResponse response = httpclient.execute(request);          
		        
		        inputStream = new BufferedReader(
				        new InputStreamReader(
				        		response.getEntity().getContent()));
		        
		        StringBuffer sb = new StringBuffer("");
		        String line = "";
		        String NL = System.getProperty("line.separator");
		        // Each line is re-terminated with the platform separator, so a non-empty body ends
		        // with one; JSONObject skips that trailing whitespace.
		        while ((line = inputStream.readLine()) != null) {
		            sb.append(line + NL);
		        }
		        inputStream.close();
		        
		        result = sb.toString();
		
		    } catch (Exception e) {
		        // Any failure is only logged; result keeps its initial empty string, which
		        // parseSubsId turns into Failed transaction.
		        e.printStackTrace();
		    }
		    finally {
		        try{if(inputStream != null)inputStream.close();}
		        catch(IOException e){e.printStackTrace();}
		    }         
		
		  return result;
		}
		
		@Override
		protected void onPostExecute(String result){
		    t.setText(parseSubsId(result));
		}
		
		@Override
		protected String doInBackground(TextView... params) {
		    // The view is kept so onPostExecute can write to it; callers pass exactly one
		    // TextView.
		    t = params[0];
		    return fetchSubsId();
		}
	  }
	
	/**
	 * Parses the response, stores a non-empty SubscriptionId on the activity and returns the text
	 * to display. An empty body gives Failed transaction. Malformed JSON, or a missing MobileNo or
	 * SubscriptionId key, shows a toast and returns an empty string. An empty id is shown but not
	 * saved.
	 */
	public String parseSubsId(String json ){
		
		String subsid="";
	 	 
	    try {
			
	    	if(json.length()>0){
	    		JSONObject jObject  = new JSONObject(json);
	    		// fails the parse when the mobile number is missing
	    		jObject.getString("MobileNo");
	    		subsid = jObject.getString("SubscriptionId");
	    		
	    		if(subsid.length()>0){
	    			LinphoneActivity.instance().saveSubsId(subsid);
	    		}
	    		
	    	}else{
	    		subsid ="Failed transaction";
	    	}
	 
	    } catch (Exception e) {
	    	// This runs from onPostExecute on the UI thread, where showing a toast is allowed.
	    	Toast.makeText(LinphoneActivity.instance(),"Can not connect to server",Toast.LENGTH_LONG).show();
	    }
		return subsid;
	}
	
	
	/**
	 * Works like ReadGetSubsId, but parses the balance on the worker thread and shows the parsed
	 * value directly.
	 */
	private class ReadBalance extends AsyncTask<TextView, Void ,String>{
		TextView t;
		String result = "";
		
		String URL_BALANCE = "https://api.topup.example/v1/mobile/";
		
		String mobile = LinphoneActivity.instance().getUsername();
		
		final String fetchBalance(){
		    String url = URL_BALANCE+mobile;
		    BufferedReader inputStream = null;            
		
		    try {
		
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpGet request = new HttpGet(url);
		
		        HttpResponse response = httpclient.execute(request);          
		        
		        inputStream = new BufferedReader(
				        new InputStreamReader(
				        		response.getEntity().getContent()));
		        
		        StringBuffer sb = new StringBuffer("");
		        String line = "";
		        String NL = System.getProperty("line.separator");
		        while ((line = inputStream.readLine()) != null) {
		            sb.append(line + NL);
		        }
		        inputStream.close();
		        
		        result = sb.toString();
		        
		        // If parseBalance throws, the catch below leaves result holding the raw body, and
		        // that unparsed text is what gets shown.
		        result = LinphoneActivity.instance().parseBalance(result);
		        
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    finally {
		        try{if(inputStream != null)inputStream.close();}
		        catch(IOException e){e.printStackTrace();}
		    }         
		
		  return result;
		}
		
		@Override
		protected void onPostExecute(String result){
		    // Displays whatever fetchBalance produced, including an empty string when the request
		    // failed.
		    t.setText(result);
		}
		
		@Override
		protected String doInBackground(TextView... params) {
		    t = params[0];
		    return fetchBalance();
		}
	  }
}

/*
 * Lets the user top up with a card already registered for their subscription. Building the view
 * creates a request body from the stored subscription id and posts it to fetch the registered
 * card. The reply fills the read-only card number, type and expiry fields. The buy button posts
 * the subscription id and the amount chosen in the spinner as a second JSON body, and keeps the
 * button disabled until that request returns. A success code moves the activity to the balance
 * screen.
 */
package org.linphone;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupSavedCardFragment extends Fragment {
	
	/**
	 * Overwritten on every onCreateView; the static accessor returns the latest fragment, or null
	 * before any view exists.
	 */
	private static TopupSavedCardFragment instance;
	private TextView topupStatus;
	private Spinner spinnerAmount;
	/**
	 * amount stays null until the spinner reports a selection, so the buy request body depends on
	 * that callback having run.
	 */
	Integer amount,expmonth, expyear;
	private String newSubsId;
	private TextView type;
	private EditText cardNumber;
	private TextView expdate;
	private RelativeLayout btnBuy;
	public boolean mVisible;
	
	/**
	 * json is the saved-card lookup body and jcard the top-up body. The background tasks read
	 * these fields directly rather than receiving them as parameters, so each must be filled
	 * before its task is executed.
	 */
	public JSONObject json,jcard;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		
        instance = this;

		View view = inflater.inflate(R.layout.topup_saved_card, container,false);

		if(getArguments()!=null){
			if(getArguments().getString("SubsId")!=null){
			}			
		}
		
		RelativeLayout btnBack = (RelativeLayout) view.findViewById(R.id.button_topup_card_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	LinphoneActivity.instance().displayTopup();           	
            }
        });
		
		spinnerAmount = (Spinner) view.findViewById(R.id.topup_card_spinamount);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> amountArray = ArrayAdapter.createFromResource(getActivity(),R.array.topup_amountUK,R.layout.spinner_style);
        // Specify the layout to use when the list of choices appears
        amountArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerAmount.setAdapter(amountArray);
        spinnerAmount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
            	String selected = parent.getItemAtPosition(parent.getSelectedItemPosition()).toString();
            	// drop the leading currency symbol
            	if(selected.length() > 0){
            		// For an item made of a currency sign followed by 10, substring(1) leaves 10
            		// and amount becomes 10. If the rest of the item is not an integer, including
            		// when the item is a single character, Integer.valueOf throws.
            		amount = Integer.valueOf(selected.substring(1,selected.length()));
            	}
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        type = (TextView) view.findViewById(R.id.topup_card_type);             
        cardNumber = (EditText) view.findViewById(R.id.topup_card_editnumber);
        // The card number comes from the server and is only displayed here.
        cardNumber.setEnabled(false);
        expdate = (TextView) view.findViewById(R.id.topup_card_expdate);
        
		topupStatus = (TextView) view.findViewById(R.id.topup_status);
		
		// Read once per view creation; both request bodies use this value.
		newSubsId = LinphoneActivity.instance().getSubsId();
		
		//just to get saved card
		json = new JSONObject();
		// The body is filled before the task below is executed, because fetchSavedCard serialises
		// this field on a worker thread.
		try {
			json.put("CountryId", "GB");
			json.put("SubscriptionId", newSubsId);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		new ReadGetSavedCard().execute(topupStatus);
		
		btnBuy = (RelativeLayout) view.findViewById(R.id.button_topup_card_buy);
		btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	jcard = new JSONObject();
            	try{
            		jcard.put("subscriptionid", newSubsId);
            		jcard.put("amount", amount);
            		// Disabled before the task starts so repeated taps cannot send a second top-up
            		// while one is in flight; onPostExecute re-enables it whatever the outcome.
            		btnBuy.setEnabled(false);
            		new ReadTopupSavedCard().execute(topupStatus);
            	}catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
        });

		return view;
	}
	
	/**
	 * Returns the current instance of this fragment.
	 */
	public static TopupSavedCardFragment instance() {
		return instance;
	}
	
	/**
	 * Posts jcard to the top-up endpoint and passes the reply to parseTopupCard on the UI thread.
	 */
	private class ReadTopupSavedCard extends AsyncTask<TextView, Void ,String>{
		TextView t;
		String result = "";
		
		String URL_TOPUP_CARD = "https://api.topup.example/v1/topup/";
	      	      	      
		final String postTopup(){
		    String url = URL_TOPUP_CARD;
		    BufferedReader inputStream = null;          
		
		    try {
		
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpPost request = new HttpPost(url);
		        // jcard is serialised when the request runs; it cannot be replaced in the meantime
		        // because the buy button is disabled.
		        StringEntity entity = new StringEntity(jcard.toString(),"utf-8"); 
		        entity.setContentType("application/json; charset=utf-8");
		        request.setEntity(entity);           
		        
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
		
		    } catch (Exception e) {
		        // Failures are only logged; the empty result makes parseTopupCard report Failed
		        // transaction.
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
		    btnBuy.setEnabled(true);
		    // The status view receives the server's Message text, or an empty string when the
		    // reply could not be parsed or had an empty message.
		    t.setText(parseTopupCard(result));
		}
		
		@Override
		protected String doInBackground(TextView... params) {
		    t = params[0];
		    return postTopup();
		}
	  }

	/**
	 * Posts the lookup body in json and fills the card fields from the reply.
	 */
	private class ReadGetSavedCard extends AsyncTask<TextView, Void ,String>{
		TextView t;
		String result = "";
		
		String URL_TOPUP_GET = "https://api.topup.example/v1/payment-register";
		        	      	      
		final String fetchSavedCard(){
		    String url = URL_TOPUP_GET;
		    BufferedReader inputStream = null;          
		
		    try {
		
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpPost request = new HttpPost(url);
		        StringEntity entity = new StringEntity(json.toString(),"utf-8"); 
		        entity.setContentType("application/json; charset=utf-8");
		        request.setEntity(entity);           
		        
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
		    // The raw response goes into the status view first; parseCardData then fills the card
		    // views, and its returned summary is not used here.
		    t.setText(result);
		    parseCardData(result);
		}
		
		@Override
		protected String doInBackground(TextView... params) {
		    t = params[0];
		    return fetchSavedCard();
		}
	  }

	/**
	 * Reads four string keys and copies them into the card views. All four must be present: a
	 * missing key throws before any view is updated and shows a toast instead. An empty body
	 * returns Failed transaction and leaves the views untouched.
	 */
	public String parseCardData(String json ){
		
		String outputstr ="";
		String cardaccnt="";
		String cardexpmon="";
		String cardexpyear="";
		String cardtype="";
	 	 
	    try {
			
	    	if(json.length()>0){
	    		JSONObject jObject  = new JSONObject(json);
	    		cardaccnt = jObject.getString("CardAccountNumber");
	    		cardexpmon = jObject.getString("CardExpirationMonth");
	    		cardexpyear = jObject.getString("CardExpirationYear");
	    		cardtype = jObject.getString("CardType");
	    		
	    		// For account 1234, month 05, year 27 and type T, the summary is 1234-05-27-T and
	    		// the expiry view shows 05/27.
	    		outputstr = cardaccnt + "-" + cardexpmon + "-" + cardexpyear + "-" + cardtype;
	    		cardNumber.setText(cardaccnt);
	    		type.setText(cardtype);
	    		expdate.setText(cardexpmon+"/"+cardexpyear);	    		
	    	}else{
	    		outputstr ="Failed transaction";
	    	}
	 
	    } catch (Exception e) {
	    	Toast.makeText(LinphoneActivity.instance(),"Can not connect to server",Toast.LENGTH_LONG).show();
	    }
		return outputstr;
	}

	/**
	 * Returns the status text for a top-up reply. Both Code and Message must exist; otherwise the
	 * catch shows a toast and the method returns an empty string.
	 */
	public String parseTopupCard(String json ){
		
		String status="";
	 	 
	    try {
			
	    	if(json.length()>0){
	    		JSONObject jObject  = new JSONObject(json);
	    		String code = jObject.getString("Code");
	    		String message = jObject.getString("Message");
	    		
	    		// code "0" means the top-up succeeded
	    		if(code.length()>0){
	    			if(code.equals("0")){
	    				// Only the exact string 0 navigates away; any other code leaves the user
	    				// on this screen with the server message shown.
	    				LinphoneActivity.instance().displayBalance();
	    			}
	    		}
	    		
	    		if(message.length()>0){
	    			status = message;
	    		}
	    		
	    	}else{
	    		// Reached when the request failed and the body stayed empty.
	    		status ="Failed transaction";
	    	}
	 
	    } catch (Exception e) {
	    	Toast.makeText(LinphoneActivity.instance(),"Can not connect to server",Toast.LENGTH_LONG).show();
	    }
		return status;
	}
}

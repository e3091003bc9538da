/*
 * Builds a card top-up screen that shows the account balance, collects an amount, card and billing
 * details, and posts them as nested JSON to a top-up endpoint. onCreateView wires every view: the
 * amount and country spinners write into the fields amount and country, and the buy handler reads
 * those fields when it builds the request. After a response containing "Successful", a second
 * ReadBalance runs. The shared firstBalance flag lets ReadBalance tell the opening read from that
 * later one, which shows a before-and-after dialog. ReadTopup and parseTopupCard post the stored
 * json field with a blocking client and act on the reply's Code and Message.
 */
package org.linphone;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupCardFragment extends Fragment {

	/**
	 * Set in onCreateView, so instance() returns the most recently created fragment, or null
	 * before any view has been created.
	 */
	private static TopupCardFragment instance;
	private RelativeLayout btnBuy, btnBack;
	private Spinner spinnerType, spinnerAmount, spinnerCountry;
	private EditText cardNumber, cardFirst, cardLast, cardCity, cardPostcode, cardStreetname, cardEmail, cardExMonth, cardExYear;
	private TextView textBalance, topupStatus;
	public JSONObject json;
	private ProgressBar progressBar;
	private String country;
	/**
	 * balanceNow keeps the result of the first balance read and lastBalance keeps the latest one;
	 * both go into the success dialog text.
	 */
	private String balanceNow = "", lastBalance = "";
	/**
	 * Turns false after the first ReadBalance completes, so every later completion is treated as
	 * following a top-up.
	 */
	private boolean firstBalance = true;
	/**
	 * Currency symbol used as a prefix in the success dialog; it stays empty when the activity's
	 * country is neither of the two matched names.
	 */
	private String money = "";
	private AsyncHttpClient client;
	
	/**
	 * Parsed from the amount spinner's entry and stays null until that spinner reports a
	 * selection.
	 */
	Integer amount;
	Integer expmonth;
	Integer expyear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Used only by the buy handler, which sends the POST through it.
    	client = new AsyncHttpClient();
    	instance = this;
        View view = inflater.inflate(R.layout.topup_card, container, false);
        // Balance
        textBalance = (TextView) view.findViewById(R.id.textBalance);
    	// This read starts while firstBalance is still true, so its result becomes the "previous
    	// balance" shown after a later top-up.
    	ReadBalance read = new ReadBalance();
    	read.execute(textBalance);
    	
    	// Back button
		btnBack = (RelativeLayout) view.findViewById(R.id.button_topup_card_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		LinphoneActivity.instance().displayTopup();
	    	}
	    });

		spinnerAmount = (Spinner) view.findViewById(R.id.topup_card_spinamount);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
        // Defaults to the UK amounts, so any country other than the two matched names gets the UK
        // list with an empty currency symbol.
        ArrayAdapter<CharSequence> amountArray = ArrayAdapter.createFromResource(getActivity(), R.array.topup_amountUK, R.layout.spinner_style);
    	String countryA = LinphoneActivity.instance().getCountry();
    	int posC = 0;
        // The match is exact and case-sensitive; posC selects the amount list and money the
        // symbol.
        if(countryA.equals("United Kingdom")){
    		posC = 0;
    		money = getString(R.string.poundsterling);
    	} else if(countryA.equals("France")){
    		posC = 1;
    		money = getString(R.string.euro);
    	}

        switch(posC){
			case 0:
				amountArray = ArrayAdapter.createFromResource(getActivity(), R.array.topup_amountUK, R.layout.spinner_style);
				break;
			case 1:
				amountArray = ArrayAdapter.createFromResource(getActivity(), R.array.topup_amountFR, R.layout.spinner_style);
				break;
		}

		amountArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAmount.setAdapter(amountArray);
		spinnerAmount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Drops the first character and parses the rest, so an entry such as "£20" gives
				// amount 20; if the remainder is not a plain integer, Integer.valueOf throws
				// NumberFormatException.
				String selected = parent.getItemAtPosition(parent.getSelectedItemPosition()).toString();
				if (selected.length() > 0) {
					// Skip the leading currency symbol
					amount = Integer.valueOf(selected.substring(1,selected.length()));
        		}
			}

	         @Override
	         public void onNothingSelected(AdapterView<?> parent) {

	         }
	     });

		spinnerType = (Spinner) view.findViewById(R.id.topup_card_spintype);
		ArrayAdapter<CharSequence> typeArray = ArrayAdapter.createFromResource(getActivity(), R.array.card_type, R.layout.spinner_style);
		typeArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(typeArray);
		
		// Card number, expiry date, first name, last name, street name, post code, city, country, email
		cardNumber = (EditText) view.findViewById(R.id.topup_card_editnumber);
		cardExMonth = (EditText) view.findViewById(R.id.topup_card_expdate_month);
		cardExYear = (EditText) view.findViewById(R.id.topup_card_expdate_year);
		cardFirst = (EditText) view.findViewById(R.id.topup_card_first);
		cardLast = (EditText) view.findViewById(R.id.topup_card_last);
		cardStreetname = (EditText) view.findViewById(R.id.topup_card_streetname);
		cardPostcode = (EditText) view.findViewById(R.id.topup_card_postcode);
		cardCity = (EditText) view.findViewById(R.id.topup_card_city);
		spinnerCountry = (Spinner) view.findViewById(R.id.topup_card_country);
		ArrayAdapter<CharSequence> typeCountry = ArrayAdapter.createFromResource(getActivity(), R.array.country, R.layout.spinner_style);
		typeCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountry.setAdapter(typeCountry);
		spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	         @Override
	         public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	 String selected = parent.getItemAtPosition(parent.getSelectedItemPosition()).toString();
				// Any other entry leaves country unchanged. If it is still null, org.json's put
				// removes the Country key instead of storing a value.
				if (selected.equals("United Kingdom")) {
	        		 country = "UK";
				}
				else if(selected.equals("France")) {
					country = "FR";
				}
	         }

	         @Override
	         public void onNothingSelected(AdapterView<?> parent) {

	         }

	     });
		cardEmail = (EditText) view.findViewById(R.id.topup_card_email);

		topupStatus = (TextView) view.findViewById(R.id.topup_status);
		
		// Buy click
		btnBuy = (RelativeLayout) view.findViewById(R.id.button_topup_card_buy);
		btnBuy.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		StringEntity entity = null;
	    		// All nine text fields must be non-empty. Only emptiness is checked, not format;
	    		// when any field is empty a toast is shown instead of sending.
	    		if(!cardNumber.getText().toString().equals("")&&!cardFirst.getText().toString().equals("")&&!cardLast.getText().toString().equals("")
	    				&&!cardExMonth.getText().toString().equals("")&&!cardExYear.getText().toString().equals("")&&!cardStreetname.getText().toString().equals("")
	    				&&!cardPostcode.getText().toString().equals("")&&!cardCity.getText().toString().equals("")&&!cardEmail.getText().toString().equals("")){
	    			// The activity's username is sent as the product's MobileNo.
	    			String mobile = LinphoneActivity.instance().getUsername();
	    			json = new JSONObject();
		    		JSONObject jsonP = new JSONObject();
		    		JSONObject jsonB = new JSONObject();
		    		JSONObject jsonC = new JSONObject();
		    		JSONObject jsonT = new JSONObject();
		    		try {
						// The Product block and the Currency value are fixed literals and do not
						// depend on the chosen country or amount list.
						jsonP.put("Id", "VMUK5");
						jsonP.put("Code", "VM");
			    		jsonP.put("Name", "VMUK-5");
			    		jsonP.put("CountryId", "GB");
			    		jsonP.put("MobileNo", mobile);
						jsonB.put("FirstName", cardFirst.getText().toString());
						jsonB.put("LastName", cardLast.getText().toString());
						jsonB.put("Street1", cardStreetname.getText().toString());
						jsonB.put("City", cardCity.getText().toString());
			    		jsonB.put("PostalCode",cardPostcode.getText().toString());
			    		jsonB.put("Country", country);
			    		jsonB.put("Email", cardEmail.getText().toString());
			    		jsonC.put("AccountNumber", cardNumber.getText().toString());
			    		jsonC.put("ExpirationMonth", cardExMonth.getText().toString());
						jsonC.put("ExpirationYear", cardExYear.getText().toString());
						jsonC.put("CardType", "001");
						jsonT.put("Currency", "GBP");
						// Carries the Integer parsed from the amount spinner.
						jsonT.put("GrandTotalAmount", amount);
						jsonT.put("ForeignAmount", "");
						json.put("Product", jsonP);
		    			json.put("BillTo", jsonB);
		    			json.put("Card", jsonC);
		    			json.put("PurchaseTotals", jsonT);
		    			// The whole nested object is serialized into one request body; the later
		    			// POST sends this entity.
		    			entity = new StringEntity(json.toString());
		    			Log.i("DEDE", "JSON TOP UP prepared");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

                    String url = "https://api.topup.example/v1/topup";
					// Asynchronous POST; the handler's callbacks run on the UI thread, so they may
					// touch views directly.
					client.post(getActivity(), url, entity, "application/json", new AsyncHttpResponseHandler() {
						@Override
				        public void onStart() {
							super.onStart();
							// Buy and Back stay disabled while the request is in flight and are
							// enabled again in both onFailure and onSuccess.
							btnBuy.setEnabled(false);
							btnBack.setEnabled(false);
							progressBar.setVisibility(View.VISIBLE);
						}

						@Override
				        public void onFailure(Throwable error, String content) {
							super.onFailure(error, content);
							btnBuy.setEnabled(true);
							btnBack.setEnabled(true);
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onSuccess(String response) {
							progressBar.setVisibility(View.GONE);
							btnBuy.setEnabled(true);
							btnBack.setEnabled(true);
							// Success is decided by a substring match on the response body. A
							// fresh ReadBalance then runs with firstBalance already false, so it
							// shows the before-and-after dialog.
							if (response.contains("Successful")) {
								ReadBalance read = new ReadBalance();
								read.execute(textBalance);
							} else {
								LinphoneActivity.instance().showAlertDialogStandard(getString(R.string.topup_fail_title), getString(R.string.topup_fail_message), "Ok", false);
							}

						}
					});
	    		} else Toast.makeText(getActivity(), getString(R.string.topup_card_code), Toast.LENGTH_LONG).show();
	    	}
	    });
		return view;
	}
	
	public static TopupCardFragment instance() {
		return instance;
	}
	
    /**
     * Runs the POST on a background thread with a blocking client, then shows the raw reply and
     * parses it on the UI thread.
     */
    private class ReadTopup extends AsyncTask<TextView, Void, String> {
    	TextView view;
    	String result = "";
    	String URL_TOPUP_CARD = "http://api.topup.example/v1/topup/";
    	/**
    	 * Reads the body line by line, appending a separator after each line. On any exception,
    	 * including a null json field, it returns the empty string held in result.
    	 */
    	private final String postTopup(){
            String url = URL_TOPUP_CARD;
    	    BufferedReader inBuffer = null;
    	    try {
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpPost request = new HttpPost(url);
	            StringEntity jsonEntity = new StringEntity(json.toString(),"utf-8");
				jsonEntity.setContentType("application/json; charset=utf-8");
				request.setEntity(jsonEntity);
	            HttpResponse httpResponse = httpClient.execute(request);
	            inBuffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
	            StringBuffer stringBuffer = new StringBuffer("");
	            String line = "";
	            String newLine = System.getProperty("line.separator");
	            while ((line = inBuffer.readLine()) != null) {
	            	stringBuffer.append(line + newLine);
	            }
	            inBuffer.close();
	            result = stringBuffer.toString();
    	    } catch (Exception e) {
	            e.printStackTrace();
    	    } finally {
		        // Closes the reader again if an exception skipped the close inside the try;
		        // closing an already closed reader has no effect.
		        if (inBuffer != null) {
		            try {
		                inBuffer.close();
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
	        	}
    	    }

    	    return result;
    	}
    	
    	@Override
    	protected void onPostExecute(String result){
    		// Puts the raw response text into the view before it is parsed.
    		view.setText(result);
			parseTopupCard(result);
    	}

		@Override
		protected String doInBackground(TextView... params) {
			view = params[0];
			return postTopup();
		}
    }
    
    /**
     * An empty string gives "Failed transaction". Otherwise Code "0" makes the activity show the
     * balance, and a non-empty Message becomes the return value. For example,
     * {"Code":"0","Message":"Done"} calls displayBalance and returns "Done".
     */
    public String parseTopupCard(String json) {
    	String status = "";
    	
    	try {
			if(json.length()>0) {
				JSONObject jObject = new JSONObject(json);
				
				String code = jObject.getString("Code");
				String message = jObject.getString("Message");

				if(code.length()>0) {
					if(code.equals("0")) {
						LinphoneActivity.instance().displayBalance();
					}
				}
				
				if(message.length()>0) {
					status = message;
				}
			} else {
				status = "Failed transaction";
			}

		} catch (Exception ex) {
			// Invalid JSON or a missing Code or Message key ends up here; status is still empty,
			// so the method returns "".
			Toast.makeText(LinphoneActivity.instance(), "Can not connect to server", Toast.LENGTH_LONG).show();
		} 
    	return status;
    }

   
    /**
     * GETs the balance for the current username and passes the body through the activity's
     * parseBalance before showing it.
     */
    private class ReadBalance extends AsyncTask<TextView, Void, String> {
    	TextView view;
    	String result = "";
    	String URL_BALANCE = "http://api.topup.example/v1/mobile/";
    	/**
    	 * The username is captured when the task object is constructed on the UI thread, not when
    	 * the request runs.
    	 */
    	String mobile = LinphoneActivity.instance().getUsername();

    	private final String fetchBalance(){
                       
            String url = URL_BALANCE + mobile;
    	    BufferedReader inStream = null;
    	    try {
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpGet httpRequest = new HttpGet(url);
	            HttpResponse response = httpClient.execute(httpRequest);
	            inStream = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	            StringBuffer buffer = new StringBuffer("");
	            String line = "";
	            String NL = System.getProperty("line.separator");
	            while ((line = inStream.readLine()) != null) {
	            	buffer.append(line + NL);
	            }
	            inStream.close();
	            
	            result = buffer.toString();
				// If parseBalance throws, result keeps the raw body assigned just above.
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
    	protected void onPostExecute(String result){
    		view.setText(result);
    		// The first read stores the starting balance; later reads follow a top-up
    		if(firstBalance) {
        		balanceNow = result;
        		firstBalance = false;
        	} else {
        		lastBalance = result;
        		// With money "£", amount 10, balanceNow "5.00" and lastBalance "15.00", the
        		// message reads "£10 Top-Up successfully completed. Previous Balance: £5.00"
        		// followed by "Updated Balance: £15.00" on a new line.
        		LinphoneActivity.instance().showAlertDialogStandard(getString(R.string.topup_fail_title), money + amount + " Top-Up successfully completed. Previous Balance: "+ money + balanceNow + "\nUpdated Balance: "+ money + lastBalance, "Ok", true);
        	}
        }

		@Override
		protected String doInBackground(TextView... params) {
			// The target view is stored here so that onPostExecute can write into it; at least one
			// TextView must be passed to execute.
			view = params[0];
			return fetchBalance();
		}
    }
}

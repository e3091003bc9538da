/*
 * Shows the user's monthly plan balance. On view creation it binds the text views, fills both
 * country labels, picks a currency symbol from the username, then fetches the plan as JSON, keyed
 * by username. The success callback reads twelve string fields and hands them to filterText.
 * filterText writes them into the views, replacing large amounts with "Unlimited" and building the
 * bill and payment messages. Because the callback writes into the bound views and uses curr,
 * getData must run only after both are set up.
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanFragment extends Fragment {
	private TextView textMinutes,textTexts,vvMinutes,vvTexts,textData,textOops,
	textOopr,textLastBill,textPaymentMethod,textCountry1,textCountry2,textMB;
	private AsyncHttpClient client;
	private static String URL_MONTHLY_PLAN = "https://sws.plan-service.example/v1/monthlyplan/";
	private String userName,curr = "";
	private static PlanFragment instance;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Each onCreateView overwrites this static reference, so instance() returns the most
		// recently created fragment, or null before the first one.
		instance = this;
		
		View view = inflater.inflate(R.layout.balance_plan, container, false);
        
        textMinutes=(TextView) view.findViewById(R.id.textMinutes);
        textTexts=(TextView) view.findViewById(R.id.textTexts);
        vvMinutes=(TextView) view.findViewById(R.id.vvMinutes);
        vvTexts =(TextView) view.findViewById(R.id.vvTexts);
        textData =(TextView) view.findViewById(R.id.textData);
        textOops =(TextView) view.findViewById(R.id.textOops);
        textOopr =(TextView) view.findViewById(R.id.textOopr);
        textLastBill =(TextView) view.findViewById(R.id.textLastBill);
        textPaymentMethod =(TextView) view.findViewById(R.id.textPaymentMethod);
        textCountry1 =(TextView) view.findViewById(R.id.textCountry1);
        textCountry2 =(TextView) view.findViewById(R.id.textCountry2);
        textMB=(TextView) view.findViewById(R.id.textMB);
        textCountry1.setText(LinphoneActivity.instance().getCountryCode());
        textCountry2.setText(LinphoneActivity.instance().getCountryCode());
        //here I use a quick way to distinguish the currency
        userName = LinphoneActivity.instance().getUsername();
        // Only the first two characters decide the currency: a username starting with "44" gets
        // the pound string, and every other prefix gets the euro string.
        if(userName.substring(0, 2).equals("44"))
        {
        	curr = getString(R.string.poundsterling);
        }else{
        	curr = getString(R.string.euro);
        }
        // The request starts last because its callback writes into every view bound above and
        // reads curr.
        getData();

		return view;
	}
	private void getData() {
		client = new AsyncHttpClient();
		// onStart and onFailure only call super, so on failure the views keep whatever the layout
		// set.
		client.get(URL_MONTHLY_PLAN+LinphoneActivity.instance().getUsername(), new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {

				super.onStart();
			}

			@Override
			public void onFailure(Throwable error, String content) {

				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(String response) {
				try {
					// All twelve keys are required, because getString throws JSONException on a
					// missing key, and then nothing is displayed.
					JSONObject jsonObject = new JSONObject(response);
					String Remaining_Min = jsonObject.getString("Remaining_Min");
					String text = jsonObject.getString("text");
					String data = jsonObject.getString("data");
					String v2v_minutes = jsonObject.getString("v2v_minutes");
					String v2v_text = jsonObject.getString("v2v_text");
					String Bill_Summary = jsonObject.getString("Bill_Summary");
					String Out_Of_Plan_Spend = jsonObject.getString("Out_Of_Plan_Spend");
					String Out_Of_Plan_Remain = jsonObject.getString("Out_Of_Plan_Remain");
					String status= jsonObject.getString("Status");
					String Bill_Date = jsonObject.getString("Bill_Date");
					String Code = jsonObject.getString("Code");
					String Message = jsonObject.getString("Message");
					filterText(Remaining_Min, text, data, v2v_minutes, v2v_text, Bill_Summary, 
							Out_Of_Plan_Spend, Out_Of_Plan_Remain, status, Bill_Date, Code, Message);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});
	}
	/**
	 * Each amount is compared with its own limit: 1000 for minutes, texts and data, 5000 for the
	 * v2v fields, 10000 for the remaining out-of-plan figure. For example, remaining_Min "1500"
	 * parses to 1500.0, which is above 1000, so it shows "Unlimited", while "1000" is shown
	 * unchanged.
	 */
	protected void filterText(String remaining_Min, String text, String data,
			String v2v_minutes, String v2v_text, String bill_Summary,
			String out_Of_Plan_Spend, String out_Of_Plan_Remain, String status,
			String bill_Date, String code, String message) {
		//If there are too many minutes, texts or data,
		//we just display Unlimited
		if(over(remaining_Min, 1000)){
			textMinutes.setText("Unlimited");
		}else{
			textMinutes.setText(remaining_Min);
		}
		if(over(text, 1000)){
			textTexts.setText("Unlimited");
		}else{
			textTexts.setText(text);
		}
		if(over(v2v_minutes, 5000)){
			vvMinutes.setText("Unlimited");
		}else{
			vvMinutes.setText(v2v_minutes);
		}
		if(over(v2v_text, 5000)){
			vvTexts.setText("Unlimited");
		}else{
			vvTexts.setText(v2v_text);
		}
		if(over(data, 1000)){
			textData.setText("Unlimited");
			// The MB unit label is hidden when data shows "Unlimited" and shown again otherwise,
			// so a reused view stays consistent.
			textMB.setVisibility(View.GONE);
		}else{
			textData.setText(data);
			textMB.setVisibility(View.VISIBLE);
		}
		textOops.setText(out_Of_Plan_Spend);		
		if(over(out_Of_Plan_Remain, 10000)){
			textOopr.setText("Unlimited");
		}else{
			textOopr.setText(out_Of_Plan_Remain);
		}
		String billdate=bill_Date;
		String billSummary=bill_Summary;
		// An empty date and a summary that is the literal string "null" both become "-". Only when
		// both are missing does the no-bill message appear. If just the summary is missing, the
		// text reads "Your <date> bill is <curr>-".
		if(billdate.equals("")){
			billdate="-";
		}
		if(billSummary.equals("null")){
			billSummary="-";
		}
		if(billdate.equals("-")&&billSummary.equals("-")){
			textLastBill.setText("There is no bill to pay on this account yet");
		}else{
			textLastBill.setText("Your "+ billdate 
					+" bill is "+ curr +billSummary);
		}
		//For the status field, "1" means not paid,
		//"2" means that this user has chosen direct debit
		//"3" means that this user has chosen the web payment
		if(status.equals("null")){
			// The view is hidden only for a "null" status. Any status other than "1", "2" or "3"
			// is shown as raw text.
			textPaymentMethod.setVisibility(View.INVISIBLE);
		}else if(status.equals("1")){
			textPaymentMethod.setText("Your bill is not paid yet.");
		}else if(status.equals("2")){
			textPaymentMethod.setText("You've chosen to pay by Direct Debit.");
		}else if(status.equals("3")){
			textPaymentMethod.setText("You've chosen to pay by Web Payment.");
		}else {
			textPaymentMethod.setText(status);
		}
		
	}
	// amounts may come as decimals, empty or "null": those are shown as they are
	private static boolean over(String amount, int limit) {
		try {
			// Decimals compare directly: "1000.5" gives true against 1000. Anything unparsable,
			// such as "" or "null", returns false and so is displayed as it came.
			return Double.parseDouble(amount) > limit;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	public static PlanFragment instance(){
		return instance;
	}
}

/*
 * Lets the user redeem a voucher code: the confirm button posts the code and the current username
 * as a JSON body to the voucher top-up endpoint. The response's "Code" and "Message" fields then
 * choose between a success dialog and an inline error line. The click listener rejects empty input
 * before makeJsonVoucher runs. While the request is in flight, the handler disables the confirm
 * button and shows the progress bar, and it restores both before parsing. onCreateView also stores
 * the fragment in a static field so other code can reach it through instance().
 */
package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupVoucherFragment extends Fragment{
	
	/**
	 * Assigned in onCreateView and never cleared here, so instance() returns null until a view has
	 * been created and afterwards returns the most recently created fragment.
	 */
	private static TopupVoucherFragment instance;
	private RelativeLayout btnConfirmVoucher;
	private AsyncHttpClient client;
	public JSONObject json;
	private EditText editVoucher;
	private TextView topupStatus;
	public boolean mVisible;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance=this;
		View view = inflater.inflate(R.layout.topup_voucher,container,false);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		
		editVoucher = (EditText) view.findViewById(R.id.topup_voucher);
		topupStatus = (TextView) view.findViewById(R.id.setup_username_failed);
		btnConfirmVoucher = (RelativeLayout) view.findViewById(R.id.button_topup_voucher_confirm);
		btnConfirmVoucher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only emptiness is checked, so a code made of spaces is still submitted.
				if(editVoucher.getText().length()>0){
					makeJsonVoucher(editVoucher.getText().toString());
				}
				else{
					Toast.makeText(LinphoneActivity.instance(), getString(R.string.topup_voucher_code), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		RelativeLayout btnBack = (RelativeLayout) view.findViewById(R.id.button_topup_voucher_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.instance().displayTopup();
			}
		});
		
		return view;
	}
	
	private void makeJsonVoucher(String voucher){
		// The account username is sent as the "mobileno" field of the request body.
		String mobile = LinphoneActivity.instance().getUsername();
			JSONObject jsonParams = new JSONObject();
			// If building the JSON or the entity throws, the exception is only printed, entity
			// stays null and the post below still runs.
			StringEntity entity = null;
			try {
				jsonParams.put("mobileno", mobile);
				jsonParams.put("vouchercode", voucher);
				entity = new StringEntity(jsonParams.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			client = new AsyncHttpClient();
			client.post(getActivity(),"https://api.service.example/v1/voucher-topup", entity, "application/json", new AsyncHttpResponseHandler()
			{
			    @Override
			    public void onStart() {
			        super.onStart();
			        // Disabling the button blocks a second submission while this request is
			        // pending; onFailure and onSuccess both re-enable it.
			        btnConfirmVoucher.setEnabled(false);
			        progressBar.setVisibility(View.VISIBLE);
			    }
			    
			    @Override
			    public void onFailure(Throwable error, String content) {
			        super.onFailure(error, content);
			    	btnConfirmVoucher.setEnabled(true);
			    	progressBar.setVisibility(View.GONE);
			        Toast.makeText(LinphoneActivity.instance(), "Fail : "+content, Toast.LENGTH_LONG).show();
			    }

			    @Override
			    public void onSuccess(String response) {
			    		btnConfirmVoucher.setEnabled(true);
			    		progressBar.setVisibility(View.GONE);
			    		// The button and progress bar are restored before parsing, so a response
			    		// that fails to parse still leaves the screen usable.
			    		parseJsonObject(response);
			    }
			});
	}
	
	/**
	 * getString throws JSONException when "Code" or "Message" is missing; that is caught and
	 * printed, and the status line is left unchanged.
	 */
	protected void parseJsonObject(String mJSONObj){
		try {
			JSONObject jsonObject = new JSONObject(mJSONObj);
			String code = jsonObject.getString("Code");
			String message = jsonObject.getString("Message");
			getStatusVoucher(code, message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void getStatusVoucher(String code, String message){
		// The code is compared as text: "0" hides any earlier error and shows the success dialog,
		// while any other value, such as "1", shows the server's Message in the status view.
		if(code.equals("0")){
			topupStatus.setVisibility(View.GONE);
			LinphoneActivity.instance().showAlertDialogStandard("Top up Success", "Top up is done succesfully","Close", false);	
		}
		else{
			topupStatus.setText(message);
			topupStatus.setVisibility(View.VISIBLE);
		}
	}

	public static TopupVoucherFragment instance(){
		return instance;
	}

}

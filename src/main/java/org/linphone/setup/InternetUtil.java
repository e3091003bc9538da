/*
 * Reports current connectivity as one of three strings, "wifi", "mobile" or "notconnect". Wi-Fi is
 * checked before mobile, and the static fields are overwritten on every call.
 */
package org.linphone.setup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtil {
	private static ConnectivityManager connectivityManager;
	private static NetworkInfo wifiInfo;
	private static NetworkInfo mobileInfo;
	
	
	public static String checkNow(Context con){
		try {
			connectivityManager = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
			wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(wifiInfo.isConnected()) {
				return "wifi";
			} else if(mobileInfo.isConnected()) {
				return "mobile";
			}
		} catch(Exception e) {
			System.out.println("CheckConnectivity Exception: "+e.getMessage());
		}
		return "notconnect";
	}
}

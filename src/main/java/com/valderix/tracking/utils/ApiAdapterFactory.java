/*
 * Picks, on first call, the adapter that matches the device's API level, then hands that same
 * cached instance to every later caller.
 */
package com.valderix.tracking.utils;

import android.os.Build;

public class ApiAdapterFactory {
	
	private static ApiAdapter apiAdapter;
	
	public static ApiAdapter getApiAdapter(){
		if(apiAdapter==null){
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
				apiAdapter=new Api11Adapter();
			}else{
				apiAdapter=new Api8Adapter();
			}
		}
		return apiAdapter;
	}

}

/*
 * Device helpers built on the activity stored by create: restarting the app, reading manifest
 * meta-data and reading the SIM country.
 */
package com.solbelor.sdks.custom;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SDKDevice
{	
	private static final String UNITY_OBJECT = "SDKDevice";

	private static Activity mActivity;

    public static void create(Activity activity) {
    	mActivity = activity;
    }

    public static void RestartApp(){
    	if(mActivity== null){
    		// With no activity there is nothing to relaunch, so the process just exits.
    		System.exit(0);
    	} else {
    		try {
    	        Intent mStartActivity = new Intent(mActivity, mActivity.getClass());
    	        int mPendingIntentId = 123456;
    	        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
    	        // code; recent Android versions require FLAG_IMMUTABLE.
    	        PendingIntent mPendingIntent = PendingIntent.getActivity(mActivity, mPendingIntentId, mStartActivity,
    	                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	        AlarmManager mgr = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);
    	        // The alarm fires about 9 ms later, after the exit below, and relaunches the same
    	        // activity class; if scheduling throws, the app still exits without restarting.
    	        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 9, mPendingIntent);
            } catch (Exception e) {
                Log.e("Unity", e.toString());
            }
            System.exit(0);
    	}
    }
    
	public static String  GetMetaDataValue(String key) {
        try {
            ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Returns null when the key is absent; a missing meta-data bundle or null activity
            // throws and also yields null.
            return ai.metaData.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

	public static String GetCountryCode(){
        Context context = mActivity.getApplicationContext();
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso().toUpperCase();
    }
    							
}

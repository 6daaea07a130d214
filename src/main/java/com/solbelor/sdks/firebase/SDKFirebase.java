/*
 * Logs Firebase Analytics events for the Unity side. create obtains the FirebaseAnalytics instance
 * once, and each logging method uses it, so they all need create to have run first.
 * FirebaseLogEvent and FirebaseLogCustom turn a JSON object string into string bundle parameters.
 */
package com.solbelor.sdks.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONObject;

public class SDKFirebase
{
	private static FirebaseAnalytics mFirebaseAnalytics;
	private static boolean isInited = false;
	
	public static void create(Activity activity) {
	    if(isInited){
	        return;
	    }
		isInited = true;
		Log.d("Unity", "SDKFirebase create");
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
	}
    
    public static void FirebaseLogEvent(String eventName,String paras,long count ,double sum){
    	try{
    	    Bundle b = new Bundle();
    	    JSONObject parasJson = new JSONObject(paras);

    		@SuppressWarnings({ "unchecked" })
			Iterator<String> itr = parasJson.keys();  
    		while (itr.hasNext()) {  
    		    String key = itr.next();  
    		    b.putString(key, parasJson.getString(key));  
    		} 
    	    b.putLong("Count", count);
    	    // A sum of exactly 0.0 is left out, so {"a":"b"} with count 2 and sum 0 logs a,
    	    // Count=2 and no Sum key.
    	    if(sum != 0.0){
    	        b.putDouble("Sum", sum);
    	    }    	            	    
    	    mFirebaseAnalytics.logEvent(eventName, b);
    	}
    	catch(Exception ex){
    	    Log.d("Unity", "SDKFirebase Exception: " + Log.getStackTraceString(ex));
    	}
    }

    public static void FirebaseLogPurchase(String eventName,String itemID,String itemName,double price){
        // Unlike the other methods this one has no try, so a call before create throws to the
        // caller.
        Bundle b = new Bundle();
        b.putString("item_id",itemID);
        b.putString("item_name", itemName);
        b.putDouble("price", price);
        // Currency is always USD, whatever the price passed in.
        b.putString("currency", "USD");
        // Only the empty string falls back to "purchase"; a null name is passed on as is.
        if("".equals(eventName)){
            eventName = "purchase";
        }
        mFirebaseAnalytics.logEvent(eventName, b);

    }
    public static void FirebaseLogCustom(String eventName,String jsonStringParas){
        try{
            Bundle bundle = new Bundle();
            JSONObject parasJson = new JSONObject(jsonStringParas);
            @SuppressWarnings({ "unchecked" })
            Iterator<String> itr = parasJson.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                bundle.putString(key, parasJson.getString(key));
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
        catch(Exception ex){
            Log.d("Unity", "SDKFirebase Exception: " + Log.getStackTraceString(ex));
        }
    }

}

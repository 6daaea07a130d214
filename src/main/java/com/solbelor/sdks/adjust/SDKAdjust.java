/*
 * Static bridge from the Unity side to the Adjust SDK. create must run first to store the
 * activity. AdjustInit then builds the config from that activity and sets mInited, and each
 * tracking method and lifecycle forwarder does nothing until that flag is set. Event parameters
 * arrive as a JSON object string and become Adjust partner parameters. Failures are caught and
 * logged under the "Unity" tag instead of reaching the caller.
 */
package com.solbelor.sdks.adjust;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SDKAdjust
{
    private static Activity mActivity;
    /**
     * Set only after initSdk returns without throwing, so a failed init leaves tracking disabled.
     */
    private static boolean mInited;
    private static Uri mDeepLink;
    
    public static void create(Activity activity){
        mActivity = activity;
        // Holds the launch intent's URI, or null when the app was opened without one.
        mDeepLink = activity.getIntent().getData();
    }
    
    public static void AdjustInit(String token,long channel1, long channel2, long channel3, long channel4, long channel5, boolean ifDebug){
    	try{
    	    // Debug runs go to the sandbox with verbose logging; otherwise events go to production
    	    // with the SDK's default log level.
    	    String environment = ifDebug ? AdjustConfig.ENVIRONMENT_SANDBOX: AdjustConfig.ENVIRONMENT_PRODUCTION;
    	    // Throws a NullPointerException if create has not run; the catch below logs it and
    	    // mInited stays false.
    	    AdjustConfig config = new AdjustConfig(mActivity.getApplicationContext(), token, environment);
    	    if(ifDebug == true){
    	        config.setLogLevel(LogLevel.VERBOSE);
    	    }
    	    Adjust.initSdk(config);
    	            
    	    mInited = true;
    	}
    	catch(Exception ex){
    	    Log.d("Unity", "Adjust AdjustInit Exception: " + Log.getStackTraceString(ex));
    	}
    }

	public static void AdjustTrackPurchase(String eventName, double revenue, String currency, String paras){
	    if(mInited == false || null == mActivity ){
            return;
        }
	    try{
    	    // paras must be a JSON object string; getString turns non-string values into text, so
    	    // {"level":3} gives partner parameter level=3. Malformed or null input throws, and the
    	    // event is dropped and only logged.
    	    JSONObject parasJson = new JSONObject(paras);
    	    Map<String, String> paramMap = new HashMap<String, String>(); 
            @SuppressWarnings({ "unchecked" })
            Iterator<String> itr = parasJson.keys();  
            while (itr.hasNext()) {  
                String key = itr.next();  
                paramMap.put(key, parasJson.getString(key));  
            }
            
            AdjustEvent adevent = new AdjustEvent(eventName);
    	    // Only this method attaches revenue; the currency code is passed to Adjust as given.
    	    adevent.setRevenue(revenue, currency);
    	    for (String key : paramMap.keySet())
    		{
    	        adevent.addPartnerParameter(key, paramMap.get(key));
    		}
    	    Adjust.trackEvent(adevent);
	    }
	    catch(Exception ex){
	        Log.d("Unity", "Adjust AdjustTrackPurchase Exception: " + Log.getStackTraceString(ex));
	    }
	}
	//map to string to save the parameters
	public static void AdjustTrackEventMap(String eventName, String paras){
        // Same JSON-to-partner-parameter path as AdjustTrackPurchase, but with no revenue
        // attached.
        if(mInited == false || null == mActivity ){
            return;
        }
        try{
            JSONObject parasJson = new JSONObject(paras);
            Map<String, String> paramMap = new HashMap<String, String>(); 
            @SuppressWarnings({ "unchecked" })
            Iterator<String> itr = parasJson.keys();  
            while (itr.hasNext()) {  
                String key = itr.next();  
                paramMap.put(key, parasJson.getString(key));  
            }
            
            AdjustEvent adevent = new AdjustEvent(eventName);
            for (String key : paramMap.keySet())
            {
                adevent.addPartnerParameter(key, paramMap.get(key));
            }
            Adjust.trackEvent(adevent);
        }
        catch(Exception ex){
            Log.d("Unity", "Adjust AdjustTrackEventMap Exception: " + Log.getStackTraceString(ex));
        }
    }	
	public static void AdjustTrackEvent(String eventName, String eventValue){
	    if(mInited == false || null == mActivity ){
            return;
        }
	    try{
	        AdjustEvent adevent = new AdjustEvent(eventName);
	        // The single value is sent under the fixed key "Event_Value".
	        adevent.addPartnerParameter("Event_Value", eventValue);
	        Adjust.trackEvent(adevent);
	    }
	    catch(Exception ex ){
	        Log.d("Unity", "Adjust AdjustTrackEvent Exception: " + Log.getStackTraceString(ex));
	    }
	}
	
	public static void onResume(){
	    try {
	        // Forwarded only after a successful init; before that the call is a no-op.
	        if(mInited){
	          Adjust.onResume();
	        }
            
        } catch (Exception e) {
            Log.d("Unity", "Adjust onResumed Exception: " + Log.getStackTraceString(e));
        }	    
	}
	public static void onPause(){
	    try {
            if(mInited){
                Adjust.onPause();
            }
        } catch (Exception e) {
            Log.d("Unity", "Adjust onPause Exception: " + Log.getStackTraceString(e));
        }
	}

}

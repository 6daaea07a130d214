/*
 * Static bridge to the Countly shared instance. create stores the activity, CountlyInit starts the
 * SDK once with it and sets mInit, and the onStart/onStop forwarders and every CountlyRecordEvent
 * overload return early until then. The segment overloads parse a JSON object string into a string
 * map before recording. The two setters at the end skip the mInit check and act on the shared
 * instance at any time. Exceptions are logged under the "Unity" tag and never rethrown.
 */
package com.solbelor.sdks.countly;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ly.count.android.sdk.Countly;

import org.json.JSONObject;

public class SDKCountly{
    private static Activity mActivity;
    /**
     * Set once CountlyInit completes; no code here resets it, so a second init is ignored.
     */
    private static boolean mInit = false;
    private static final String UNITY_OBJECT = "SDKCountly";

    public static void create(Activity activity) {
        mActivity = activity;
    }

    /**
     * Meant to mirror the activity's own onStart; before init it does nothing.
     */
    public static void onStart() {
        if (!mInit) {
            return;
        }
        try {
            Countly.sharedInstance().onStart(mActivity);
        } catch (Exception ex) {
            Log.d("Unity", "Countly onStart Exception: " + Log.getStackTraceString(ex));
        }
    }

    public static void onStop() {
        if (!mInit) {
            return;
        }
        try {
            Countly.sharedInstance().onStop();
        } catch (Exception ex) {
            Log.d("Unity", "Countly onStart Exception: " + Log.getStackTraceString(ex));
        }
    }

    /**
     * Init counly SDK
     * 
     * @param serverURL:
     *            Countly server url
     * @param appKey:
     *            Application Key
     * @param deviceID:
     *            Device ID
     */
    public static void CountlyInit(String serverURL, String appKey, String deviceID) {
        // Returns silently when create has not supplied an activity or when the SDK is already
        // started.
        if (mActivity == null || mInit) {
            return;
        }
        try {
            // A null or empty device ID uses the overload without one, leaving the ID to the SDK.
            if (deviceID == null || deviceID.isEmpty()) {
                Countly.sharedInstance().init(mActivity, serverURL, appKey);
            } else {
                Countly.sharedInstance().init(mActivity, serverURL, appKey, deviceID);
            }

            // A queue size of 1 sends each event as soon as it is recorded instead of batching;
            // SetEventQueneSizeToSend can change this later.
            Countly.sharedInstance().setEventQueueSizeToSend(1);
            // Reports the start here because any earlier onStart call returned early while mInit
            // was false.
            Countly.sharedInstance().onStart(mActivity);

            // Reached only if init and onStart did not throw.
            mInit = true;
        } catch (Exception e) {
            Log.d("Unity", "Countly CountlyInit Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Counly SDK's custom event without segment
     * 
     * @param eventName
     * @param count
     */
    public static void CountlyRecordEvent(String eventName, int count) {
        if (!mInit) {
            return;
        }
        try {
            Countly.sharedInstance().recordEvent(eventName, count);
        } catch (Exception e) {
            Log.d("Unity", "Countly CountlyRecordEvent Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Counly SDK's custom event without segment,but has sum
     * 
     * @param eventName
     * @param count
     * @param price
     */
    public static void CountlyRecordEvent(String eventName, int count, double price) {
        if (!mInit) {
            return;
        }
        try {
            Countly.sharedInstance().recordEvent(eventName, count, price);
        } catch (Exception e) {
            Log.d("Unity", "Countly CountlyRecordEvent Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Counly SDK's custom event with segment
     * 
     * @param eventName
     * @param segmentsJson
     * @param count
     */
    public static void CountlyRecordEvent(String eventName, String segmentsJson, int count) {
        if (!mInit) {
            return;
        }
        try {
            // segmentsJson must be a JSON object string; each value is stored as text, so
            // {"stage":2} becomes stage="2". Invalid or null JSON drops the event.
            JSONObject eventSegmentJson = new JSONObject(segmentsJson);
            Map<String, String> segment = new HashMap<String, String>();
            @SuppressWarnings({ "unchecked" })
            Iterator<String> itr = eventSegmentJson.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                segment.put(key, eventSegmentJson.getString(key));
            }
            Countly.sharedInstance().recordEvent(eventName, segment, count);
        } catch (Exception e) {
            Log.d("Unity", "Countly CountlyRecordEvent Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Counly SDK's custom event with segment,but still has sum
     * 
     * @param eventName
     * @param segmentsJson
     * @param count
     * @param sum
     */
    public static void CountlyRecordEvent(String eventName, String segmentsJson, int count, double sum) {
        if (!mInit) {
            return;
        }
        try {
            JSONObject eventSegmentJson = new JSONObject(segmentsJson);
            Map<String, String> segment = new HashMap<String, String>();
            @SuppressWarnings({ "unchecked" })
            Iterator<String> itr = eventSegmentJson.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                segment.put(key, eventSegmentJson.getString(key));
            }
            // Same parsing as the three-argument segment overload, with sum added to the recorded
            // event.
            Countly.sharedInstance().recordEvent(eventName, segment, count, sum);
        } catch (Exception e) {
            Log.d("Unity", "Countly CountlyRecordEvent Exception: " + Log.getStackTraceString(e));
        }
    }

    public static void SetEventQueneSizeToSend(int quene) {
        try {
            // Not gated by mInit; a call after init overrides the queue size of 1 set there.
            Countly.sharedInstance().setEventQueueSizeToSend(quene);
        } catch (Exception e) {
            Log.d("Unity", "Countly SetEventQueneSizeToSend Exception: " + Log.getStackTraceString(e));
        }
    }

    public static void SetLoggingEnable(boolean enable) {
        try {
            // Also ungated, so it can run before CountlyInit.
            Countly.sharedInstance().setLoggingEnabled(enable);
        } catch (Exception e) {
            Log.d("Unity", "Countly SetLoggingEnable Exception: " + Log.getStackTraceString(e));
        }
    }
}

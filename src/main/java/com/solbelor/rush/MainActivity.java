/*
 * Unity player activity whose lifecycle, new-intent and activity-result callbacks are all declared
 * native; the static initializer registers their implementations when the class loads.
 */
package com.solbelor.rush;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.unity3d.player.UnityPlayerActivity;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

public class MainActivity extends UnityPlayerActivity
{
    public static Handler mHandler;
    static { DtcLoader.registerNativesForClass(123, MainActivity.class); Hidden0.special_clinit_123_00(MainActivity.class); }
    /**
     * Native bodies replace UnityPlayerActivity's Java overrides, so any call to the superclass
     * versions is up to the native side.
     */
    protected native void onCreate(Bundle paramBundle);
    protected native void onRestart();
    protected native void onStart();
    protected native void onResume();
    protected native void onPause();
    protected native void onStop();
    public native void onDestroy();
    public native void onActivityResult(int resquestCode, int resultCode, Intent data);
    protected native void onNewIntent(Intent paramIntent);
}

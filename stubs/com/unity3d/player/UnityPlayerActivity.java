// Stand-in for Unity's player activity (the engine is not rebuilt here): an Activity whose
// onCreate makes itself the player's current activity, as Unity's does before the game runs.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}

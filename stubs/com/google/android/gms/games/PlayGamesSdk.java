// Stand-in for Play Games Services v2 (a sign-in service, not rebuilt here); see PlayGames.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    /**
     * Does nothing here; the library sets up Play Games Services.
     */
    public static void initialize(Context context) {
    }
}

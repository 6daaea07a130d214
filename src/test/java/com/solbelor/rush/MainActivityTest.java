/*
 * Drives MainActivity through a full lifecycle, including a new intent, a restart and an activity
 * result, checking that it registers itself as Unity's current activity and ends destroyed, then
 * checks the app label, theme and icon the manifest gives it.
 */
package com.solbelor.rush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Android checks that each lifecycle call reached Activity's own (SuperNotCalledException).
    @Test
    public void launchesAsTheUnityActivityWithTheAppsResources() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = controller.create().start().resume().get();
        assertSame(activity, UnityPlayer.currentActivity);

        // Exercises the re-entry path: a second intent while running, then stop and restart back
        // to resumed.
        controller.newIntent(new Intent("again")).pause().stop().restart().start().resume();
        // Called directly with arbitrary codes and a null intent; the test only needs it not to
        // throw.
        activity.onActivityResult(1, 2, null);
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());

        assertEquals(activity.getString(R.string.app_name), activity.getPackageManager()
                .getApplicationLabel(activity.getApplicationInfo()).toString());
        ActivityInfo info = activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(R.style.UnityThemeSelector, info.getThemeResource());
        assertEquals(R.mipmap.app_icon, activity.getApplicationInfo().icon);
    }
}

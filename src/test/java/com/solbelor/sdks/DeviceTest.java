/*
 * Tests SDKDevice on a launched activity: RestartApp must schedule the main activity and exit with
 * status 0, and with no activity given it must only exit. GetMetaDataValue must read the
 * manifest's metadata, and GetCountryCode the SIM's country. restartApp intercepts System.exit
 * through a temporary security manager, so the test process keeps running and can inspect the
 * alarm left behind.
 */
package com.solbelor.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.solbelor.rush.Host;
import com.solbelor.rush.MainActivity;
import com.solbelor.sdks.custom.SDKDevice;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = Host.launch().get();
    }

    /** Runs RestartApp with System.exit trapped; returns the exit status. */
    @SuppressWarnings("removal")
    private static int restartApp() {
        // A local SecurityException subclass carries the exit status out of checkExit to the catch
        // below.
        class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission keeps the manager from blocking anything but exit,
            // including restoring the previous manager in finally.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            SDKDevice.RestartApp();
            // Reached only if RestartApp returns without calling System.exit.
            throw new AssertionError("did not exit");
        } catch (Exit exit) {
            return exit.status;
        } finally {
            // Restored whatever happens, so later tests run without the trap.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void restartAppSchedulesTheActivityThenExits() {
        SDKDevice.create(activity);
        long now = System.currentTimeMillis();
        assertEquals(0, restartApp());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm must be a few milliseconds after the call and well under a second away, in
        // wall-clock RTC time.
        assertTrue(alarm.getTriggerAtMs() >= now + 9 && alarm.getTriggerAtMs() < now + 1000);
        assertTrue(shadowOf(alarm.operation).isActivity());
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void restartAppWithoutCreateOnlyExits() throws Exception {
        // Clears SDKDevice's static activity, as if create had never run, so RestartApp has
        // nothing to schedule.
        Host.reset(SDKDevice.class, "mActivity", null);
        assertEquals(0, restartApp());
        assertNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void metaDataValueIsTheManifestsStringOrNull() throws Exception {
        SDKDevice.create(activity);
        Bundle metaData = new Bundle();
        metaData.putString("unity.channel", "google");
        // Places the metadata in the shadow package manager's own package info, which the
        // application info lookup returns.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        assertEquals("google", SDKDevice.GetMetaDataValue("unity.channel"));
        assertNull(SDKDevice.GetMetaDataValue("unity.missing"));
    }

    @Test
    public void countryCodeIsTheSimsUpperCased() {
        SDKDevice.create(activity);
        // The SIM reports lower-case "de" and the bridge must return "DE".
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        assertEquals("DE", SDKDevice.GetCountryCode());
    }
}

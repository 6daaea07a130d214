/*
 * Helpers the tests and the start example share to stand where Android and Unity would: launch
 * starts the manifest's launcher activity with its permissions granted, bindMeasurementService
 * wires up the analytics service, and await pumps the main looper while background threads run.
 * messages and logged read back what the code under test wrote to Robolectric's ShadowLog, where
 * UnitySendMessage output sits under its own tag. field and reset reach private static state
 * through reflection so singletons can be put back between tests that share one sandbox.
 */
package com.solbelor.rush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What Android and Unity do around the app, for the start example and the tests. */
public final class Host {
    /**
     * Launches the manifest's launcher activity after doing what Android does and Robolectric
     * does not: grant the manifest's permissions. FA (Firebase Analytics) logs verbosely.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        ShadowLog.setLoggable("FA", Log.VERBOSE); // as: adb shell setprop log.tag.FA VERBOSE
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Grants every permission the manifest requests, so code that checks a permission at
        // startup sees it granted.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher intent's component; a manifest with no launcher
        // activity leaves launch null and fails here.
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume before returning the
        // controller.
        return Robolectric.buildActivity(activity, launch).setup();
    }

    /**
     * Binds the app's measurement service, as Android does and Robolectric does not. The service
     * starts Firebase Analytics, a singleton of the sandbox: do it once, where Firebase is used.
     */
    public static void bindMeasurementService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.google.android.gms.measurement.START").setClassName(app, AppMeasurementService.class.getName());
        // Registers the created service's binder for this intent, so a later bindService with it
        // connects to that instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(AppMeasurementService.class, bind).create().get().onBind(bind));
    }

    /** The messages delivered so far to object.method through UnitySendMessage. */
    public static List<String> messages(String object, String method) {
        // The trailing space separates method from payload: a log
        // "SDKGoogleCredential.OnGoogleLogin true" yields "true" for object SDKGoogleCredential
        // and method OnGoogleLogin, and longer method names sharing the prefix are not matched.
        String prefix = object + "." + method + " ";
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).map(msg -> msg.substring(prefix.length()))
                .collect(Collectors.toList());
    }

    /** Whether a log of tag holds text. */
    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    /** A private static field, to reach a bridge's state from a test. */
    public static Field field(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        // Needed because the field is private; static fields are then read and set with a null
        // target.
        field.setAccessible(true);
        return field;
    }

    /** Sets a static field, to reset a singleton's state between tests of one sandbox. */
    public static void reset(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        field(cls, name).set(null, value);
    }

    /** Runs the main looper and lets background work go on until done holds or millis pass. */
    public static boolean await(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // done is checked at least once even when millis is zero; with a supplier that never
        // holds, the call is a fixed wait that still runs queued main-thread work.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            // The pause lets background threads progress between looper runs.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}

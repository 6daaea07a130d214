/*
 * Drives the Firebase bridge in one Robolectric test: it launches the host activity, binds the
 * measurement service and creates SDKFirebase, then sends plain events, purchases and custom
 * events, some with malformed JSON. Each result is read back from the lines Firebase Analytics
 * logs under tag FA, and malformed calls are counted by their exception lines under tag Unity.
 */
package com.solbelor.sdks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solbelor.rush.Host;
import com.solbelor.sdks.firebase.SDKFirebase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Firebase Analytics is a singleton of the sandbox, started once: its jobs are tested together. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    /** The parameters of the event as Firebase Analytics logs it, once it has. */
    private static String event(String name) throws InterruptedException {
        // The prefix ends with ",params=", so a name that only starts with the wanted one
        // (level_end_x for level_end) never matches.
        String prefix = "Logging event: origin=app,name=" + name + ",params=";
        // The await result is ignored: on timeout no line matches, "" comes back, and the caller's
        // assertion fails with that empty text as its message.
        Host.await(10000, () -> Host.logged("FA", prefix));
        // Only the first matching line counts, so a second event of the same name is never seen
        // here.
        return ShadowLog.getLogsForTag("FA").stream().map(log -> log.msg).filter(msg -> msg.startsWith(prefix))
                .map(msg -> msg.substring(prefix.length())).findFirst().orElse("");
    }

    @Test
    public void eventsPurchasesAndCustomEventsAreLogged() throws Exception {
        Activity activity = Host.launch().get();
        Host.bindMeasurementService();
        SDKFirebase.create(activity);

        // Malformed JSON: expected to log no event and to leave one of the two SDKFirebase
        // Exception lines counted at the end.
        SDKFirebase.FirebaseLogEvent("broken", "{level", 1, 0.0);
        // With a sum of 0.0 no Sum parameter is expected, only Count=1.
        SDKFirebase.FirebaseLogEvent("no_sum", "{}", 1, 0.0);
        // The JSON's Count of 9 is expected to give way to the count argument 3, with 12.5 added
        // as Sum and level=5 passed through.
        SDKFirebase.FirebaseLogEvent("level_end", "{\"level\":5,\"Count\":9}", 3, 12.5);
        String levelEnd = event("level_end");
        assertTrue(levelEnd, levelEnd.contains("level=5") && levelEnd.contains("Count=3") && levelEnd.contains("Sum=12.5"));
        String noSum = event("no_sum");
        assertTrue(noSum.contains("Count=1") && !noSum.contains("Sum"));

        // An empty name is expected to log as purchase, with currency USD added.
        SDKFirebase.FirebaseLogPurchase("", "gems_100", "Gem pack", 4.99);
        SDKFirebase.FirebaseLogPurchase("bundle_buy", "gems_500", "Gem chest", 9.99);
        String purchase = event("purchase");
        assertTrue(purchase, purchase.contains("item_id=gems_100") && purchase.contains("item_name=Gem pack")
                && purchase.contains("price=4.99") && purchase.contains("currency=USD"));
        assertTrue(event("bundle_buy").contains("item_id=gems_500"));

        // A JSON array instead of an object is the second malformed call.
        SDKFirebase.FirebaseLogCustom("broken_custom", "[1]");
        SDKFirebase.FirebaseLogCustom("tutorial", "{\"step\":2,\"skipped\":false}");
        String tutorial = event("tutorial");
        assertTrue(tutorial, tutorial.contains("step=2") && tutorial.contains("skipped=false"));

        // events are logged in order: the malformed ones would be there by now
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.startsWith("SDKFirebase Exception")).count() == 2);
        assertFalse(Host.logged("FA", "name=broken"));
    }
}

/*
 * Checks SDKAdjust against the Adjust SDK by reading the SDK's own log lines. Before each test the
 * Adjust singleton and factory are torn down and SDKAdjust's mInited flag is cleared, because
 * static state survives between tests of one sandbox. SDKAdjust is then created again on a freshly
 * launched activity. The tests cover production versus sandbox start, how event parameters and
 * purchase revenue reach the package queue, rejection of malformed JSON, and that nothing tracked
 * before AdjustInit is kept.
 */
package com.solbelor.sdks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.solbelor.rush.Host;
import com.solbelor.sdks.adjust.SDKAdjust;

import java.util.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    private static final String TOKEN = "abcdefghijkl";

    @Before
    public void launch() throws Exception {
        Activity activity = Host.launch().get();
        Adjust.getDefaultInstance().teardown();
        AdjustFactory.teardown(activity);
        Host.reset(SDKAdjust.class, "mInited", false);
        SDKAdjust.create(activity);
    }

    /** The package the SDK's verbose log shows for an event token. */
    private static String eventPackage(String token) throws InterruptedException {
        // A one-element array lets the lambda store the match it found; the generic array creation
        // is unchecked.
        Optional<String>[] found = new Optional[1];
        Host.await(5000, () -> (found[0] = ShadowLog.getLogsForTag("Adjust").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("Path:      /event") && msg.contains(token)).findFirst()).isPresent());
        // An empty string when no package appeared within 5 s, so the contains checks fail cleanly
        // instead of throwing.
        return found[0].orElse("");
    }

    @Test
    public void initWithoutDebugStartsTheSdkInProduction() throws Exception {
        // The final argument selects the environment: false gives production here, true gives
        // sandbox below.
        SDKAdjust.AdjustInit(TOKEN, 0, 0, 0, 0, 0, false);
        assertTrue(Host.logged("Adjust", "Adjust is running in Production mode"));
        assertFalse(Host.logged("Adjust", "Sandbox"));
    }

    @Test
    public void eventsReachThePackageQueueWithTheirParameters() throws Exception {
        SDKAdjust.AdjustInit(TOKEN, 0, 0, 0, 0, 0, true);
        assertTrue(Host.logged("Adjust", "Adjust is running in Sandbox mode"));
        SDKAdjust.AdjustTrackEvent("abc123", "v1");
        SDKAdjust.AdjustTrackEventMap("map456", "{\"a\":1,\"b\":\"x\"}");
        SDKAdjust.AdjustTrackPurchase("buy789", 1.5, "EUR", "{\"sku\":\"gems\"}");
        SDKAdjust.AdjustTrackEventMap("bad000", "{not json");
        // Malformed or non-object JSON must be logged under the Unity tag and tracked as nothing.
        SDKAdjust.AdjustTrackPurchase("bad111", 1, "EUR", "[1]");

        assertTrue(eventPackage("abc123").contains("{\"Event_Value\":\"v1\"}"));
        String map = eventPackage("map456");
        assertTrue(map.contains("\"a\":\"1\"") && map.contains("\"b\":\"x\""));
        String purchase = eventPackage("buy789");
        // Revenue 1.5 shows as 1.50000 in the log; (?s) lets the patterns span the message's
        // lines.
        assertTrue(purchase.matches("(?s).*revenue\\s+1.50000.*") && purchase.matches("(?s).*currency\\s+EUR.*"));
        assertTrue(purchase.contains("{\"sku\":\"gems\"}"));
        assertTrue(Host.logged("Unity", "AdjustTrackEventMap Exception"));
        assertTrue(Host.logged("Unity", "AdjustTrackPurchase Exception"));
        assertFalse(Host.logged("Adjust", "bad000") || Host.logged("Adjust", "bad111"));
    }

    @Test
    public void resumeStartsTheSessionAndPauseEndsItNothingBeforeInit() throws Exception {
        // Both calls come before AdjustInit and must be dropped quietly: no "not initialized"
        // complaint and no early1 anywhere afterwards.
        SDKAdjust.AdjustTrackEvent("early1", "x");
        SDKAdjust.onResume();
        SDKAdjust.AdjustInit(TOKEN, 0, 0, 0, 0, 0, true);
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().noneMatch(log -> log.msg.contains("not initialized")));
        SDKAdjust.onResume();
        assertTrue(Host.await(5000, () -> Host.logged("Adjust", "Added package 1 (session)")));
        SDKAdjust.onPause();
        assertTrue(Host.await(5000, () -> Host.logged("Adjust", "Subsession end")));
        assertFalse(Host.logged("Adjust", "early1"));
    }
}

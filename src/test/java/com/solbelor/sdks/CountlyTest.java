/*
 * Runs SDKCountly against a CountlyServer on a free local port, which prints one line per request
 * it receives into received; the tests assert on those lines. Before each test the Countly
 * singleton is halted and SDKCountly's mInit flag cleared, since both persist between tests of one
 * sandbox, and the bridge is created again on a fresh activity. The tests cover a single session
 * per process, batching by queue size, a generated device id when none is given, each RecordEvent
 * overload, and events dropped before init or with bad segmentation.
 */
package com.solbelor.sdks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbelor.rush.Host;
import com.solbelor.sdks.countly.SDKCountly;

import countlyserver.CountlyServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import ly.count.android.sdk.Countly;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountlyTest {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private CountlyServer server;
    private String url;

    @Before
    public void launch() throws Exception {
        // Port 0 lets the server take any free port; the autoflushing stream makes each line
        // readable at once.
        server = new CountlyServer(0, new PrintStream(received, true));
        url = "http://127.0.0.1:" + server.port();
        Countly.sharedInstance().halt();
        Host.reset(SDKCountly.class, "mInit", false);
        SDKCountly.create(Host.launch().get());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Waits for line, then lets the SDK's sender finish its run: a request stored as it ends
     * waits for the SDK's next 60 s tick.
     */
    private boolean arrives(String line) throws InterruptedException {
        boolean arrived = Host.await(5000, () -> received.toString().contains(line));
        // This pause runs even after the line arrived, and the result still reports only whether
        // it arrived.
        Host.await(300, () -> false);
        return arrived;
    }

    @Test
    public void initWithDeviceIdBeginsOnceAndStopEnds() throws Exception {
        SDKCountly.SetLoggingEnable(true);
        SDKCountly.CountlyInit(url, "key1", "dev-1");
        // The second init must be ignored: no request ever carries key2.
        SDKCountly.CountlyInit(url, "key2", "dev-2");
        assertTrue(Countly.sharedInstance().isLoggingEnabled());
        assertTrue(arrives("begin_session app_key=key1 device_id=dev-1"));

        SDKCountly.SetEventQueneSizeToSend(2);
        SDKCountly.CountlyRecordEvent("first", 1);
        // With a queue size of two, one event alone stays queued; the second sends both together.
        Host.await(500, () -> false);
        assertFalse(received.toString().contains("key=first"));
        SDKCountly.CountlyRecordEvent("second", 1);
        assertTrue(received.toString(), arrives("event key=second"));
        assertTrue(received.toString().contains("event key=first count=1 sum=0.0 segmentation={} app_key=key1 device_id=dev-1"));

        SDKCountly.onStop();
        assertTrue(arrives("end_session app_key=key1 device_id=dev-1"));
        assertFalse(received.toString().contains("key2"));
    }

    @Test
    public void initWithoutDeviceIdBeginsWithAGeneratedOne() throws Exception {
        SDKCountly.CountlyRecordEvent("early", 1);
        SDKCountly.CountlyInit(url, "key3", "");
        assertTrue(arrives("begin_session app_key=key3 device_id="));
        // No request may end with an empty or null device_id.
        assertFalse(received.toString().matches("(?s).*device_id=(null|)\\n.*"));
        SDKCountly.CountlyRecordEvent("late", 1);
        assertTrue(arrives("event key=late"));
        assertFalse(received.toString().contains("early"));
    }

    @Test
    public void eachRecordEventOverloadSendsKeyCountSumAndSegmentation() throws Exception {
        SDKCountly.CountlyInit(url, "key4", "dev-4");
        assertTrue(arrives("begin_session app_key=key4"));
        SDKCountly.CountlyRecordEvent("plain", 2);
        SDKCountly.CountlyRecordEvent("priced", 3, 1.5);
        SDKCountly.CountlyRecordEvent("segmented", "{\"level\":7}", 4);
        SDKCountly.CountlyRecordEvent("both", "{\"item\":\"sword\"}", 5, 2.5);
        // Segmentation that is not valid JSON is logged under the Unity tag and the event is never
        // sent.
        SDKCountly.CountlyRecordEvent("broken", "{level", 1);
        assertTrue(arrives("event key=plain count=2 sum=0.0"));
        assertTrue(arrives("event key=priced count=3 sum=1.5"));
        assertTrue(arrives("event key=segmented count=4 sum=0.0 segmentation={\"level\":\"7\"}"));
        assertTrue(arrives("event key=both count=5 sum=2.5 segmentation={\"item\":\"sword\"}"));
        assertTrue(Host.logged("Unity", "Countly CountlyRecordEvent Exception"));
        assertFalse(received.toString().contains("broken"));
    }
}

/*
 * Tests YNRequestTrack against a local MockWebServer. RequestTrackUrl takes a JSON object or a
 * string holding trackUrl and keeps that URL's own query. It adds method, timestamp and each
 * non-null key, message, error and elapsedTime as query parameters, and the same call repeated is
 * not sent again. RequestTask runs on its own to show that its callback receives the success flag
 * and body for both 200 and 404 answers. Bad JSON must send nothing and log an error under
 * YNLog.TAG.
 */
package com.norderel.ysonetwork.NordeRel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private String trackJson(String path) throws Exception {
        return new JSONObject().put("trackUrl", server.url(path).toString()).toString();
    }

    /**
     * Waits at most 5 seconds; if nothing arrives, takeRequest returns null and getRequestUrl
     * throws, failing the test.
     */
    private HttpUrl nextRequestUrl() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
    }

    @Test
    public void trackUrlIsSentOnceWithItsParameters() throws Exception {
        server.enqueue(new MockResponse());
        // A second answer is queued so that a repeated send would be answered and recorded,
        // letting the null check below catch it.
        server.enqueue(new MockResponse());
        YNRequestTrack.RequestTrackUrl(trackJson("/track?id=1"), "show", "k1", "a b&c", false, 120L);
        HttpUrl url = nextRequestUrl();
        assertEquals("1", url.queryParameter("id"));
        assertEquals("show", url.queryParameter("method"));
        assertEquals("k1", url.queryParameter("key"));
        // The message is form-encoded, with the space as + and & as %26; the & on either side
        // shows it sits between other parameters.
        assertTrue(url.encodedQuery().contains("&message=a+b%26c&"));
        assertEquals("false", url.queryParameter("error"));
        assertEquals("120", url.queryParameter("elapsedTime"));
        assertTrue(Long.parseLong(url.queryParameter("timestamp")) > 0);

        YNRequestTrack.RequestTrackUrl(trackJson("/track?id=1"), "show", "k1", "a b&c", false, 120L);
        // Same URL and arguments again, and no request arrives within 500 ms.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));

        YNRequestTrack.RequestTrackUrl(new JSONObject(trackJson("/track?id=2")), "click", null, null, null, null);
        // With every optional value null, only method and timestamp follow the existing id, in
        // that order.
        assertEquals("[id, method, timestamp]", nextRequestUrl().queryParameterNames().toString());
    }

    private Object[] runTask(MockResponse answer) throws Exception {
        server.enqueue(answer);
        // Slot 0 holds the success flag and slot 1 the result; null in slot 0 means the callback
        // has not run yet.
        Object[] end = new Object[2];
        new YNRequestTrack.RequestTask(server.url("/t").toString(), (success, result, e) -> {
            end[0] = success;
            end[1] = result;
        }).execute();
        // The callback arrives through the main looper, so the looper is idled each round for up
        // to 5 seconds.
        for (long stop = System.currentTimeMillis() + 5000; end[0] == null && System.currentTimeMillis() < stop; ) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return end;
    }

    @Test
    public void requestTaskReportsAnswerAndFailure() throws Exception {
        Object[] ok = runTask(new MockResponse().setBody("tracked"));
        assertEquals(true, ok[0]);
        assertEquals("tracked", ok[1]);
        Object[] notFound = runTask(new MockResponse().setResponseCode(404).setBody("no such track"));
        assertEquals(false, notFound[0]);
        // A failed request still hands the body of the error answer to the callback.
        assertEquals("no such track", notFound[1]);
    }

    @Test
    public void badJsonSendsNothingAndLogsError() throws Exception {
        // The JSON string is cut off, so parsing fails and no request goes out.
        YNRequestTrack.RequestTrackUrl("{trackUrl: " + server.url("/bad"), "show", null, null, null, null);
        assertEquals(0, server.getRequestCount());
        // get(0) relies on the parse error being the first log entry under this tag in this test.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag(YNLog.TAG).get(0).type);
    }
}

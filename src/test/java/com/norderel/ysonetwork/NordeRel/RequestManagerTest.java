/*
 * Drives YNRequestManager's GET, POST and ad-video requests against a local MockWebServer,
 * checking both what reaches the server and what the JSON handler receives. The handler stores
 * either the parsed JSONObject or the failure's Throwable in a one-slot array. awaitAnswer polls
 * that slot while idling the Robolectric main looper, so callbacks queued for the main thread get
 * to run. Because the ad request names its own host, the test routes it through the server acting
 * as an HTTPS proxy and trusts a certificate issued for that name.
 */
package com.norderel.ysonetwork.NordeRel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.params.ConnRoutePNames;

import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A one-element array lets the anonymous handler write the result; null means no callback has
     * fired yet.
     */
    private final Object[] answer = new Object[1];
    private final JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            answer[0] = response;
        }

        // Two onFailure overloads are overridden, one for a JSON error body and one for a
        // plain-text body, so either kind of failure fills the slot.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            answer[0] = throwable;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            answer[0] = throwable;
        }
    };

    @After
    public void stopServer() throws Exception {
        // Removes the proxy set on the shared static client, so later tests in this class connect
        // straight to the server.
        YNRequestManager.mClient.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        server.shutdown();
    }

    /**
     * Returns as soon as a callback has filled the slot, or null once millis pass; a 500 ms wait
     * gives about 25 rounds of idling plus a 20 ms sleep.
     */
    private Object awaitAnswer(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer[0];
    }

    @Test
    public void adRequestPostsRequestInfoToAdServer() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api-ssp.adnetwork.example").build();
        // Passing true makes the server act as a proxy, so it accepts a CONNECT before switching
        // the socket to TLS.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        // This first answer serves the CONNECT tunnel and then upgrades the socket to TLS; the
        // second answer serves the POST sent through it.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(new MockResponse().setBody("{\"ad\":\"video-1\"}"));
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) creates an empty store, so the only certificate it trusts is the test
        // one added next.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ad-server", certificate.certificate());
        YNRequestManager.mClient.setProxy("127.0.0.1", server.getPort());
        YNRequestManager.mClient.setSSLSocketFactory(new MySSLSocketFactory(trustStore));

        YNRequestManager.RequestAdVideo(YNManager.e_Type.rewarded, "placement-3", handler);

        assertEquals("video-1", ((JSONObject) awaitAnswer(10000)).getString("ad"));
        // The tunnel set-up is recorded first, so the ad POST is the second request taken.
        assertEquals("CONNECT", server.takeRequest().getMethod());
        RecordedRequest request = server.takeRequest();
        // The enum value rewarded supplies the path segment, and the request info from
        // GetRequestPost travels as the JSON body.
        assertEquals("POST /v1/sdk/rewarded?isMediation=true HTTP/1.1", request.getRequestLine());
        assertEquals("placement-3", new JSONObject(request.getBody().readUtf8()).getString("placementId"));
    }

    @Test
    public void getHandsOnTheServersJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"config\":7}"));
        YNRequestManager.RequestGet(server.url("/config").toString(), handler);
        assertEquals(7, ((JSONObject) awaitAnswer(10000)).getInt("config"));
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void postSendsJsonBodyAndHandsOnTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        YNRequestManager.RequestPost(server.url("/event").toString(), new JSONObject("{\"name\":\"show\"}"), handler);
        assertEquals(true, ((JSONObject) awaitAnswer(10000)).getBoolean("ok"));
        RecordedRequest request = server.takeRequest();
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("show", new JSONObject(request.getBody().readUtf8()).getString("name"));
    }

    @Test
    public void urlThatIsNotHttpIsIgnored() throws Exception {
        // Neither URL uses http or https, and a null result after 500 ms shows that neither call
        // reached a callback.
        YNRequestManager.RequestGet("ftp://127.0.0.1/config", handler);
        YNRequestManager.RequestPost("file:///event", new JSONObject(), handler);
        assertNull(awaitAnswer(500));
    }
}

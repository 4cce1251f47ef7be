/*
 * Tests OkHttpStack by running Volley requests through BasicNetwork against a StubServer. setUp
 * registers an "echo" handler that returns the request's method, content type, session header,
 * query parameter x and body as a map. It also registers a "slow" handler that answers after 1.5
 * s. It then stores the stub's url in the OkHttpStack.SERVER_PROPERTY system property, and
 * tearDown clears that property before stopping the server. Both tests request other hosts, so
 * they pass only if the stack sends its requests to the address in that property.
 */
package in.co.dradatro.app.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import stub.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OkHttpStackTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0);
        // The handler reads headers by lowercase name. The request sends them as "X-Session" and
        // "Content-Type", so the assertions need the stub's header map to match those lowercase
        // keys.
        server.on("echo", req -> {
            Map<String, String> out = new LinkedHashMap<>();
            out.put("method", req.method);
            out.put("type", req.headers.get("content-type"));
            out.put("session", req.headers.get("x-session"));
            out.put("x", req.query.get("x"));
            out.put("body", req.body);
            return out;
        });
        // The 1500 ms sleep is far longer than the 200 ms timeout set in
        // retryPolicyTimeoutApplies, so that request gives up before this answer is written.
        server.on("slow", req -> {
            Thread.sleep(1500);
            return "late";
        });
        System.setProperty(OkHttpStack.SERVER_PROPERTY, server.url());
    }

    @After
    public void tearDown() {
        // The property is cleared so that later tests in the same JVM do not get the address of a
        // server that is about to stop.
        System.clearProperty(OkHttpStack.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void postGoesToServerWithBodyTypeAndHeaders() throws Exception {
        // Both listeners are null because performRequest is called directly here, not through a
        // queue, so no response is ever delivered to them.
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://a.shop.example/V1.6/api/echo?x=7", null, null) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Session", "abc");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return "{\"request\":{\"a\":1}}".getBytes(StandardCharsets.UTF_8);
            }
        };
        // BasicNetwork calls the stack, applies the request's retry policy and returns the raw
        // response, blocking until it is done.
        NetworkResponse response = new BasicNetwork(new OkHttpStack()).performRequest(request);

        assertEquals(200, response.statusCode);
        // The echoed map comes back as JSON text, so the bytes are decoded as UTF-8 and parsed
        // before each field is checked.
        JsonObject echo = JsonParser.parseString(new String(response.data, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("POST", echo.get("method").getAsString());
        assertEquals("application/json; charset=utf-8", echo.get("type").getAsString());
        assertEquals("abc", echo.get("session").getAsString());
        assertEquals("7", echo.get("x").getAsString());
        assertEquals("{\"request\":{\"a\":1}}", echo.get("body").getAsString());
        assertTrue(response.headers.get("Content-Type").startsWith("application/json"));
    }

    @Test
    public void retryPolicyTimeoutApplies() throws Exception {
        StringRequest request = new StringRequest(Request.Method.GET, "https://a.shop.example/slow", null, null);
        // The policy is a 200 ms timeout, zero retries and backoff 1. The first socket timeout is
        // therefore not retried, and BasicNetwork throws TimeoutError long before the slow handler
        // answers.
        request.setRetryPolicy(new DefaultRetryPolicy(200, 0, 1f));
        try {
            new BasicNetwork(new OkHttpStack()).performRequest(request);
            // This line runs only if a response came back instead of a timeout.
            fail("expected a timeout");
        } catch (TimeoutError expected) {
        }
    }
}

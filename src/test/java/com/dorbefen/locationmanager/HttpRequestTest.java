/*
 * Robolectric tests of HttpRequest, a Volley request built from a method, URL, JSON body,
 * JSONObject of headers and two listeners. One test sends it through a real RequestQueue to a
 * local JDK HttpServer; the others call parseNetworkResponse directly with canned statuses and
 * bodies. In each case the test expects exactly one Bundle on the default EventBus per parsed
 * response, collected by onEvent between @Before and @After.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.ExecutorDelivery;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * A thread-safe list, because in the end-to-end test EventBus delivers on Volley's network
     * thread while the test thread reads the list.
     */
    private final List<Bundle> posted = new CopyOnWriteArrayList<>();

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(Bundle event) {
        posted.add(event);
    }

    private static HttpRequest request() {
        // Listeners are null because these requests are never queued, only parsed.
        return new HttpRequest(Request.Method.GET, "http://127.0.0.1/", null, new JSONObject(), null, null);
    }

    private static Response<JSONObject> reply(int status, String body) {
        // A null body stays null, so the 204 case parses a response with no data at all.
        byte[] data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        return request().parseNetworkResponse(new NetworkResponse(status, data, Collections.emptyMap(), false));
    }

    @Test
    public void postsToServerWithHeadersAndParsesJsonReply() throws Exception {
        // Port 0 lets the OS choose a free port, read back through getAddress when building the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> received = new CopyOnWriteArrayList<>();
        // The handler records the X-Token header and the raw request body, then answers 201 with a
        // small JSON object.
        server.createContext("/locations", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("X-Token"));
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"saved\":3}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // One network thread, no cache, and delivery on a plain executor, so the future completes
        // without Android's main looper.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1,
                new ExecutorDelivery(Executors.newSingleThreadExecutor()));
        queue.start();
        try {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
            // The headers JSONObject becomes real request headers, which the server sees as
            // X-Token.
            queue.add(new HttpRequest(Request.Method.POST, url, new JSONObject().put("uuid", "a1"),
                    new JSONObject().put("X-Token", "secret"), future, future));

            // get waits up to 10 seconds; the 201 reply body parses as JSON, so saved reads 3.
            assertEquals(3, future.get(10, TimeUnit.SECONDS).getInt("saved"));
            assertEquals("secret", received.get(0));
            assertEquals("a1", new JSONObject(received.get(1)).getString("uuid"));
            assertEquals(1, posted.size());
        } finally {
            queue.stop();
            server.stop(0);
        }
    }

    @Test
    public void successStatusesGiveJsonOrEmptyObject() throws Exception {
        // Traced: 200 with JSON gives that object; 201 with non-JSON text, 204 with no body and
        // 401 with an empty body each give an empty JSONObject, so these statuses count as
        // success.
        assertEquals(1, reply(200, "{\"a\":1}").result.getInt("a"));
        assertEquals(0, reply(201, "not json").result.length());
        assertEquals(0, reply(204, null).result.length());
        assertEquals(0, reply(401, "").result.length());
        // Four parses, four Bundles, one for each response whatever its status or body.
        assertEquals(4, posted.size());
    }

    @Test
    public void otherStatusIsErrorCarryingStatus() {
        // 500 gives an error response whose message ends with the status, and a Bundle is still
        // posted.
        Response<JSONObject> response = reply(500, "{\"error\":\"down\"}");
        assertTrue(!response.isSuccess() && response.error.getMessage().endsWith("500"));
        assertEquals(1, posted.size());
    }
}

/*
 * Volley JSON request that sends caller-supplied headers, uses a 20-second timeout with no
 * retries, and tags itself with its URL. On every network response it first posts a Bundle on the
 * default EventBus holding the status code, a true flag and any body text. It then maps 200, 201,
 * 204 and 401 to success with a parsed JSON object, which is empty when the body is missing or not
 * JSON. Every other status becomes a VolleyError.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    private static final String logTag = LocationStrings.decode("");

    private JSONObject headers;

    public HttpRequest(int method, String url, JSONObject params, JSONObject headers, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
        // The initial timeout is 20000 ms with zero retries, so a failed attempt is reported at
        // once; the backoff multiplier has no effect without retries.
        RetryPolicy policy = new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(policy);
        // Using the URL as the tag lets pending requests for the same URL be cancelled together
        // through the queue's tag-based cancel.
        setTag(url);
        // Must be non-null, because getHeaders iterates it without a null check.
        this.headers = headers;
    }
    /**
     * @return A map of the headers
     **/
    @Override
    public Map getHeaders() {
        // Builds a new map on each call by copying every JSON key with its value read as a string;
        // if a lookup throws, copying stops and only the keys gathered so far are sent.
        Map<String, String> h = new HashMap();

        String k;
        Iterator<String> keys = this.headers.keys();
        try {
            while (keys.hasNext()) {
                k = keys.next();
                if (k != null)  { h.put(k, this.headers.getString(k)); }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return h;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.info(LocationStrings.decode("")+ response.statusCode);
        // Stays null when the response has no body, and the later branches rely on that.
        String data = null;
        Bundle event = new Bundle();
        event.putString(LocationStrings.decode(""), LocationStrings.decode(""));
        event.putInt(LocationStrings.decode(""), response.statusCode);
        event.putBoolean(LocationStrings.decode(""), true);

        if (response.data != null) {
            // Bytes are decoded with the platform default charset.
            data = new String(response.data);
            event.putString(LocationStrings.decode(""), data);
        }
        // Posted before the status is judged, so subscribers see every response, including errors.
        EventBus.getDefault().post(event);
        Response res;
        // Treat 200, 201, 204 and 401 responses as success.
        if ((response.statusCode == 200) || (response.statusCode == 201) || (response.statusCode == 204) || (response.statusCode == 401)) {
            // Starts as an empty object, so a 204 or a blank body still yields success.
            JSONObject json = new JSONObject();
            if (data != null && data.length() > 0) {
                try {
                    json = new JSONObject(data);
                } catch (JSONException e) {
                    // Request was successful but response was not JSON.
                    TSLog.warn(LocationStrings.decode(""));
                }
            }
            res = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } else {
            // The error message includes the status code only when a body was present.
            if (data != null) {
                TSLog.error(LocationStrings.decode(""));
                Log.i(LocationStrings.decode(""), data);
                res = Response.error(new VolleyError(LocationStrings.decode("")+response.statusCode));
            } else {
                res = Response.error(new VolleyError(LocationStrings.decode("")));
            }
        }
        return res;
    }
}

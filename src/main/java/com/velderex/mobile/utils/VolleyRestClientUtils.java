/*
 * Builds Volley requests for JSON endpoints, image downloads and outside services. Every request
 * goes through add() onto the application's shared queue with a 30-second timeout and no retries.
 * The get and post overloads resolve the url through fullUrl and can attach the session. They then
 * wrap the call in JsonRequest, which parses the body on a worker thread and routes it to the
 * handler's onSuccess, onJSONError or onFailure. Requests tagged in get can be dropped together
 * through cancelAllRequest.
 */
package com.velderex.mobile.utils;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.callback.GetImageCallback;
import com.velderex.mobile.data.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Requests on the app's Volley queue. A url that starts with "http" is used as given; any other
 * url is a path under the API base (R.string.api_base_url). Results reach the handler on the main
 * thread.
 */
public class VolleyRestClientUtils {

    /**
     * Timeout per attempt in milliseconds; add() pairs it with zero retries.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Marks the parts of a multipart body; the same value goes into the Content-Type header and
     * into writeMultipart, so the two stay in step.
     */
    private static final String BOUNDARY = "VeldeRexBoundary";

    /**
     * Uncached, without session, at normal priority.
     */
    public static void get(String url, Object tag, RequestParams params, JsonHttpResponseHandler handler) {
        get(url, tag, params, false, false, false, handler);
    }

    public static void get(String url, Object tag, RequestParams params, boolean shouldCache, boolean withSession,
                           JsonHttpResponseHandler handler) {
        get(url, tag, params, shouldCache, withSession, false, handler);
    }

    /**
     * withSession adds the signed-in user's session_id unless params already hold one;
     * highPriority puts the request ahead of normal ones in the queue.
     */
    public static void get(String url, Object tag, RequestParams params, boolean shouldCache, boolean withSession,
                           boolean highPriority, JsonHttpResponseHandler handler) {
        // Runs before params.toString() so that an added session_id also lands in the query
        // string.
        addSession(params, withSession);
        String query = params.toString();
        String fullUrl = fullUrl(url);
        // Example: url "feed?type=1" with query "page=2" becomes base + "/feed?type=1&page=2"; a
        // url without '?' gets the query after a '?' instead.
        if (!query.isEmpty()) fullUrl += (fullUrl.contains("?") ? "&" : "?") + query;
        // GET carries its parameters in the url, so the request gets no params and sends no body.
        JsonRequest request = new JsonRequest(Request.Method.GET, fullUrl, null, highPriority, handler);
        request.setShouldCache(shouldCache);
        // cancelAllRequest matches on this tag.
        request.setTag(tag);
        add(request);
    }

    public static void post(String url, RequestParams params, boolean shouldCache, boolean withSession,
                            JsonHttpResponseHandler handler) {
        addSession(params, withSession);
        // JsonRequest keeps a reference to params and builds the body from them when Volley sends
        // the request. No tag is set here, so cancelAllRequest does not reach posts.
        JsonRequest request = new JsonRequest(Request.Method.POST, fullUrl(url), params, false, handler);
        request.setShouldCache(shouldCache);
        add(request);
    }

    /**
     * A post with the params exactly as given.
     */
    public static void postEksternal(String url, RequestParams params, JsonHttpResponseHandler handler) {
        post(url, params, false, false, handler);
    }

    /**
     * A get to an outside service: scheme://authority/path[0]/path[1]...?params.
     */
    public static void getExternalUrl(String scheme, String authority, String[] path, RequestParams params,
                                      JsonHttpResponseHandler handler) {
        // Uri.Builder percent-encodes each path segment and query value, so raw values can be
        // passed in.
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority);
        for (String segment : path) {
            builder.appendPath(segment);
        }
        for (Map.Entry<String, String> entry : params.params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        JsonRequest request = new JsonRequest(Request.Method.GET, builder.build().toString(), null, false, handler);
        request.setShouldCache(false);
        add(request);
    }

    /**
     * Downloads an image into the FileCache file for its url and hands back the file's path.
     */
    public static void getImage(final String url, final GetImageCallback callback) {
        // A plain Request rather than a JsonRequest, because the raw response bytes are needed,
        // not text.
        Request<String> request = new Request<String>(Request.Method.GET, fullUrl(url), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(message(error));
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread, so the file write stays off the main thread; an
                // existing file for the url is truncated and rewritten.
                File file = new FileCache(VeldeRexApp.getInstance()).getFile(url);
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(response.data);
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // A failed write becomes a VolleyError, so the caller hears of it through
                    // onError, as with a network failure.
                    return Response.error(new VolleyError(e));
                }
                // A null cache entry stores nothing in Volley's cache, matching
                // setShouldCache(false).
                return Response.success(file.getAbsolutePath(), null);
            }

            @Override
            protected void deliverResponse(String path) {
                callback.onSuccess(path);
            }
        };
        request.setShouldCache(false);
        add(request);
    }

    public static void cancelAllRequest(Object tag) {
        // Cancels queued and running requests carrying this tag; the handlers of cancelled
        // requests are not called.
        VeldeRexApp.getInstance().getVolleyRequestQueue().cancelAll(tag);
    }

    private static void add(Request<?> request) {
        // 30 s per attempt, 0 retries, backoff multiplier 1: a request that times out fails at
        // once instead of being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        VeldeRexApp.getInstance().getVolleyRequestQueue().add(request);
    }

    private static String fullUrl(String url) {
        // Any url beginning with "http" counts as absolute, https included.
        if (url.startsWith("http")) return url;
        String base = VeldeRexApp.getInstance().getString(R.string.api_base_url);
        // Joins base and path with exactly one slash: base "api/" with "/feed" and base "api" with
        // "feed" both give "api/feed".
        if (base.endsWith("/") && url.startsWith("/")) return base + url.substring(1);
        if (!base.endsWith("/") && !url.startsWith("/")) return base + "/" + url;
        return base + url;
    }

    private static void addSession(RequestParams params, boolean withSession) {
        // A session_id already in params wins; with no signed-in session the params stay as they
        // are.
        if (!withSession || params.params.containsKey("session_id")) return;
        Session session = VeldeRexApp.getInstance().getSession();
        if (session != null) params.put("session_id", session.getSession());
    }

    private static String message(VolleyError error) {
        // Some Volley errors, such as timeouts, carry no message, so toString() is used instead
        // and the caller still gets text.
        return error.getMessage() != null ? error.getMessage() : error.toString();
    }

    /**
     * Parses the body off the main thread: a JSON object or array is delivered as such, any other
     * body as its text.
     */
    private static class JsonRequest extends Request<Object> {
        /**
         * Null for GET requests, whose parameters are already in the url.
         */
        private final RequestParams params;
        private final boolean highPriority;
        private final JsonHttpResponseHandler handler;

        JsonRequest(int method, String url, RequestParams params, boolean highPriority,
                    final JsonHttpResponseHandler handler) {
            // Status 0 with null headers and data marks an error that had no HTTP response, such
            // as a timeout or no connection.
            super(method, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        handler.onFailure(message(error), response.statusCode, response.headers, response.data);
                    } else {
                        handler.onFailure(message(error), 0, null, null);
                    }
                }
            });
            this.params = params;
            this.highPriority = highPriority;
            this.handler = handler;
        }

        @Override
        public Priority getPriority() {
            // Volley's queue takes higher-priority requests first and keeps arrival order within
            // one priority.
            return highPriority ? Priority.HIGH : Priority.NORMAL;
        }

        @Override
        protected Map<String, String> getParams() {
            // For POST, Volley form-encodes this map into the body; a null map gives no body.
            return params != null ? params.params : null;
        }

        @Override
        public String getBodyContentType() {
            // Multipart only when a file is attached; otherwise Volley's default form-urlencoded
            // type.
            if (params != null && params.hasFiles()) return "multipart/form-data; boundary=" + BOUNDARY;
            return super.getBodyContentType();
        }

        @Override
        public byte[] getBody() throws com.android.volley.AuthFailureError {
            // Without files, the body is the default form encoding of getParams().
            if (params == null || !params.hasFiles()) return super.getBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                params.writeMultipart(out, BOUNDARY);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        }

        @Override
        protected Response<Object> parseNetworkResponse(NetworkResponse response) {
            String body;
            try {
                // The charset comes from the Content-Type header, with UTF-8 when the header names
                // none.
                body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // For a charset name the platform does not know, the platform's default charset is
                // used.
                body = new String(response.data);
            }
            Object parsed = body;
            try {
                // nextValue reads only the first JSON value. A bare word such as "ok" parses to a
                // String, and an empty body throws, so both stay plain text.
                Object value = new JSONTokener(body).nextValue();
                if (value instanceof JSONObject || value instanceof JSONArray) parsed = value;
            } catch (JSONException e) {
            }
            // Cache headers are parsed so that requests with shouldCache set can be answered from
            // Volley's cache.
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(Object response) {
            // Plain text goes to onJSONError, so a successful response whose body is not a JSON
            // object or array is reported there.
            if (response instanceof JSONObject) {
                handler.onSuccess((JSONObject) response);
            } else if (response instanceof JSONArray) {
                handler.onSuccess((JSONArray) response);
            } else {
                handler.onJSONError((String) response);
            }
        }
    }
}

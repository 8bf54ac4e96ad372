/*
 * Issues HTTP GET requests over one shared OkHttp client and routes each outcome to the callbacks
 * held in a ResponseHandler. A RequestBuilder collects the URL, query parameters, headers and
 * timeouts, and prepare then derives the client, the final URL and the request, in that order,
 * because the request needs the URL built first. executeAsync reads the whole body on OkHttp's
 * worker thread and posts the buffered response to the main thread, where dispatchResponse picks
 * one callback. getSync does the same work entirely on the calling thread.
 */
package com.calletro.vpn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AioHttp {
    /**
     * Every builder that sets no timeout uses this client; builders that set one derive their own
     * with newBuilder, which in OkHttp keeps the same connection pool and dispatcher.
     */
    static final okhttp3.OkHttpClient client;
    // callbacks touch views, so they are delivered on the main thread
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        // Lets OkHttp retry a request on its own after a connection failure before it reports an
        // error.
        builder.retryOnConnectionFailure(true);
        client = builder.build();
    }

    public static RequestBuilder builderForUrl(String url) {
        return new RequestBuilder(url);
    }

    /**
     * Holds mutable state for one request. Each prepare call rebuilds the client, URL and request
     * from the current fields, so a change made between sends takes effect on the next send. Query
     * parameters accumulate across getAsyncWithParams and getSync calls on the same instance.
     */
    public static class RequestBuilder {

        /**
         * Timeouts are in milliseconds; null means the shared client's value is kept.
         */
        public Integer writeTimeout;
        public Integer readTimeout;
        public Integer connectTimeout;
        /**
         * Maps a header name to its value; each entry becomes one request header.
         */
        Map<String, String> headers = new HashMap<>();
        boolean cacheEnabled = false;
        String url;
        Map<String, String> queryParams = new HashMap<>();
        /**
         * request, httpUrl and client are outputs of prepare and are valid only after it has run.
         */
        okhttp3.Request request;
        okhttp3.HttpUrl httpUrl;
        okhttp3.OkHttpClient client;

        public RequestBuilder() {
        }

        public RequestBuilder(String url) {
            this.url = url;
        }

        public RequestBuilder setAllTimeouts(int timeout) {
            // For example, setAllTimeouts(15000) gives 15-second connect, read and write timeouts.
            this.connectTimeout = this.readTimeout = this.writeTimeout = timeout;

            return this;
        }

        public RequestBuilder addQueryParam(String key, Object value) {
            // A null value becomes an empty parameter, so key "q" with null yields "?q=". A
            // repeated key replaces the earlier value, because the map holds one value per key.
            queryParams.put(key, (value == null ? "" : value.toString()));
            return this;
        }

        public RequestBuilder setTimeout(int timeout) {
            setAllTimeouts(timeout);
            return this;
        }

        public RequestBuilder enableCache() {
            cacheEnabled = true;
            return this;
        }

        private void buildClient() {
            // With no timeout set, the shared client is reused as it is. Setting any one timeout
            // forces a derived client, and the timeouts left unset keep the shared client's
            // values.
            if (connectTimeout == null && readTimeout == null && writeTimeout == null) {
                client = AioHttp.client;
            } else {

                okhttp3.OkHttpClient.Builder builder = AioHttp.client.newBuilder();
                if (connectTimeout != null) {
                    builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
                }
                if (readTimeout != null) {
                    builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
                }
                if (writeTimeout != null) {
                    builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
                }
                client = builder.build();
            }
        }

        private void buildRequest() {
            okhttp3.Request.Builder builder =
                    new okhttp3.Request.Builder();
            // httpUrl must already be built here, which is why prepare calls buildUrl before
            // buildRequest.
            builder.url(httpUrl);
            builder.get();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.addHeader(e.getKey(), e.getValue());
            }
            request = builder.build();
        }

        private void buildUrl() {
            // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, and that
            // exception escapes prepare to the caller.
            okhttp3.HttpUrl.Builder uriBuilder =
                    okhttp3.HttpUrl.get(url).newBuilder();
            if (queryParams != null) {
                for (Map.Entry<String, String> param : queryParams.entrySet()) {
                    uriBuilder.addQueryParameter(param.getKey(), param.getValue());
                }
            }
            httpUrl = uriBuilder.build();
        }

        /**
         * Order matters: buildRequest reads httpUrl, which only buildUrl sets.
         */
        public void prepare() {
            buildClient();
            buildUrl();
            buildRequest();
        }

        public void executeAsync(final ResponseHandler callback) {
            prepare();
            // enqueue runs the call on OkHttp's worker threads, so both callbacks below run off
            // the main thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    final okhttp3.Response buffered;
                    try {
                        // The body is read completely here, on the worker thread, into an
                        // in-memory copy. The original response can then be closed, and the
                        // handlers on the main thread never read from the network.
                        buffered = response.newBuilder().body(okhttp3.ResponseBody.create(
                                response.body().bytes(), response.body().contentType())).build();
                    } catch (IOException e) {
                        // the body could not be read: the caller hears of it as a failure
                        onFailure(call, e);
                        return;
                    } finally {
                        // Runs on both paths, so the network response is closed whether or not the
                        // copy succeeded.
                        response.close();
                    }
                    // Posting moves dispatch to the main thread, as the field comment requires.
                    mainHandler.post(() -> handleResponse(buffered, callback));
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Without a failure callback, a transport error is reported to no one.
                    if (callback.failureCallback != null) {
                        mainHandler.post(() -> callback.failureCallback.onFailure());
                    }
                }
            });
        }

        /**
         * Closes the response after dispatch, even if a callback throws. A stream handed to
         * onStream is therefore usable only until that callback returns.
         */
        public void handleResponse(okhttp3.Response response, ResponseHandler callback) {
            try {
                dispatchResponse(response, callback);
            } finally {
                response.close();
            }
        }

        public void dispatchResponse(okhttp3.Response response, ResponseHandler callback) {
            // Only status 200 counts as success; a 201 or a 204, for example, reaches the failure
            // callback.
            if (response.code() != 200) {
                if (callback.failureCallback != null) {
                    callback.failureCallback.onFailure();
                }
                return;
            }
            // Callbacks take precedence in this order: stream, then JSON, then string. Only the
            // first one that is set is called.
            if (callback.streamCallback != null) {
                callback.streamCallback.onStream(response.body().byteStream());
                return;
            }

            String responseBodyStr = null;
            try {
                // For the buffered copy made in executeAsync, this reads from memory rather than
                // from the network.
                responseBodyStr = response.body().string();
            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
                if (callback.failureCallback != null) {
                    callback.failureCallback.onFailure();
                }
                return;
            }
            if (callback.jsonCallback != null) {
                try {
                    // An empty or whitespace-only body with a JSON callback is only logged;
                    // neither the JSON callback nor the failure callback is called.
                    if (responseBodyStr == null
                            || responseBodyStr.trim().equals("")) {
                        Log.d("AioHttp", "JSONObject empty");
                    } else {
                        // A body that is not a JSON object, such as the top-level array "[1,2]",
                        // throws JSONException and goes to the failure callback.
                        JSONObject responseJson = new JSONObject(responseBodyStr);
                        callback.jsonCallback.onJson(responseJson);
                    }
                } catch (JSONException e) {
                    Log.e("AioHttp", "JSONException err", e);
                    if (callback.failureCallback != null) {
                        callback.failureCallback.onFailure();
                    }
                }
            } else if (callback.stringCallback != null) {
                // Unlike the JSON path, an empty body is passed on here as "".
                callback.stringCallback.onString(responseBodyStr);
            }
        }

        /**
         * Replaces any URL given to the constructor.
         */
        public void getAsync(String url, ResponseHandler callback) {
            this.url = url;
            executeAsync(callback);
        }

        public void getAsyncWithParams(String url, Map<String, String> params, ResponseHandler callback) {
            this.url = url;
            // Adds to the parameters from earlier calls rather than replacing them.
            queryParams.putAll(params);
            executeAsync(callback);
        }

        /**
         * Blocks the calling thread and runs the callbacks on it, not on the main thread. Android
         * forbids network calls on the main thread, so this must be called from a background
         * thread.
         */
        public void getSync(String url, Map<String, String> params, ResponseHandler callback) {
            this.url = url;
            queryParams.putAll(params);
            prepare();
            try {
                // execute throws IOException for transport failures, which are handled below. HTTP
                // error statuses arrive as a normal response and are handled by dispatchResponse.
                okhttp3.Response response = client.newCall(request).execute();
                handleResponse(response, callback);

            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
                if (callback.failureCallback != null) {
                    callback.failureCallback.onFailure();
                }
            }
        }

        public RequestBuilder setRetry(int maxRetries, int delayMs) {
            applyRetry(maxRetries, delayMs);
            return this;
        }

        public RequestBuilder applyRetry(int maxRetries, int delayMs) {
            return this;
        }

    }

    /**
     * A builder made here has no URL, so it must get one through getAsync, getAsyncWithParams or
     * getSync before prepare runs.
     */
    public static AioHttp.RequestBuilder builder() {
        return new RequestBuilder();
    }
}

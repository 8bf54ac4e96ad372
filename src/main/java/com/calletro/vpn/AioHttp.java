package com.calletro.vpn;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AioHttp {
    static final i.a0 client;

    static {
        i.a0.a builder = new i.a0.a();
        builder.c(true);
        client = builder.a();
    }

    public static RequestBuilder builderForUrl(String url) {
        return new RequestBuilder(url);
    }

    public static class RequestBuilder {

        public Integer writeTimeout;
        public Integer readTimeout;
        public Integer connectTimeout;
        Map<String, String> formFields = new HashMap<>();
        boolean cacheEnabled = false;
        String url;
        Map<String, String> queryParams = new HashMap<>();
        i.c0 body;
        i.x request;
        i.a0 client;

        public RequestBuilder() {
        }

        public RequestBuilder(String url) {
            this.url = url;
        }

        public RequestBuilder setAllTimeouts(int timeout) {
            this.connectTimeout = this.readTimeout = this.writeTimeout = timeout;

            return this;
        }

        public RequestBuilder addQueryParam(String key, Object value) {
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
            if (!cacheEnabled) {
                client = AioHttp.client;
            } else {

                i.a0.a builder = new i.a0.a();
                if (connectTimeout != null) {
                    builder.b(connectTimeout, TimeUnit.MILLISECONDS);
                }
                if (readTimeout != null) {
                    builder.H(readTimeout, TimeUnit.MILLISECONDS);
                }
                if (writeTimeout != null) {
                    builder.I(writeTimeout, TimeUnit.MILLISECONDS);
                }
                client = builder.a();
            }
        }

        private void buildBody() {
            i.c0.a builder =
                    new i.c0.a();
            builder.h(request);
            builder.c();
            for (Map.Entry<String, String> e : formFields.entrySet()) {
                builder.a(e.getKey(), e.getValue());
            }
            body = builder.b();
        }

        private void buildRequest() {
            i.x.a uriBuilder =
                    i.x.l(url).j();
            if (queryParams != null) {
                for (Map.Entry<String, String> param : queryParams.entrySet()) {
                    uriBuilder.a(param.getKey(), param.getValue());
                }
            }
            request = uriBuilder.b();
        }

        public void prepare() {
            buildClient();
            buildRequest();
            buildBody();
        }

        public void executeAsync(final ConfigCallbacks callback) {
            prepare();
            client.x(body).t(new i.g_2() {
                @Override
                public void a(i.f_2 call, i.e0 response) throws IOException {
                    handleResponse(response, callback);
                }

                @Override
                public void b(i.f_2 call, IOException e) {
                    if (callback.failureCallback != null) {
                        callback.failureCallback.onFailure();
                    }
                }
            });
        }

        public void handleResponse(i.e0 response, ConfigCallbacks callback) {
            try {
                dispatchResponse(response, callback);
            } finally {
                response.close();
            }
        }

        public void dispatchResponse(i.e0 response, ConfigCallbacks callback) {
            if (response.r() != 200) {
                if (callback.failureCallback != null) {
                    callback.failureCallback.onFailure();
                }
                return;
            }
            if (callback.streamCallback != null) {
                callback.streamCallback.onStream(response.a().a());
                return;
            }

            String responseBodyStr = null;
            try {
                responseBodyStr = response.a().t();
            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
            }
            if (callback.jsonCallback != null) {
                try {
                    if (responseBodyStr == null
                            || responseBodyStr.trim().equals("")) {
                        Log.d("AioHttp", "JSONObject empty");
                    } else {
                        JSONObject responseJson = new JSONObject(responseBodyStr);
                        callback.jsonCallback.onJson(responseJson);
                    }
                } catch (JSONException e) {
                    Log.e("AioHttp", "JSONException err", e);
                }
            } else if (callback.stringCallback != null) {
                callback.stringCallback.onString(responseBodyStr);
            }
        }

        public void getAsync(String url, ConfigCallbacks callback) {
            this.url = url;
            executeAsync(callback);
        }

        public void getAsyncWithParams(String url, Map<String, String> params, ConfigCallbacks callback) {
            this.url = url;
            queryParams.putAll(params);
            executeAsync(callback);
        }

        public void getSync(String url, Map<String, String> params, ConfigCallbacks callback) {
            this.url = url;
            queryParams.putAll(params);
            prepare();
            try {
                i.e0 response = client.x(body).g();
                handleResponse(response, callback);

            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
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

    public static AioHttp.RequestBuilder builder() {
        return new RequestBuilder();
    }
}

/*
 * Holds up to four optional callbacks for one HTTP response. Each constructor sets one kind of
 * success callback, optionally together with a failure callback. AioHttp's dispatch calls the
 * stream callback first, then the JSON callback, then the string callback, and calls the failure
 * callback for non-200 statuses and read or parse errors.
 */
package com.calletro.vpn;

import java.io.InputStream;

import org.json.JSONObject;

public class ResponseHandler {
    /**
     * These fields are package-private, set only by the constructors and read by AioHttp during
     * dispatch.
     */
    JsonCallback jsonCallback;
    FailureCallback failureCallback;
    StringCallback stringCallback;
    StreamCallback streamCallback;

    /**
     * With no callbacks set, both responses and failures are dropped without notice.
     */
    public ResponseHandler() {
    }

    public ResponseHandler(JsonCallback jsonCallback) {
        this.jsonCallback = jsonCallback;
    }

    public ResponseHandler(JsonCallback jsonCallback, FailureCallback failJson) {
        this.jsonCallback = jsonCallback;
        this.failureCallback = failJson;
    }

    public ResponseHandler(StringCallback stringCallback, FailureCallback failureCallback) {
        this.stringCallback = stringCallback;
        this.failureCallback = failureCallback;
    }

    public ResponseHandler(StreamCallback streamCallback, FailureCallback failureCallback) {
        this.streamCallback = streamCallback;
        this.failureCallback = failureCallback;
    }

    // the extra callback is accepted but not stored
    public ResponseHandler(JsonCallback jsonCallback, FailureCallback failureCallback, ExtraCallback extraCallback) {
        this.jsonCallback = jsonCallback;
        this.failureCallback = failureCallback;
    }

    public interface JsonCallback {
        void onJson(JSONObject json);
    }

    public interface StringCallback {
        void onString(String json);
    }

    public interface StreamCallback {
        void onStream(InputStream is);
    }

    public interface ExtraCallback {
    }

    public interface FailureCallback {
        void onFailure();
    }
}

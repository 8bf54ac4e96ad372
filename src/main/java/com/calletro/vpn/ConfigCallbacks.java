package com.calletro.vpn;

import java.io.InputStream;

import org.json.JSONObject;

public class ConfigCallbacks {
    JsonCallback jsonCallback;
    FailureCallback failureCallback;
    StringCallback stringCallback;
    StreamCallback streamCallback;

    public ConfigCallbacks() {
    }

    public ConfigCallbacks(JsonCallback jsonCallback) {
        this.jsonCallback = jsonCallback;
    }

    public ConfigCallbacks(JsonCallback jsonCallback, FailureCallback failJson) {
        this.jsonCallback = jsonCallback;
        this.failureCallback = failJson;
    }

    public ConfigCallbacks(StringCallback stringCallback, FailureCallback failureCallback) {
        this.stringCallback = stringCallback;
        this.failureCallback = failureCallback;
    }

    public ConfigCallbacks(StreamCallback streamCallback, FailureCallback failureCallback) {
        this.streamCallback = streamCallback;
        this.failureCallback = failureCallback;
    }

    // the extra callback is accepted but not stored
    public ConfigCallbacks(JsonCallback jsonCallback, FailureCallback failureCallback, ExtraCallback extraCallback) {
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

package com.calletro.vpn;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** PayPal payments that the server has not confirmed yet. */
public class SessionStore {
    static final String KEY = "pending_payments";

    public static class PaymentRequest {
        String paymentId;
        String currency;
        String payload;
        String userName;
    }

    public static List<PaymentRequest> loadPending() {
        String json = AioApplication.instance.getPrefString(KEY, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<List<PaymentRequest>>() {
        }.getType());
    }

    public static void markPaid(String paymentId) {
        List<PaymentRequest> pending = loadPending();
        Iterator<PaymentRequest> it = pending.iterator();
        while (it.hasNext()) {
            if (it.next().paymentId.equals(paymentId)) {
                it.remove();
            }
        }
        AioApplication.instance.savePrefString(KEY, new Gson().toJson(pending));
    }
}

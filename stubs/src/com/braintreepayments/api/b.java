// Stand-in for Braintree's BraintreeFragment (the payment service is not rebuilt): z() checks the
// client token and keeps the listeners that i_2.u() answers.
package com.braintreepayments.api;

import android.app.Activity;

public class b {
    com.braintreepayments.api.o.l nonceListener;
    com.braintreepayments.api.o.b cancelListener;
    com.braintreepayments.api.o.c errorListener;

    public static b z(Activity activity, String clientToken) throws com.braintreepayments.api.exceptions.h_2 {
        if (clientToken == null || clientToken.trim().isEmpty()) {
            throw new com.braintreepayments.api.exceptions.h_2("client token is missing");
        }
        return new b();
    }

    public void n(com.braintreepayments.api.o.l listener) {
        nonceListener = listener;
    }

    public void n(com.braintreepayments.api.o.b listener) {
        cancelListener = listener;
    }

    public void n(com.braintreepayments.api.o.c listener) {
        errorListener = listener;
    }
}

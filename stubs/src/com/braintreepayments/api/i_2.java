// Stand-in for Braintree's PayPal entry point: no PayPal account can be reached, so every request
// ends unpaid through the error listener.
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;

public class i_2 {
    public static void u(b fragment, PayPalRequest request) {
        if (fragment.errorListener != null) {
            fragment.errorListener.e(new Exception("PayPal unavailable: " + request.amount + " " + request.currency + " not paid"));
        }
    }
}

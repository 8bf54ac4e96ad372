// Stand-in for Braintree's PayPal entry point: no PayPal account is asked, so the nonce it hands
// back authorises nothing; the server that receives it does not confirm the payment.
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class i_2 {
    public static void u(b fragment, PayPalRequest request) {
        if (request.amount == null || request.currency == null) {
            fragment.errorListener.e(new IllegalArgumentException("amount and currency are required"));
            return;
        }
        fragment.nonceListener.a(new PaymentMethodNonce("unauthorised-" + request.amount + "-" + request.currency));
    }
}

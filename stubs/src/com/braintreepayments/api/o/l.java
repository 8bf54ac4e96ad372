// Stand-in for Braintree's PaymentMethodNonceCreatedListener.
package com.braintreepayments.api.o;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface l {
    void a(PaymentMethodNonce nonce);
}

// Stand-in for Braintree's BraintreeErrorListener.
package com.braintreepayments.api.o;

public interface c {
    void e(Exception exception);
}

// Stand-in for Braintree's BraintreeCancelListener.
package com.braintreepayments.api.o;

public interface b {
    void b(int requestCode);
}

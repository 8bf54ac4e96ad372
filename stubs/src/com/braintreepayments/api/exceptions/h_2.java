// Stand-in for Braintree's InvalidArgumentException.
package com.braintreepayments.api.exceptions;

public class h_2 extends Exception {
    public h_2(String message) {
        super(message);
    }
}

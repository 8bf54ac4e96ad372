// Stand-in for Braintree's PayPalRequest: the amount, currency and intent of one payment.
package com.braintreepayments.api.models;

public class PayPalRequest {
    public final String amount;
    public String currency;
    public String intent;

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest a(String currency) {
        this.currency = currency;
        return this;
    }

    public PayPalRequest m(String intent) {
        this.intent = intent;
        return this;
    }
}

// Stand-in for Google Play Billing's BillingResult: a response code.
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        /**
         * Unlike Play Billing, build() returns one shared, still-mutable result.
         */
        public BillingResult build() {
            return result;
        }
    }
}

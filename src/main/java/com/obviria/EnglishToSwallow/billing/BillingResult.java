/*
 * Carries one billing call's result from BillingHelper to its listeners; isSuccess holds only for
 * code OK, so every other code, USER_CANCELED included, counts as a failure.
 */
package com.obviria.EnglishToSwallow.billing;

// The outcome of a billing call: the market's response code (negative: this helper's own errors)
// and a message.
public class BillingResult {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int REMOTE_EXCEPTION = -1001;
    public static final int BAD_RESPONSE = -1002;
    public static final int VERIFICATION_FAILED = -1003;
    public static final int SEND_INTENT_FAILED = -1004;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Example: new BillingResult(0, "Setup successful") prints as "BillingResult: Setup
        // successful (response 0)".
        return "BillingResult: " + message + " (response " + response + ")";
    }
}

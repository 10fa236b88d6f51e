package com.tortelor.stwidgets.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Outcome of a BillingHelper call: the store's response code (0 OK, 1 user canceled, 7 already
 * owned, ...) or one of the helper's own negative codes, and a message.
 */
public class BillingResult {
    private final int responseCode;
    private final String message;

    BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + responseCode + ")";
    }
}

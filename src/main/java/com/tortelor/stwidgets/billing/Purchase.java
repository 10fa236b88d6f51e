package com.tortelor.stwidgets.billing;

/**
 * One product of a store purchase whose signature BillingHelper has verified.
 */
public class Purchase {
    private final String sku;
    private final String purchaseId;
    /** The store's purchase token, used to consume the purchase. */
    final String token;

    Purchase(String sku, String purchaseId, String token) {
        this.sku = sku;
        this.purchaseId = purchaseId;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    /** The store's order id. */
    public String getPurchaseId() {
        return purchaseId;
    }
}

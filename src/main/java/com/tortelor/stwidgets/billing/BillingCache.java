package com.tortelor.stwidgets.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of SKU details keyed by product id and purchases keyed by SKU, the key they are
 * looked up by. Adding an entry with an existing key replaces the earlier one.
 */
public class BillingCache {
    Map<String, SkuDetails> skuDetailsById = new HashMap<>();
    Map<String, Purchase> purchasesById = new HashMap<>();

    BillingCache() {
    }

    void addPurchase(Purchase p) {
        purchasesById.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsById.put(d.getProductId(), d);
    }

    /**
     * Scans every purchase and returns an empty list when none match. The order follows HashMap
     * iteration, so it is unspecified.
     */
    List<String> getPurchaseIds(String product) {
        List<String> ids = new ArrayList<>();

        for (Purchase p: purchasesById.values()) {
            if (p.getSku().equals(product)) {
                ids.add(p.getPurchaseId());
            }
        }

        return ids;
    }

    public Purchase getPurchase(String purchaseId) {
        return purchasesById.get(purchaseId);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsById.get(sku);
    }

    public boolean hasSkuDetails(String id) {
        return skuDetailsById.containsKey(id);
    }

    public boolean hasPurchase(String id) {
        return purchasesById.containsKey(id);
    }
}

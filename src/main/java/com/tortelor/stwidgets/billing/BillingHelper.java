package com.tortelor.stwidgets.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * The app's in-app products over Google Play's BillingClient. A store purchase counts only when
 * its signature verifies with the public key given to the constructor; with no key, or no store,
 * nothing is owned. Listeners are called on the main thread.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    /** Response code of a purchase whose signature does not verify with the public key. */
    static final int VERIFICATION_FAILED = -1003;

    private static final String SKU_TYPE = BillingClient.SkuType.INAPP;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, BillingCache cache);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final String base64PublicKey;
    private final BillingClient client;
    /** Listener of the latest launchPurchase; also gets the purchases the store reports later. */
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
        this.client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public void startSetup(final SetupListener listener) {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                listener.onSetupFinished(wrap(result));
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.tag("BillingHelper").w("Billing service disconnected");
            }
        });
    }

    /** The verified purchases, without SKU details. */
    public void refreshInventory(InventoryListener listener) {
        queryInventory(false, null, listener);
    }

    /** The verified purchases and, when querySkuDetails is true, the details of skus. */
    public void queryInventory(final boolean querySkuDetails, final List<String> skus, final InventoryListener listener) {
        client.queryPurchasesAsync(SKU_TYPE, (result, purchases) -> {
            final BillingCache cache = new BillingCache();
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onInventoryLoaded(wrap(result), cache);
                return;
            }
            for (com.android.billingclient.api.Purchase p : purchases) {
                if (accept(p)) {
                    for (String sku : p.getSkus()) {
                        cache.addPurchase(new Purchase(sku, p.getOrderId(), p.getPurchaseToken()));
                    }
                }
            }
            if (!querySkuDetails || skus == null || skus.isEmpty()) {
                listener.onInventoryLoaded(wrap(result), cache);
                return;
            }
            client.querySkuDetailsAsync(skuDetailsParams(skus), (detailsResult, details) -> {
                if (details != null) {
                    for (com.android.billingclient.api.SkuDetails d : details) {
                        try {
                            cache.addSkuDetails(new SkuDetails(SKU_TYPE, d.getOriginalJson()));
                        } catch (JSONException e) {
                            Timber.tag("BillingHelper").e(e, "Bad SKU details");
                        }
                    }
                }
                listener.onInventoryLoaded(wrap(detailsResult), cache);
            });
        });
    }

    /**
     * Opens the store's purchase screen for sku; the outcome goes to listener. Play reports
     * purchases to this helper, not to onActivityResult, and takes no developer payload, so
     * requestCode and developerPayload are not used.
     */
    public void launchPurchase(final Activity activity, String sku, int requestCode, final PurchaseListener listener, String developerPayload) {
        this.purchaseListener = listener;
        client.querySkuDetailsAsync(skuDetailsParams(Collections.singletonList(sku)), (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseFinished(wrap(result), null);
                return;
            }
            if (details == null || details.isEmpty()) {
                listener.onPurchaseFinished(new BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + sku), null);
                return;
            }
            com.android.billingclient.api.BillingResult launched = client.launchBillingFlow(activity,
                    BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
            if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseFinished(wrap(launched), null);
            }
        });
    }

    /** Called by the store with the outcome of a purchase. */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
        PurchaseListener listener = this.purchaseListener;
        if (listener == null) {
            Timber.tag("BillingHelper").w("Purchase update without a purchase listener");
            return;
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            listener.onPurchaseFinished(wrap(result), null);
            return;
        }
        for (com.android.billingclient.api.Purchase p : purchases) {
            if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                Timber.tag("BillingHelper").d("Purchase not completed yet: %s", p.getSkus());
            } else if (!accept(p)) {
                listener.onPurchaseFinished(new BillingResult(VERIFICATION_FAILED, "Signature verification failed for " + p.getSkus()), null);
            } else {
                for (String sku : p.getSkus()) {
                    listener.onPurchaseFinished(wrap(result), new Purchase(sku, p.getOrderId(), p.getPurchaseToken()));
                }
            }
        }
    }

    public void consume(final Purchase purchase, final ConsumeListener listener) {
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.token).build(),
                (result, token) -> listener.onConsumeFinished(purchase, wrap(result)));
    }

    /** Ends the store connection; the helper cannot be used afterwards. */
    public void release() {
        purchaseListener = null;
        client.endConnection();
    }

    /**
     * True for a completed purchase whose signature verifies with the public key. Play refunds a
     * purchase that is not acknowledged, so an accepted one is acknowledged here.
     */
    private boolean accept(com.android.billingclient.api.Purchase p) {
        if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                || !verify(base64PublicKey, p.getOriginalJson(), p.getSignature())) {
            Timber.tag("BillingHelper").w("Purchase refused: %s", p.getSkus());
            return false;
        }
        if (!p.isAcknowledged()) {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                    ack -> Timber.tag("BillingHelper").d("Acknowledged %s: %d", p.getSkus(), ack.getResponseCode()));
        }
        return true;
    }

    /** RSA (SHA1withRSA) check of the store's signed purchase data against the app's public key. */
    private static boolean verify(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Timber.tag("BillingHelper").e(e, "Signature check failed");
            return false;
        }
    }

    private static SkuDetailsParams skuDetailsParams(List<String> skus) {
        return SkuDetailsParams.newBuilder().setSkusList(skus).setType(SKU_TYPE).build();
    }

    private static BillingResult wrap(com.android.billingclient.api.BillingResult result) {
        return new BillingResult(result.getResponseCode(), result.getDebugMessage());
    }
}

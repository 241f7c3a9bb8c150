/*
 * Configure the helper with the setters, then call connect(). onBillingSetupFinished then queries
 * product details and owned purchases for each id group that is not empty. Product details are
 * cached in skuDetaylari, and subscribe needs them to open a purchase screen, so subscribe fails
 * until the details query has answered. Purchases, whether from a purchase screen or from the
 * owned query, pass the signature check, get a SkuType from the id lists and go to isle, which
 * consumes or acknowledges them according to the auto flags. Every result and error reaches the
 * listener through ana.
 */
package com.reports.romprofile.billinghelper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.reports.romprofile.billinghelper.enums.SkuType;
import com.reports.romprofile.billinghelper.models.PurchaseInfo;
import com.reports.romprofile.billinghelper.models.PurchaseResponse;
import com.reports.romprofile.billinghelper.models.PurchaseSkuInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Play Billing wrapper. Once connected it fetches the given products and the purchases already
 * owned. A purchase counts only when its signature verifies against the store's public key (an
 * empty key verifies nothing); counted ones are acknowledged or consumed. Every failure goes to
 * onBillingError. Listener calls run on the main thread.
 */
public class BillingHelper implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingHelper";

    private final Context context;
    private final String base64Key;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * This map is filled only by urunleriCek's callback and is keyed by product id. It is never
     * cleared, so a later fetch overwrites entries that have the same id.
     */
    private final Map<String, SkuDetails> skuDetaylari = new HashMap<>();
    /**
     * The three id lists decide which queries run when setup finishes and which SkuType skuTipi
     * assigns. onBillingSetupFinished reads them, so set them before connect().
     */
    private List<String> consumableIds = new ArrayList<>();
    private List<String> nonConsumableIds = new ArrayList<>();
    private List<String> subscriptionIds = new ArrayList<>();
    /**
     * All three flags are false until the matching builder call. Without autoConsume or
     * autoAcknowledge, isle leaves purchases untouched.
     */
    private boolean autoAcknowledge, autoConsume, logging;
    private BillingClient billingClient;
    private BillingEventListener listener;

    public BillingHelper(Context context, String base64Key) {
        this.context = context;
        this.base64Key = base64Key;
    }

    /**
     * A null argument becomes an empty list, so later contains and addAll calls never see null. A
     * list that is passed in is kept as given, not copied.
     */
    public BillingHelper setConsumableIds(@Nullable List<String> ids) {
        consumableIds = ids != null ? ids : new ArrayList<>();
        return this;
    }

    public BillingHelper setNonConsumableIds(@Nullable List<String> ids) {
        nonConsumableIds = ids != null ? ids : new ArrayList<>();
        return this;
    }

    public BillingHelper setSubscriptionIds(@Nullable List<String> ids) {
        subscriptionIds = ids != null ? ids : new ArrayList<>();
        return this;
    }

    public BillingHelper autoAcknowledge() {
        autoAcknowledge = true;
        return this;
    }

    public BillingHelper autoConsume() {
        autoConsume = true;
        return this;
    }

    public BillingHelper enableLogging() {
        logging = true;
        return this;
    }

    /**
     * Each call builds a new client. The client answers later through onBillingSetupFinished or
     * onBillingServiceDisconnected, and the listener may be set after this call because ana posts
     * its work.
     */
    public BillingHelper connect() {
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
        return this;
    }

    public void setBillingEventListener(BillingEventListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the store's purchase screen for a product whose details were fetched after connecting.
     */
    public void subscribe(Activity activity, String sku) {
        SkuDetails details = skuDetaylari.get(sku);
        // Readiness is checked first, so a missing client reports SERVICE_DISCONNECTED even when
        // the details are also missing.
        if (billingClient == null || !billingClient.isReady()) {
            hata(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected, cannot buy " + sku, null);
        } else if (details == null) {
            hata(BillingResponseCode.ITEM_UNAVAILABLE, "No product details for " + sku, null);
        } else {
            BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
            // Only the launch result is checked here. The purchase outcome arrives later in
            // onPurchasesUpdated.
            if (result.getResponseCode() != BillingResponseCode.OK) hata(result, null);
        }
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult result) {
        if (result.getResponseCode() != BillingResponseCode.OK) {
            hata(result, null);
            return;
        }
        log("Billing connected");
        // The store has one INAPP type for both consumables and non-consumables, so they are
        // queried together and told apart later by skuTipi. For example, consumables ["a"] and
        // non-consumables ["b"] give a single query for ["a", "b"].
        List<String> inappIds = new ArrayList<>(consumableIds);
        inappIds.addAll(nonConsumableIds);
        if (!inappIds.isEmpty()) {
            urunleriCek(BillingClient.SkuType.INAPP, inappIds);
            sahipOlunanlariCek(BillingClient.SkuType.INAPP, SkuType.CONSUMABLE, SkuType.NON_CONSUMABLE);
        }
        if (!subscriptionIds.isEmpty()) {
            urunleriCek(BillingClient.SkuType.SUBS, subscriptionIds);
            sahipOlunanlariCek(BillingClient.SkuType.SUBS, SkuType.SUBSCRIPTION);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No reconnect is tried here. The listener only receives SERVICE_DISCONNECTED.
        hata(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected", null);
    }

    /**
     * The store's answer to a purchase screen. Only verified, purchased items are reported as bought.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        // Every code other than OK, a user cancel included, goes to onBillingError with no
        // purchase attached.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            hata(result, null);
            return;
        }
        List<PurchaseInfo> alinanlar = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                PurchaseInfo info = new PurchaseInfo(purchase, skuTipi(purchase));
                // An unverified purchase is reported as an error with its info attached. It is not
                // listed, consumed or acknowledged.
                if (!dogrula(purchase)) hata(BillingResponseCode.ERROR, "Purchase signature not verified", info);
                else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) alinanlar.add(info);
            }
        }
        // Pending purchases and empty updates produce no callback at all.
        if (alinanlar.isEmpty()) return;
        // The list is posted before isle starts any consume or acknowledge. Those answer later and
        // post again, so onProductsPurchased always comes first.
        ana(() -> listener.onProductsPurchased(alinanlar));
        for (PurchaseInfo info : alinanlar) isle(info);
    }

    private void urunleriCek(String type, List<String> ids) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
            // A null list also counts as a failure and is reported with the result's code, even
            // when that code is OK.
            if (result.getResponseCode() != BillingResponseCode.OK || detailsList == null) {
                hata(result, null);
                return;
            }
            List<PurchaseSkuInfo> list = new ArrayList<>();
            for (SkuDetails details : detailsList) {
                // Ids the store does not know are absent from detailsList. subscribe then reports
                // ITEM_UNAVAILABLE for them.
                skuDetaylari.put(details.getSku(), details);
                list.add(new PurchaseSkuInfo(details));
            }
            ana(() -> listener.onProductsFetched(list));
        });
    }

    private void sahipOlunanlariCek(String type, SkuType... tipler) {
        billingClient.queryPurchasesAsync(type, (result, purchases) -> {
            if (result.getResponseCode() != BillingResponseCode.OK) {
                hata(result, null);
                return;
            }
            for (SkuType tip : tipler) {
                List<PurchaseInfo> list = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    // For a SUBS query every purchase is a subscription, whatever the id lists
                    // say. For INAPP, skuTipi decides, so an id found in neither list counts as
                    // NON_CONSUMABLE.
                    SkuType purchaseTip = BillingClient.SkuType.SUBS.equals(type) ? SkuType.SUBSCRIPTION : skuTipi(purchase);
                    // Unverified owned purchases are dropped here without an error, unlike in
                    // onPurchasesUpdated.
                    if (purchaseTip == tip && dogrula(purchase)) list.add(new PurchaseInfo(purchase, tip));
                }
                // tip and list are new on each loop pass, so each posted call carries its own type
                // and list.
                ana(() -> listener.onPurchasedProductsFetched(tip, list));
                for (PurchaseInfo info : list) isle(info);
            }
        });
    }

    // Consumes a bought consumable, or acknowledges anything else not yet acknowledged.
    private void isle(PurchaseInfo info) {
        Purchase purchase = info.getPurchase();
        // Only PURCHASED purchases go on; a pending one is left alone.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        if (info.getSkuType() == SkuType.CONSUMABLE) {
            // Consumables are never acknowledged here; consuming is their only step, and without
            // autoConsume nothing happens.
            if (!autoConsume) return;
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(params, (result, token) -> {
                if (result.getResponseCode() == BillingResponseCode.OK) ana(() -> listener.onPurchaseConsumed(info));
                else hata(result, info);
            });
        } else if (autoAcknowledge && !purchase.isAcknowledged()) {
            // Purchases that are already acknowledged are skipped, so the owned query that runs on
            // every connect does not acknowledge them a second time.
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, result -> {
                if (result.getResponseCode() == BillingResponseCode.OK) ana(() -> listener.onPurchaseAcknowledged(info));
                else hata(result, info);
            });
        }
    }

    private SkuType skuTipi(Purchase purchase) {
        // The first matching id decides, and subscriptions are checked before consumables. An id
        // in both lists therefore counts as SUBSCRIPTION, and skus ["x"] with x only in
        // consumableIds gives CONSUMABLE.
        for (String sku : purchase.getSkus()) {
            if (subscriptionIds.contains(sku)) return SkuType.SUBSCRIPTION;
            if (consumableIds.contains(sku)) return SkuType.CONSUMABLE;
        }
        return SkuType.NON_CONSUMABLE;
    }

    // The store signs the purchase JSON with SHA1withRSA; the key is a base64 X.509 RSA public key.
    private boolean dogrula(Purchase purchase) {
        // Without both a key and a signature the method returns false without trying, so such
        // purchases never count.
        if (TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(purchase.getSignature())) return false;
        try {
            // The key is decoded and parsed on every call. A malformed key throws and ends in the
            // catch below as false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            // The signature covers the exact original JSON text, so it must be hashed as given
            // rather than rebuilt from parsed fields.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            // Any exception, bad base64 included, counts as not verified.
            log("Signature check failed: " + e);
            return false;
        }
    }

    private void hata(BillingResult result, @Nullable PurchaseInfo info) {
        hata(result.getResponseCode(), result.getDebugMessage(), info);
    }

    /**
     * All errors end up here, both store results and this helper's own checks. Each is logged when
     * logging is on, then posted to the listener.
     */
    private void hata(int code, String message, @Nullable PurchaseInfo info) {
        log("Billing error " + code + ": " + message);
        PurchaseResponse response = new PurchaseResponse(code, message, info);
        ana(() -> listener.onBillingError(this, response));
    }

    // Always posted: the client may answer inside connect(), before the listener is set.
    private void ana(Runnable runnable) {
        mHandler.post(() -> {
            // The listener is read when the post runs on the main thread. One set after connect
            // still gets earlier posts that have not run yet, and posts that run with no listener
            // are dropped.
            if (listener != null) runnable.run();
        });
    }

    private void log(String message) {
        if (logging) Log.d(TAG, message);
    }
}

/*
 * Pairs a store Purchase with the SkuType that BillingHelper gave it, so listeners and isle need
 * not look the kind up again.
 */
package com.reports.romprofile.billinghelper.models;

import com.android.billingclient.api.Purchase;
import com.reports.romprofile.billinghelper.enums.SkuType;

/**
 * A purchase from the store together with the kind of product it is for.
 */
public class PurchaseInfo {

    private final Purchase purchase;
    /**
     * BillingHelper sets this from the query type or from its own id lists, never from the store.
     */
    private final SkuType skuType;

    public PurchaseInfo(Purchase purchase, SkuType skuType) {
        this.purchase = purchase;
        this.skuType = skuType;
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public SkuType getSkuType() {
        return skuType;
    }
}

/*
 * A read-only view of the store's product details, which BillingHelper hands to onProductsFetched.
 * Both getters read straight through to those details.
 */
package com.reports.romprofile.billinghelper.models;

import com.android.billingclient.api.SkuDetails;

/**
 * Store details of one product: its id and its formatted price.
 */
public class PurchaseSkuInfo {

    private final SkuDetails skuDetails;

    public PurchaseSkuInfo(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public String getSku() {
        return skuDetails.getSku();
    }

    public String getPrice() {
        return skuDetails.getPrice();
    }
}

/*
 * Sets out the callbacks between BillingHelper and its user, one method for each outcome of
 * connecting, fetching, buying, consuming or acknowledging. BillingHelper posts every call through
 * its main-thread handler and drops it when no listener is set.
 */
package com.reports.romprofile.billinghelper;

import androidx.annotation.NonNull;

import com.reports.romprofile.billinghelper.enums.SkuType;
import com.reports.romprofile.billinghelper.models.PurchaseInfo;
import com.reports.romprofile.billinghelper.models.PurchaseResponse;
import com.reports.romprofile.billinghelper.models.PurchaseSkuInfo;

import java.util.List;

/**
 * Events of BillingHelper, delivered on the main thread.
 */
public interface BillingEventListener {

    void onBillingError(@NonNull BillingHelper billingHelper, @NonNull PurchaseResponse purchaseResponse);

    void onProductsFetched(@NonNull List<PurchaseSkuInfo> list);

    /** Only purchases whose signature verified against the helper's key reach this. */
    void onProductsPurchased(@NonNull List<PurchaseInfo> list);

    /**
     * This is called once for each SkuType asked for, even when the list is empty. An in-app query
     * therefore gives one call for CONSUMABLE and one for NON_CONSUMABLE.
     */
    void onPurchasedProductsFetched(@NonNull SkuType skuType, @NonNull List<PurchaseInfo> list);

    void onPurchaseConsumed(@NonNull PurchaseInfo purchaseInfo);

    void onPurchaseAcknowledged(@NonNull PurchaseInfo purchaseInfo);
}

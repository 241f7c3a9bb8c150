/*
 * An immutable error record that BillingHelper passes to onBillingError. The code is either the
 * store's own or one the helper chose for a local check, such as ITEM_UNAVAILABLE when no product
 * details were fetched.
 */
package com.reports.romprofile.billinghelper.models;

import androidx.annotation.Nullable;

/**
 * A failed billing step: the store's response code and debug message, and the purchase it concerns
 * when there is one.
 */
public class PurchaseResponse {

    private final int responseCode;
    private final String debugMessage;
    /**
     * This is null for errors not tied to one purchase, such as setup or query failures.
     */
    @Nullable
    private final PurchaseInfo purchaseInfo;

    public PurchaseResponse(int responseCode, String debugMessage, @Nullable PurchaseInfo purchaseInfo) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.purchaseInfo = purchaseInfo;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Nullable
    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }
}

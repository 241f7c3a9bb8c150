/*
 * The kinds of product that decide whether BillingHelper consumes or acknowledges a purchase.
 */
package com.reports.romprofile.billinghelper.enums;

/**
 * The kinds of product the helper is given ids for.
 */
public enum SkuType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}

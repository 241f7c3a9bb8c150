/*
 * Constants shared across screens: preference keys, suffixes for subscription product ids, push
 * topic names and the billing key passed to BillingHelper. The key strings are what gets stored on
 * disk. Renaming a constant does no harm, but changing its value loses data already saved under
 * the old key.
 */
package com.reports.romprofile.commons;

/**
 * Preference keys and fixed values shared by the screens.
 */
public class StringValues {
    public static final String prefUserId = "prefUserId";
    public static final String prefAllToken = "prefAllToken";
    public static final String prefUsername = "prefUsername";
    public static final String prefFullName = "prefFullName";
    public static final String prefProfilePic = "prefProfilePic";
    public static final String prefMedCount = "prefMedCount";
    public static final String prefFollowingsCount = "prefFollowingsCount";
    /**
     * The stored key differs from the constant's name. Keep the value as it is, or counts already
     * saved are no longer found.
     */
    public static final String prefFollowersCount = "prefFolllowCount";
    public static final String prefPremium = "prefPremium";
    public static final String prefAnalyzing = "prefAnalyzing";
    public static final String prefShouldReload = "prefShouldReload";
    public static final String prefNotifyClicked = "prefNotifyClicked";
    public static final String prefFirstLoadTime = "prefFirstLoadTime";
    public static final String prefFirstReloadTime = "prefFirstReloadTime";
    public static final String prefLastReloadTime = "prefLastReloadTime";
    public static final String prefEmployeSets = "prefEmployeSets";
    public static final String prefEmployeSizes = "prefEmployeSizes";
    public static final String prefEngelSizes = "prefEngelSizes";

    // Subscription products: the package name followed directly by one of these.
    public static final String prefWeekSku = ".weekly";
    public static final String prefMonthly = ".monthly";
    public static final String pref3MouthsSku = ".threemonths";

    // Push topics.
    public static final String prefBildirimHepsi = "allusers";
    public static final String prefBildirimTR = "freeusers_tr";
    public static final String prefBildirimEN = "freeusers_en";

    // The store's public key is not part of these sources, so no purchase signature verifies.
    public static final String prefBillingRsa = "";
}

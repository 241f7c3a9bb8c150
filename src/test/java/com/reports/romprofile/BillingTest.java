/*
 * Checks how MainActivity handles premium when Robolectric has no billing store. setUp signs in,
 * forces the premium flag on and then runs a full analysis; the store's failed setup must clear
 * that flag, and every test relies on this. The tests open the store fragment and launch plans,
 * send a fake purchase broadcast, feed fetched products and walk the try-free dialog for each
 * kind. A launch the store cannot take leaves only a BillingHelper log line naming the product, so
 * lastBillingLog is how a launched SKU is seen. storeOpen idles and then checks that the store
 * fragment fills a visible frame.
 */
package com.reports.romprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.reports.romprofile.billinghelper.models.PurchaseSkuInfo;
import com.reports.romprofile.commons.PreferencesValues;
import com.reports.romprofile.commons.StringValues;
import com.reports.romprofile.fragment.FragmentMagaza;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The store, the billing events and the try-free dialog, on a device without a store. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Rule
    public final TestSupport.Stub service = new TestSupport.Stub();
    private MainActivity main;
    private PreferencesValues prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn("romuser", "rompass");
        prefs = PreferencesValues.getInstance(RuntimeEnvironment.getApplication());
        // Premium set by the test's own call: the absent store's answers must take it away.
        prefs.booleanEkle(StringValues.prefPremium, true);
        // The analysis starts after the flag is set, so the failed store setup during start has a
        // true flag to clear.
        main = TestSupport.startAnalysed();
    }

    private String sku(String suffix) {
        // A product id is the package name followed by the SKU suffix constant.
        return main.getPackageName() + suffix;
    }

    /** The helper's last log line; a launch the store cannot take names its product there. */
    private String lastBillingLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingHelper");
        // Returns an empty string when the helper has logged nothing, so the endsWith checks fail
        // instead of throwing.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    private boolean storeOpen() {
        TestSupport.idleFor(10);
        // Both conditions are needed: a visible frame that holds another fragment does not count
        // as the store.
        return main.findViewById(R.id.frame_main).getVisibility() == View.VISIBLE
                && main.getSupportFragmentManager().findFragmentById(R.id.frame_main) instanceof FragmentMagaza;
    }

    @Test
    public void storeShowsStoredPricesAndLaunchesTheChosenPlanUnpaid() {
        // The price is saved under the monthly constant plus _tutar before the store opens, so the
        // shown text can only come from the preference.
        prefs.stringEkle(StringValues.prefMonthly + "_tutar", "49,99 TL");
        main.findViewById(R.id.drawerSubscription).performClick();
        assertTrue(storeOpen());
        assertEquals("49,99 TL", ((TextView) main.findViewById(R.id.premiumMonthlyPrice)).getText().toString());

        // The flag is set on again just before the launch, so the false read at the end shows that
        // the failed launch itself cleared it.
        prefs.booleanEkle(StringValues.prefPremium, true);
        main.findViewById(R.id.premium_launch_btn).performClick();
        TestSupport.idleFor(10);
        // With no plan picked, the launch button asks for the pref3MouthsSku product.
        assertTrue(lastBillingLog().endsWith(sku(StringValues.pref3MouthsSku)));
        // Picking the monthly layout switches the next launch to the monthly SKU.
        main.findViewById(R.id.premiumMonthlyLayout).performClick();
        main.findViewById(R.id.premium_launch_btn).performClick();
        TestSupport.idleFor(10);
        assertTrue(lastBillingLog().endsWith(sku(StringValues.prefMonthly)));
        assertFalse(prefs.booleanCek(StringValues.prefPremium, true));
    }

    @Test
    public void absentStoreAndUnverifiedPurchaseLeavePremiumOff() throws Exception {
        // The store's setup answer (billing unavailable) already reached onBillingError.
        assertFalse(prefs.booleanCek(StringValues.prefPremium, true));
        assertEquals(View.GONE, main.findViewById(R.id.premiumBandView).getVisibility());

        // A purchase sent the way the store sends it, with a signature the key does not verify.
        prefs.booleanEkle(StringValues.prefPremium, true);
        // The JSON marks the purchase as done and acknowledged, and the signature list carries one
        // entry for this one purchase.
        String json = "{\"productId\":\"" + sku(StringValues.pref3MouthsSku) + "\",\"purchaseToken\":\"t1\","
                + "\"purchaseState\":0,\"acknowledged\":true}";
        Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(json)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("c2lnbmF0dXJl")));
        main.sendBroadcast(update);
        TestSupport.idleFor(10);
        assertFalse(prefs.booleanCek(StringValues.prefPremium, true));
        assertEquals(View.GONE, main.findViewById(R.id.premiumBandView).getVisibility());

        // Fetched products store their prices under the SKU constant plus "_tutar".
        SkuDetails weekly = new SkuDetails("{\"productId\":\"" + sku(StringValues.prefWeekSku) + "\",\"type\":\"subs\",\"price\":\"9,99 TL\"}");
        // Only the weekly product is fetched, and the monthly key then reads empty, so fetching
        // writes prices only for the products it receives.
        main.onProductsFetched(Collections.singletonList(new PurchaseSkuInfo(weekly)));
        assertEquals("9,99 TL", prefs.stringCek(StringValues.prefWeekSku + "_tutar"));
        assertEquals("", prefs.stringCek(StringValues.prefMonthly + "_tutar"));
    }

    @Test
    public void tryDialogShowsItsKindAndLeadsToPlanOrStore() {
        // kinds and texts line up by index: each kind is paired with the title and description
        // string ids its dialog must show, and "other" gets the general subscription texts.
        String[] kinds = {"stalkers", "blockers", "stories", "other"};
        int[][] texts = {{R.string.xvisitors, R.string.try_free_stalkers}, {R.string.xblockedby, R.string.try_free_blockers},
                {R.string.see_storie_scret, R.string.anony_storie_purchase}, {R.string.xsubscription, R.string.try_free_dialog}};
        for (int i = 0; i < kinds.length; i++) {
            main.hemenDeneDialogu(kinds[i]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(main.getString(texts[i][0]), ((TextView) dialog.findViewById(R.id.tryTitle)).getText().toString());
            assertEquals(main.getString(texts[i][1]), ((TextView) dialog.findViewById(R.id.tryDesc)).getText().toString());
            // Each dialog is closed before the next kind opens its own.
            dialog.dismiss();
        }

        prefs.booleanEkle(StringValues.prefPremium, true);
        main.hemenDeneDialogu("stories");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For stories, the try button launches the pref3MouthsSku product at once. The dialog
        // closes, the failed launch clears premium, and the store stays shut.
        dialog.findViewById(R.id.btnTryIt).performClick();
        TestSupport.idleFor(10);
        assertFalse(dialog.isShowing());
        assertTrue(lastBillingLog().endsWith(sku(StringValues.pref3MouthsSku)));
        assertFalse(prefs.booleanCek(StringValues.prefPremium, true));
        assertFalse(storeOpen());

        main.hemenDeneDialogu("stalkers");
        // For stalkers, the close control opens the store rather than only dismissing the dialog.
        // fragiKapat shuts the store again before the blockers case, where tryOthers opens it as
        // well.
        ShadowDialog.getLatestDialog().findViewById(R.id.tryClose).performClick();
        assertTrue(storeOpen());
        main.fragiKapat();
        main.hemenDeneDialogu("blockers");
        ShadowDialog.getLatestDialog().findViewById(R.id.tryOthers).performClick();
        assertTrue(storeOpen());
    }
}

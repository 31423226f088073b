/*
 * Checks how the store's answers and the feature flags switch offline maps and ads on and off. The
 * billing service stub keeps static lists of purchased SKUs and SKU details; the tests fill these
 * lists and AppTest clears them after each test. Starting the main activity queries the store, and
 * the feature state is then read through OfflineMapTools and GeneralAdvertisementInfos. The
 * purchase and voucher flows are driven by clicks and end in failure toasts, after which no
 * feature may have changed.
 */
package org.torvodor.inapppurchases;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.wififinder.AppTest;
import org.torvodor.wififinder.OfflineMapTools;
import org.torvodor.wififinder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PurchasesTest extends AppTest {

    boolean offlineMapsActive() {
        return new OfflineMapTools().getOfflineMapsActive(context());
    }

    boolean adsActive() {
        return GeneralAdvertisementInfos.INSTANCE.advertisementActive(context());
    }

    @Test
    public void startChecksTheSubscription() {
        // The stored flag is true, but start asks the store, and with no purchased SKU the flag
        // ends up false.
        prefs("Features").edit().putBoolean("OfflineMapsActive", true).commit();
        start();
        assertFalse("the store answers no purchase", offlineMapsActive());
        assertTrue(adsActive());

        // With this SKU in the stub, a second start turns offline maps on, turns ads off and hides
        // the banner.
        IInAppBillingService.Stub.purchasedSkus.add("offline3months");
        start();
        assertTrue(offlineMapsActive());
        assertFalse(adsActive());
        assertFalse(shown(R.id.banner));
    }

    @Test
    public void allFeaturesActiveNeedNoStore() {
        // AllActive alone turns both features on, with no SKU in the stub.
        prefs("Features").edit().putBoolean("AllActive", true).commit();
        start();
        assertTrue(offlineMapsActive());
        assertFalse(adsActive());
    }

    @Test
    public void purchaseDialogsShowTheirOfferAndBuyEndsUnpaid() throws Exception {
        OfflineMapsPurchaseDialog offline = Robolectric.buildActivity(OfflineMapsPurchaseDialog.class).setup().get();
        idle();
        assertEquals(context().getString(R.string.offlineMapsOffer), ((TextView) offline.findViewById(R.id.purchase_offer)).getText().toString());
        // With nothing purchasable in the stub, the buy button ends in the failure toast and
        // offline maps stay off.
        offline.findViewById(R.id.purchase_buy_second).performClick();
        assertEquals(context().getString(R.string.purchaseFailed), ShadowToast.getTextOfLatestToast());
        assertFalse(offlineMapsActive());

        // the price lookup runs at once, so its answer is in when the looper is idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RemoveAdsDialog removeAds = Robolectric.buildActivity(RemoveAdsDialog.class).setup().get();
        idle();
        assertEquals(context().getString(R.string.removeAdsOffer), ((TextView) removeAds.findViewById(R.id.purchase_offer)).getText().toString());

        // Only once the stub holds details for remove_ads does the offer text end with that price
        // string, 1,99 €.
        IInAppBillingService.Stub.skuDetails.add("{\"productId\":\"remove_ads\",\"price\":\"1,99 €\",\"price_currency_code\":\"EUR\",\"price_amount_micros\":\"1990000\"}");
        removeAds = Robolectric.buildActivity(RemoveAdsDialog.class).setup().get();
        idle();
        assertEquals("Remove all ads for good: 1,99 €", ((TextView) removeAds.findViewById(R.id.purchase_offer)).getText().toString());
        // The purchase fails: a toast is shown, ads stay on and the dialog stays open.
        removeAds.findViewById(R.id.purchase_buy_first).performClick();
        assertEquals(context().getString(R.string.purchaseFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(adsActive());
        assertFalse(removeAds.isFinishing());
    }

    /**
     * Opens the code dialog from the settings screen, enters the key and checks it. The dialog
     * closes at once and the result arrives later as a toast.
     */
    void checkVoucher(String key) throws InterruptedException {
        click(R.id.setting_computerBild);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.computer_bild_edit_text)).setText(key);
        dialog.findViewById(R.id.computer_bild_check).performClick();
        assertFalse(dialog.isShowing());
        // The toast shadow is cleared first, so that waitFor waits for the toast from this check
        // and not an earlier one.
        ShadowToast.reset();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The check ends in the network error message, and none of the three features changes.
        assertEquals("Netzwerk Fehler: Versuchen Sie es noch einmal.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("Features").getBoolean("AllActive", false));
        assertFalse(offlineMapsActive());
        assertTrue(adsActive());
    }

    @Test
    public void voucherCodesAreNotAcceptedWithoutTheValidationServer() throws Exception {
        start();
        click(R.id.navigation_settings);
        click(R.id.setting_computerBild);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.computer_bild_cancel).performClick();
        assertFalse(dialog.isShowing());

        // A filled-in code and an empty field must end the same way.
        checkVoucher("cb-placeholder-01");
        checkVoucher("");
    }
}

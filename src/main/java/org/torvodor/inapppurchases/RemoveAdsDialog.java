/*
 * Reuses the purchase flow of OfflineMapsPurchaseDialog for one in-app product. The layout shows a
 * single buy button, the price is filled in after billing connects, and a purchase only turns ads
 * off.
 */
package org.torvodor.inapppurchases;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.wififinder.R;

/**
 * Offers the one-time removal of ads, with its price once the billing service answers it.
 */
public class RemoveAdsDialog extends OfflineMapsPurchaseDialog {

    static final String SKU = "remove_ads";

    /**
     * Kept from setupOffer, which onCreate calls before it starts the bind, so the field is set
     * when the price callback writes to it.
     */
    TextView offer;

    @Override
    protected void setupOffer(TextView offer, Button first, Button second) {
        this.offer = offer;
        offer.setText(R.string.removeAdsOffer);
        setBuyButton(first, R.string.buy, SKU, "inapp");
        second.setVisibility(View.GONE);
    }

    @Override
    protected void onBillingConnected() {
        new IAPPrice(mService, this) {
            @Override
            protected void onPostExecute(HashMap<String, Object> price) {
                // The offer keeps its text without a price unless the lookup marks the price
                // Valid.
                if ((Boolean) price.get("Valid")) {
                    offer.setText(getString(R.string.removeAdsOfferPrice, price.get("Price")));
                }
            }
        }.execute(SKU);
    }

    @Override
    protected void unlock() {
        GeneralAdvertisementInfos.INSTANCE.setAdvertisementStatus(this, false);
    }
}

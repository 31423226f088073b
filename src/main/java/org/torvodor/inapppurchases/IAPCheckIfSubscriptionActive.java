/*
 * Decides whether the paid features are on. If "AllActive" is set in the "Features" prefs, it
 * enables offline maps and turns ads off without asking billing. Otherwise it queries the injected
 * in-app billing service (API version 3) for owned subscriptions. Owning either offline SKU
 * enables the same features, and a successful query with neither turns offline maps off.
 */
package org.torvodor.inapppurchases;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.wififinder.OfflineMapTools;

public class IAPCheckIfSubscriptionActive {

    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;

    /**
     * SKU ids of the two subscriptions that unlock offline maps, matched exactly against the owned
     * SKUs.
     */
    private static String KEY12MONTHS = "offline12months";
    private static String KEY3MONTHS = "offline3months";

    private IInAppBillingService mService;

    public IAPCheckIfSubscriptionActive(IInAppBillingService mService) {
        this.mService = mService;
    }

    public void checkAndSetIfSubscriptionActive(Activity activity) {

        //First look if all features are activated. If this is the case no further request is necessary;
        SharedPreferences sharedPreferences = activity.getSharedPreferences("Features", Activity.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("AllActive", false) == true) {
            new OfflineMapTools().setOfflineMapsActive(activity, true);
            generalAdvertisementInfos.setAdvertisementStatus(activity, false);
        } else {        //request subscription information from Google Play
            try {
                // Can throw RemoteException if the service connection is lost. A null service
                // throws NullPointerException, which the generic catch logs.
                Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "subs", null);
                // Starts as the non-zero 1, so a missing or non-Integer RESPONSE_CODE counts as
                // failure and leaves the current feature state untouched.
                int response = 1;
                if (ownedItems.get("RESPONSE_CODE") instanceof Integer) {
                    response = ownedItems.getInt("RESPONSE_CODE");
                }
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    // The three lists run in parallel, so index i in each refers to the same
                    // purchase. An empty list skips straight to turning offline maps off.
                    if(purchaseDataList.size() > 0) {
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String signature = signatureList.get(i);
                            String sku = ownedSkus.get(i);
                            // The first matching SKU enables the features and returns. The
                            // no-subscription path below only turns offline maps off and leaves
                            // the ad status as it was.
                            if (sku.equals(KEY3MONTHS) || sku.equals(KEY12MONTHS)) {
                                new OfflineMapTools().setOfflineMapsActive(activity, true);
                                generalAdvertisementInfos.setAdvertisementStatus(activity, false);
                                return;
                            }
                        }
                    }
                    //No subscription is active
                    new OfflineMapTools().setOfflineMapsActive(activity, false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

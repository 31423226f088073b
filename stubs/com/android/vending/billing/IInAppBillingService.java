// Stand-in for Google Play's in-app billing service (version 3). No store is on this host: the
// service answers unpaid, with no purchases, no product details and no purchase screen, unless a
// test's own call fills Stub.purchasedSkus or Stub.skuDetails.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int BILLING_RESPONSE_RESULT_OK = 0;
    int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    class Stub {
        /** Skus the store reports as bought. */
        public static final ArrayList<String> purchasedSkus = new ArrayList<>();
        /** Product details in the store's JSON form. */
        public static final ArrayList<String> skuDetails = new ArrayList<>();

        public static IInAppBillingService asInterface(IBinder binder) {
            return new IInAppBillingService() {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                    // skusBundle and type are ignored: every entry of skuDetails comes back,
                    // whereas the real service returns details only for the requested skus.
                    bundle.putStringArrayList("DETAILS_LIST", new ArrayList<>(skuDetails));
                    return bundle;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                    return bundle;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    ArrayList<String> data = new ArrayList<>();
                    ArrayList<String> signatures = new ArrayList<>();
                    // type and continuationToken are ignored, so inapp and subs queries get the
                    // same skus. Each signature is empty, whereas Google Play signs each data
                    // string.
                    for (String sku : purchasedSkus) {
                        data.add("{\"productId\":\"" + sku + "\"}");
                        signatures.add("");
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchasedSkus));
                    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                    return bundle;
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}

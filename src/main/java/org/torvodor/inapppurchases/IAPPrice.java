/*
 * Looks up one in-app product, params[0], in the billing service (API version 3) and returns its
 * details in a map. The map holds Valid, Price (the formatted price string), CurrencyCode and
 * PriceInMicros. If the product is not found or the call fails, the defaults "0.0", "", 0 and
 * false are returned.
 */
package org.torvodor.inapppurchases;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPPrice extends AsyncTask<String, String, HashMap<String, Object>> {

    Context context;
    IInAppBillingService mService;

    public IAPPrice(IInAppBillingService mService, Context context) {
        this.mService = mService;
        this.context = context;
    }

    @Override
    protected HashMap<String, Object> doInBackground(String[] params) {
        Log.d("IAPPrice", "start");

        HashMap<String, Object> map = new HashMap<String, Object>();

        String price = "0.0";
        String priceCurrencyCode = "";
        // Micros are millionths of the currency unit, so 1990000 means 1.99.
        Long priceInMicros = 0L;

        Boolean valid = false;

        ArrayList<String> skuList = new ArrayList<> ();
        // A SKU argument is required. Calling execute() with no parameters throws
        // ArrayIndexOutOfBoundsException here.
        skuList.add(params[0]);
        Bundle skuDetails = new Bundle();
        skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            // Defaults to the non-zero 1, so a missing or non-Integer RESPONSE_CODE skips parsing
            // and the defaults are returned.
            int response = 1;
            Bundle querySkuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", skuDetails);
            if (querySkuDetails.get("RESPONSE_CODE") instanceof Integer) {
                response = querySkuDetails.getInt("RESPONSE_CODE");
            } else {
                valid = false;
            }

            if (response == 0) {
                ArrayList<String> responseList = querySkuDetails.getStringArrayList("DETAILS_LIST");

                // Only one SKU is requested. If several entries match, the last one's values win.
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");

                    if (sku.equals(params[0])) {
                        valid = true;
                        price = object.getString("price");
                        priceCurrencyCode = object.getString("price_currency_code");
                        priceInMicros = Long.parseLong(object.getString("price_amount_micros"));
                    }
                }
            }
            Log.d("IAPPrice", "end - good");
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e("IAPPrice", "end - bad" + e);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("IAPPrice", "end - bad" + e);
        }

        // The map is built on every path that reaches here, so the result is never null.
        map.put("Valid", valid);
        map.put("Price", price);
        map.put("CurrencyCode", priceCurrencyCode);
        map.put("PriceInMicros", priceInMicros);
        Log.d("IAPPrice", "" + map);
        return map;
    }
}

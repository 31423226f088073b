/*
 * An activity that lays out an offer, binds the store's billing service and buys the chosen
 * product through it. onCreate fills the offer through setupOffer and starts the bind.
 * onServiceConnected stores the service in mService and calls onBillingConnected. A buy button
 * calls buy, which launches the store's purchase screen, and onActivityResult unlocks and closes
 * on success. Subclasses override setupOffer, onBillingConnected and unlock to sell another
 * product through the same flow.
 */
package org.torvodor.inapppurchases;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.wififinder.OfflineMapTools;
import org.torvodor.wififinder.R;

/**
 * Offers the offline-maps subscriptions and buys one through the billing service. A purchase
 * unlocks offline maps and turns ads off, as the subscription check does.
 */
public class OfflineMapsPurchaseDialog extends Activity {

    /**
     * Marks the store's purchase screen, so onActivityResult ignores the results of any other
     * request.
     */
    static final int REQUEST_BUY = 1001;

    /**
     * Null until the bind completes and again after a disconnect; buy and subclasses read it.
     */
    IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            onBillingConnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_dialog);
        setupOffer((TextView) findViewById(R.id.purchase_offer), (Button) findViewById(R.id.purchase_buy_first), (Button) findViewById(R.id.purchase_buy_second));
        findViewById(R.id.purchase_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The bind is asynchronous and mService is set later in onServiceConnected. A tap before
        // then reaches buy with mService null, which throws inside buy's try and ends in the
        // failure toast.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConn);
    }

    protected void setupOffer(TextView offer, Button first, Button second) {
        offer.setText(R.string.offlineMapsOffer);
        setBuyButton(first, R.string.buy3Months, "offline3months", "subs");
        setBuyButton(second, R.string.buy12Months, "offline12months", "subs");
    }

    /**
     * Hook run from onServiceConnected; the subscriptions offered here need nothing at that point.
     */
    protected void onBillingConnected() {
    }

    /**
     * Reached only after a paid result in onActivityResult. Both flags are kept in preferences, so
     * other screens see them on their next read.
     */
    protected void unlock() {
        new OfflineMapTools().setOfflineMapsActive(this, true);
        GeneralAdvertisementInfos.INSTANCE.setAdvertisementStatus(this, false);
    }

    void setBuyButton(Button button, int text, final String sku, final String type) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(sku, type);
            }
        });
    }

    /**
     * The store answers with the intent of its own purchase screen; anything else ends unpaid.
     */
    void buy(String sku, String type) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), sku, type, "");
            // A missing code counts as 1, so only an explicit 0 from the store goes on. A null
            // bundle or pending intent throws and also ends in the failure toast.
            if (buyIntentBundle.getInt("RESPONSE_CODE", 1) == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_BUY, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, R.string.purchaseFailed, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_BUY) {
            return;
        }
        // A cancelled purchase comes back without RESULT_OK or without a 0 code and ends in the
        // toast. The dialog stays open so the user can try again.
        if (resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 1) == 0) {
            unlock();
            finish();
        } else {
            Toast.makeText(this, R.string.purchaseFailed, Toast.LENGTH_LONG).show();
        }
    }
}

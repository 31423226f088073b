package org.torvodor.advertisement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.torvodor.wififinder.R;

/**
 * Whether ads are shown, kept in the "Advertisement" preferences. No ad network is linked: the
 * banner slot shows a placeholder, and the native-ad slot shows the rate view in place of an ad.
 */
public enum GeneralAdvertisementInfos {
    INSTANCE;

    public void setAdvertisementStatus(Context context, boolean active) {
        context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("AdvertisementActive", active).apply();
    }

    public boolean advertisementActive(Context context) {
        return context != null && context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("AdvertisementActive", true);
    }

    /**
     * Kept for the ad network, which reads it before asking for personalised ads.
     */
    public void forwardGDPRDecision(Context context, boolean consent) {
        context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("GDPRConsent", consent).apply();
    }

    public void showBanner(Activity activity) {
        if (activity != null) {
            View banner = activity.findViewById(R.id.banner);
            if (banner != null) {
                banner.setVisibility(advertisementActive(activity) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Nothing shows while ads are off; otherwise the rate view stands in for the native ad.
     */
    public void displayNativeAdAdinCube(Activity activity, LinearLayout nativeAdLayout, View rateView, int numberOfMarkersShown) {
        if (advertisementActive(activity)) {
            nativeAdLayout.setVisibility(View.VISIBLE);
            rateView.setVisibility(View.VISIBLE);
        } else {
            nativeAdLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The offer to remove ads for a rating is made once, while ads are on.
     */
    public boolean showAskForAdRemovalPossible(Activity activity) {
        return advertisementActive(activity) && !activity.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getBoolean("AdRemovalOffered", false);
    }
}

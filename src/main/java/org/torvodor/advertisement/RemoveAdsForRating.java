/*
 * Shows a one-time dialog. The offer is recorded before the dialog appears. Accepting turns ads
 * off, hides the banner and opens the store page, all inside the button's click handler.
 */
package org.torvodor.advertisement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.torvodor.wififinder.AskToRate;
import org.torvodor.wififinder.R;

/**
 * Offers to turn the ads off in return for a rating.
 */
public class RemoveAdsForRating {

    public void removeAdsForRatingPopupDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // This is written before the dialog shows, so showAskForAdRemovalPossible answers false
        // from now on, whether the user picks Rate, picks Later or dismisses the dialog.
        activity.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putBoolean("AdRemovalOffered", true).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.RemoveAdsForRating)
                .setPositiveButton(R.string.Rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GeneralAdvertisementInfos.INSTANCE.setAdvertisementStatus(activity, false);
                        // Called after the status change so that showBanner reads ads as off and
                        // sets the banner to GONE at once.
                        GeneralAdvertisementInfos.INSTANCE.showBanner(activity);
                        new AskToRate().rate(activity);
                    }
                })
                .setNegativeButton(R.string.Later, null)
                .show();
    }
}

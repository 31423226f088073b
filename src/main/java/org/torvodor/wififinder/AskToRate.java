/*
 * rate sends ACTION_VIEW with the store's market link for this package. If no app handles that
 * link, it falls back to the web page of the same listing. askToRate wraps rate in a Rate or Later
 * dialog.
 */
package org.torvodor.wififinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the store, directly or after asking.
 */
public class AskToRate {

    public void rate(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // The package name serves as the store id, so the link points at this app's own
            // listing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store app: open the store page in the browser
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    public void askToRate(final Activity activity) {
        // Returns early so that no dialog is attached to an activity that is closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.RateQuestion)
                .setPositiveButton(R.string.Rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rate(activity);
                    }
                })
                .setNegativeButton(R.string.Later, null)
                .show();
    }
}

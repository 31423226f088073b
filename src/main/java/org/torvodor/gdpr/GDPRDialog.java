/*
 * Shows a consent dialog that the user cannot cancel, and only while the stored consent status is
 * still undecided (0). One button opens a privacy page in a browser. The deny and agree buttons
 * record the choice through GDPRSettings and then dismiss the dialog. The static fields
 * dialogStarted and dialogActivity stop a second dialog from opening over the same activity.
 * GDPRSettings' consent upload clears dialogStarted again when its server round-trip finishes.
 */
package org.torvodor.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.lang.ref.WeakReference;

import org.torvodor.wififinder.R;

public class GDPRDialog {

    /**
     * Set just before show(). It is cleared again if show() throws, and in
     * gdprConsentServerRequest.onPostExecute after every consent upload.
     */
    static boolean dialogStarted = false;
    // The flag holds only for the activity that showed the dialog; a recreated or new one asks again.
    static WeakReference<Activity> dialogActivity = new WeakReference<>(null);

    /**
     * Does nothing for a null or finishing activity, or when a decision is already stored (1
     * agreed, -1 denied).
     */
    public void showGDPRDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final GDPRSettings gdprSettings = new GDPRSettings();
        // A status of 0 is the getInt default, so it means no decision has been stored yet.
        if (gdprSettings.getGDPRConsentStatus(activity) == 0) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.gdpr_dialog);
            // With both cancel paths off, the back key and outside touches do nothing, so only the
            // deny or agree button can close the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // The window background is made transparent so that only the inflated layout is drawn,
            // sized to its content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            Button privacyPolicyButton = dialog.findViewById(R.id.gdpr_privacy_policy);
            privacyPolicyButton.setVisibility(View.VISIBLE);
            privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW on an https Uri goes to whatever app handles web links.
                    // startActivity throws ActivityNotFoundException if there is none, which the
                    // catch logs.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://privacy.example/privacy"));
                    try {
                        if (activity != null && !activity.isFinishing()) {
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            Button denyButton = dialog.findViewById(R.id.gdpr_deny);
            denyButton.setVisibility(View.VISIBLE);
            denyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores -1 and starts the server upload and SDK forwarding before the dialog
                    // closes.
                    gdprSettings.setGDPRConsentStatus(activity, false);
                    try {
                        // dismiss() can throw once the activity's window is gone. The exception is
                        // swallowed because the decision is already stored.
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            Button agreeButton = dialog.findViewById(R.id.gdpr_agree);
            agreeButton.setVisibility(View.VISIBLE);
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gdprSettings.setGDPRConsentStatus(activity, true);
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            });

            if (activity != null && !activity.isFinishing()) {
                // The dialog is shown when none has been started, or when the last one belonged to
                // another or collected activity. For example, a second call on the same instance
                // while its dialog is open is skipped, but a recreated activity is a new instance,
                // so it shows the dialog again.
                if (!dialogStarted || (dialogActivity.get() != activity)) {
                    try {
                        // The flag is set before show() so that a failure, such as a
                        // BadTokenException for a dead window, can reset it in the catch.
                        dialogStarted = true;
                        dialogActivity = new WeakReference<>(activity);
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialogStarted = false;
                    }
                }
            }
        }
    }
}

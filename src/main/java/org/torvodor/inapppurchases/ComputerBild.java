/*
 * Unlocks the full feature set with a voucher key. A dialog the user cannot cancel collects the
 * key, and an AsyncTask checks it off the main thread, first against a local list when
 * GeneralSettings.customCodes allows and otherwise against a remote validation endpoint. On
 * success it sets "AllActive" in the "Features" prefs, turns offline maps on and advertising off.
 * checkKey returns true, false, or null for a network error, and onPostExecute maps each to a
 * toast.
 */
package org.torvodor.inapppurchases;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.settings.GeneralSettings;
import org.torvodor.wififinder.OfflineMapTools;
import org.torvodor.wififinder.R;

public class ComputerBild {

    /**
     * Public entry point. It only opens the key dialog, and validation starts from the OK button.
     */
    public void askForKeyAndValidate(Context context) {
        askForKey(context);
    }

    private void askForKey(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.computer_bild_dialog);
        // Back and outside touches are ignored, so only Cancel or OK close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final EditText keyEdit = dialog.findViewById(R.id.computer_bild_edit_text);

        Button cancel = dialog.findViewById(R.id.computer_bild_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button ok = dialog.findViewById(R.id.computer_bild_check);
        ok.setVisibility(View.VISIBLE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is used exactly as typed, without trimming. An empty string is also sent
                // for validation.
                String key = keyEdit.getText().toString();
                // The dialog closes as soon as the task starts. The outcome appears later as a
                // toast.
                new ComputerBildValidateKey(context, key).execute("");
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Runs checkKey in the background and applies the unlock on the UI thread.
     */
    private static class ComputerBildValidateKey extends AsyncTask<String, String, Boolean> {

        private WeakReference<Context> contextReference;
        String key;

        private ComputerBildValidateKey(Context context, String key) {
            this.key = key;
            contextReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The context may already be null here if it was collected. It is passed on to
            // GeneralSettings.customCodes as is.
            Context context = contextReference.get();
            return checkKey(context, key);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean valid) {
            Context context = contextReference.get();
            // null means the remote check threw an IOException, true unlocks, and false reports an
            // invalid code.
            if (valid == null) {
                Toast.makeText(context, "Netzwerk Fehler: Versuchen Sie es noch einmal.", Toast.LENGTH_LONG).show();
            } else if (valid) {
                // "AllActive" is the flag IAPCheckIfSubscriptionActive reads first, which keeps
                // the unlock in place without a billing query.
                context.getSharedPreferences("Features", Context.MODE_PRIVATE).edit().putBoolean("AllActive", true).apply();
                new OfflineMapTools().setOfflineMapsActive(context, true);
                GeneralAdvertisementInfos.INSTANCE.setAdvertisementStatus(context, false);
                Toast.makeText(context, "Aktiviert: Die Vollversion wurde freigeschaltet", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Fehler: Der Code ist nicht gültig", Toast.LENGTH_LONG).show();
            }
        }
    }


    /* Returns true for a valid key, false for an invalid one and null on a network error */
    private static Boolean checkKey(Context context, String key) {

        // The local list is consulted only when customCodes is on. contains is an exact,
        // case-sensitive match, and a miss falls through to the remote check.
        if (GeneralSettings.customCodes(context)) {
            // Persönliche Gutschein-Codes
            ArrayList<String> voucherCodes = new ArrayList<>();
            voucherCodes.add("cb-placeholder-01");
            voucherCodes.add("cb-placeholder-02");
            voucherCodes.add("cb-placeholder-03");
            voucherCodes.add("cb-placeholder-04");
            voucherCodes.add("cb-placeholder-05");
            voucherCodes.add("cb-placeholder-06");
            voucherCodes.add("cb-placeholder-07");
            voucherCodes.add("cb-placeholder-08");
            voucherCodes.add("cb-placeholder-09");
            voucherCodes.add("cb-placeholder-10");
            voucherCodes.add("ss-placeholder-01");
            voucherCodes.add("ss-placeholder-02");
            voucherCodes.add("ss-placeholder-03");
            voucherCodes.add("ss-placeholder-04");
            voucherCodes.add("ss-placeholder-05");
            voucherCodes.add("ss-placeholder-06");
            voucherCodes.add("ss-placeholder-07");
            voucherCodes.add("ss-placeholder-08");
            voucherCodes.add("ss-placeholder-09");
            voucherCodes.add("ss-placeholder-10");

            if (voucherCodes.contains(key)) {
                return true;
            }
        }

        // The key is appended as the last path segment of the validation URL.
        String url = "https://validate.example/" + key;

        Request request = new Request.Builder()
                .url(url)
                .build();

        Boolean boolValidate = null;
        try {
            OkHttpClient client = new OkHttpClient();
            // Set to false once the client exists, so any response that completes without "VALID"
            // counts as invalid. An IOException, such as no connection or a timeout, resets it to
            // null. For example, a body "valid" gives true, "INVALID" gives false, and no network
            // gives null.
            boolValidate = false;
            // try-with-resources closes the response and its body after reading.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                // The HTTP status is not checked. An error page whose body is not "VALID" yields
                // false.
                String responseBody = response.body().string();
                if (responseBody.equalsIgnoreCase("VALID")) {
                    boolValidate = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            boolValidate = null;
        }
        return boolValidate;
    }
}

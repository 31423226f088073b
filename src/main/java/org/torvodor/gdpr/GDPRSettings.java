/*
 * Keeps the consent state in the "GDPR" SharedPreferences file. needsConsent and consentStatus are
 * ints (1 yes, -1 no, 0 unknown), alongside the last known IP and a ConsentSend flag for whether
 * the last upload was confirmed. checkIfGDPRConsentIsNeeded drives the flow: it asks a server
 * whether consent is required, shows GDPRDialog when it is and no decision exists, or re-sends a
 * decision whose upload was not confirmed. Recording a decision stores it, posts it with
 * advertising ID, app identifier, device ID and IP, and forwards it to the advertising and
 * external SDK helpers. Both network steps run as AsyncTasks that hold weak references, so a
 * finished activity can still be collected.
 */
package org.torvodor.gdpr;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.support.CrashlyticsHelper;
import org.torvodor.support.Identifier;
import org.torvodor.support.InitializeExternalSDKs;
import org.torvodor.support.ServerRequests;
import org.torvodor.support.User;
import org.torvodor.wififinder.R;

public class GDPRSettings {

    /**
     * Memory cache of the IP reported by the lookup, shared by all instances. It is also persisted
     * so getIp still has a value after the process restarts.
     */
    static String ip;

    public void checkIfGDPRConsentIsNeeded(Activity activity) {
        // Any value other than 1 (0 unknown, -1 not required) runs the server lookup again. The
        // lookup itself stores the answer and may show the dialog.
        if (needsGDPRconsent(activity) != 1) {
            new gdprNeededServerRequest(activity).execute("");
        } else if (getGDPRConsentStatus(activity) == 0) {
            new GDPRDialog().showGDPRDialog(activity);
        } else {

            // ConsentSend defaults to true, so it reads false only after a consent request was
            // created and never got a 201 back.
            if (!isDecisionTransmittedSuccessfully(activity)) {

                Boolean consent = null;
                if (getGDPRConsentStatus(activity) == 1) {
                    consent = true;
                } else if (getGDPRConsentStatus(activity) == -1) {
                    consent = false;
                }

                // Only stored values 1 and -1 are re-sent. Any other status sends nothing.
                if (consent != null) {
                    new gdprConsentServerRequest(activity, consent).execute("");
                }
            }
        }
    }

    /**
     * Returns 1 when the server said consent is required, -1 when it is not, and 0 when unknown or
     * when the context is null.
     */
    public int needsGDPRconsent(Context context) {
        if (context != null) {
            return context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).getInt("needsConsent", 0);
        } else {
            return 0;
        }
    }

    /**
     * Passing null removes the key, so needsGDPRconsent reads 0 again and the next check repeats
     * the lookup.
     */
    public static void setNeedsGDPRconsent(Context context, Boolean needsConsent) {
        if (context != null) {
            if (needsConsent == null) {
                context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).edit().remove("needsConsent").apply();
            } else {
                if (needsConsent) {
                    context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).edit().putInt("needsConsent", 1).apply();
                } else {
                    context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).edit().putInt("needsConsent", -1).apply();
                }
            }
        }
    }

    /**
     * A null context yields -1, the same value as a denial, so hasGDPRConsent reports no consent.
     */
    public int getGDPRConsentStatus(Context context) {
        if (context != null) {
            return context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).getInt("consentStatus", 0);
        } else {
            return -1;
        }
    }

    /**
     * The value is persisted first. Each decision then starts an upload whose constructor
     * immediately marks ConsentSend false, and forwards the choice to the ad and SDK helpers. Null
     * only clears the stored status and sends nothing.
     */
    public void setGDPRConsentStatus(Context context, Boolean consented) {
        if (context != null) {
            if (consented == null) {
                context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).edit().remove("consentStatus").apply();
            } else {
                if (consented) {
                    context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).edit().putInt("consentStatus", 1).apply();
                    new gdprConsentServerRequest(context, true).execute("");
                    GeneralAdvertisementInfos.INSTANCE.forwardGDPRDecision(context, true);
                    new InitializeExternalSDKs().setGDPRConsent(context, true);
                } else {
                    context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).edit().putInt("consentStatus", -1).apply();
                    new gdprConsentServerRequest(context, false).execute("");
                    GeneralAdvertisementInfos.INSTANCE.forwardGDPRDecision(context, false);
                    new InitializeExternalSDKs().setGDPRConsent(context, false);
                }
            }
        }
    }

    /*This does not include the case that we are outside the EU*/
    public boolean hasGDPRConsent(Context context) {
        // True only for a stored 1. An undecided status (0) counts as no consent.
        if (getGDPRConsentStatus(context) == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasGDPRConsentOrNotNecessary(Context context) {
        // -1 means the server said consent is not required. An unknown state (0) falls through, so
        // an unknown and undecided device returns false.
        if (needsGDPRconsent(context) == -1) {
            return true;
        } else {
            if (hasGDPRConsent(context)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Updates the static cache even for a null context. It is only persisted when a context is
     * given.
     */
    public static void setIp(Context context, String incomeIp) {
        ip = incomeIp;
        if (context != null) {
            context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).edit().putString("ip", ip).apply();
        }
    }

    /**
     * Checks the in-memory value first, then the persisted one, and returns null if neither
     * exists.
     */
    private static String getIp(Context context) {
        if (ip != null) {
            return ip;
        } else {
            if (context != null) {
                return context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).getString("ip", null);
            } else {
                return null;
            }
        }
    }

    private static void setServerTransmissionSuccessful(Context context, boolean successful) {
        if (context != null) {
            context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).edit().putBoolean("ConsentSend", successful).apply();
        }
    }

    /**
     * Defaults to true when nothing was written, and for a null context, so neither case triggers
     * a re-send.
     */
    private boolean isDecisionTransmittedSuccessfully(Context context) {
        if (context != null) {
            return context.getSharedPreferences("GDPR", Activity.MODE_PRIVATE).getBoolean("ConsentSend", true);
        } else {
            return true;
        }
    }

    /**
     * Fetches a lookup response whose JSON holds the caller's IP in "query" and a "gdpr" boolean.
     * It stores both and shows the dialog when consent is required.
     */
    private static class gdprNeededServerRequest extends AsyncTask<String, String, String> {

        private WeakReference<Activity> activityReference;

        private gdprNeededServerRequest(Activity activity) {
            CrashlyticsHelper.CrashlyticsLog("gdprNeededServerRequest - init");
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            ServerRequests serverRequests = new ServerRequests();
            // A null response, for example after a failure or timeout in ServerRequests, is
            // ignored in onPostExecute. The next check tries again.
            String responseString = serverRequests.getRequest("https://net.example/isp", 10000);

            return responseString;
        }

        @Override
        protected void onPostExecute(String responseString) {
            Activity activity = activityReference.get();
            // Nothing is stored if the activity was collected or no response arrived.
            if (activity != null && responseString != null) {
                try {
                    JSONObject contents = new JSONObject(responseString);
                    // isNull is true both for a missing key and for a JSON null, so either leaves
                    // the stored IP unchanged.
                    if (!contents.isNull("query")) {
                        GDPRSettings.setIp(activity, contents.getString("query"));
                    }

                    if (!contents.isNull("gdpr")) {
                        if (contents.getBoolean("gdpr")) {
                            GDPRSettings.setNeedsGDPRconsent(activity, true);
                            // Shows the dialog only if the consent status is still 0. GDPRDialog
                            // checks this itself.
                            new GDPRDialog().showGDPRDialog(activity);
                        } else {
                            GDPRSettings.setNeedsGDPRconsent(activity, false);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            CrashlyticsHelper.CrashlyticsLog("gdprNeededServerRequest - done");
        }
    }


    /**
     * Posts one consent decision to the API's /consent endpoint and records in ConsentSend whether
     * the server answered 201.
     */
    private static class gdprConsentServerRequest extends AsyncTask<String, String, HashMap<String, Object>> {

        private WeakReference<Context> contextReference;
        /**
         * The decision being sent. It is fixed at construction because the stored status may
         * change before the task runs.
         */
        boolean consent;

        private gdprConsentServerRequest(Context context, boolean consent) {
            CrashlyticsHelper.CrashlyticsLog("gdprConsentServerRequest - init");
            contextReference = new WeakReference<>(context);
            this.consent = consent;
            //Assume that the GDPR server request failed. It is only set to success once the server
            //confirms it, otherwise the transmission is retried on the next check.
            setServerTransmissionSuccessful(context, false);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            // The context is read on the background thread. If it was collected, nothing is sent
            // and onPostExecute receives null.
            Context context = contextReference.get();

            if (context != null) {
                //Prepare request data as JSONObject
                JSONObject postData = new JSONObject();

                try {
                    postData.put("consent", consent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Prefers the advertising ID cached in the "Infos" prefs. Otherwise it asks
                // AdvertisingIdClient, which is allowed here because this runs off the main
                // thread.
                String adID = context.getSharedPreferences("Infos", Context.MODE_PRIVATE).getString("AdvertisingID", null);
                if (adID == null) {
                    AdvertisingIdClient.Info adIDInfo = null;
                    try {
                        adIDInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the lookup failed, adID stays null. org.json's put with a null value
                    // removes the key, so the request then has no "adId". The same applies to
                    // deviceId and ip.
                    if (adIDInfo != null) {
                        try {
                            adID = adIDInfo.getId();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    postData.put("adId", adID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String appIdentifier = new Identifier().appIdentifier(context);
                try {
                    postData.put("provider", appIdentifier);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String deviceID = User.getUuid(context);
                try {
                    postData.put("deviceId", deviceID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String ip = getIp(context);
                try {
                    postData.put("ip", ip);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //build and execute request
                String url = String.format(Locale.ENGLISH, "%s/consent", context.getResources().getString(R.string.API_URL));
                // The URL is the API_URL string resource plus "/consent". The result map is
                // expected to carry the HTTP status under "ResponseCode".
                return new ServerRequests().postJsonRequestWithResponseMap(url, 10000, postData);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> hashMap) {
            // Cleared before the result is checked, so a later showGDPRDialog call on the same
            // activity can open a dialog again.
            GDPRDialog.dialogStarted = false;
            Context context = contextReference.get();
            if (context != null) {
                // Only a 201 counts as delivered. A null map, a missing code or any other status
                // leaves ConsentSend false, so checkIfGDPRConsentIsNeeded re-sends the decision.
                if (hashMap != null && hashMap.get("ResponseCode") != null && (Integer) hashMap.get("ResponseCode") == 201) {
                    setServerTransmissionSuccessful(context, true);
                } else {
                    setServerTransmissionSuccessful(context, false);
                }
            } else {
                // The helper ignores a null context, so this writes nothing. ConsentSend keeps the
                // false value set in the constructor.
                setServerTransmissionSuccessful(context, false);
            }
            CrashlyticsHelper.CrashlyticsLog("gdprConsentServerRequest - done");
        }
    }

}

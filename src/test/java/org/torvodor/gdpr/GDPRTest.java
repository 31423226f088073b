/*
 * Drives the consent flow through the main activity against a local mock HTTP server that records
 * each consent POST, so that its JSON body can be checked. Each test seeds the GDPR preferences,
 * starts the activity, calls checkIfGDPRConsentIsNeeded and clicks the dialog's buttons. The reply
 * to a consent request is queued on the server before the click that sends it. The request runs
 * off the main thread, so the tests wait for a log line marking its end before they read what the
 * app stored.
 */
package org.torvodor.gdpr;

import android.app.Dialog;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.torvodor.support.User;
import org.torvodor.wififinder.AppTest;
import org.torvodor.wififinder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GDPRTest extends AppTest {

    final GDPRSettings gdprSettings = new GDPRSettings();
    final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // The flag is static, so it carries over from one test to the next; clearing it makes
        // every test start with no dialog marked as started.
        GDPRDialog.dialogStarted = false;
        // The port is fixed, and the server is started before and shut down after each test, so no
        // test sees another's queued replies or recorded requests.
        server.start(8765);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * True only when exactly `times` entries under that tag carry the message, so passing n waits
     * for the n-th finished request and not just any one.
     */
    static boolean logged(String message, int times) {
        return ShadowLog.getLogsForTag("Crashlytics").stream().filter(log -> log.msg.equals(message)).count() == times;
    }

    /**
     * The body of the n-th consent request, once its answer is handled.
     */
    JSONObject sentConsent(int n) throws Exception {
        // Blocks for up to 15 seconds waiting for the next request the server recorded.
        RecordedRequest request = server.takeRequest(15, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/consent", request.getPath());
        // A request is recorded as soon as it arrives, before the app has handled the reply, so
        // this waits for the n-th done log before the caller checks what the app stored.
        waitFor(() -> logged("gdprConsentServerRequest - done", n));
        return new JSONObject(request.getBody().readUtf8());
    }

    /**
     * The default is true, so assertFalse on this can only pass when the app wrote false
     * explicitly.
     */
    boolean consentSent() {
        return prefs("GDPR").getBoolean("ConsentSend", true);
    }

    @Test
    public void agreeStoresAndSendsTheConsent() throws Exception {
        // Marking consent as needed up front lets the check show the dialog without first asking
        // whether consent is needed.
        GDPRSettings.setNeedsGDPRconsent(context(), true);
        GDPRSettings.setIp(context(), "198.51.100.7");
        prefs("Infos").edit().putString("AdvertisingID", "ad-1").commit();
        start();
        gdprSettings.checkIfGDPRConsentIsNeeded(activity);
        // The second call must not open another dialog, so the count below stays at one.
        gdprSettings.checkIfGDPRConsentIsNeeded(activity);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.gdpr_privacy_policy).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://privacy.example/privacy", browser.getDataString());

        // Queued before the click, because the click starts the POST that takes this 201 reply.
        server.enqueue(new MockResponse().setResponseCode(201));
        dialog.findViewById(R.id.gdpr_agree).performClick();
        assertFalse(dialog.isShowing());
        // Status 1 is agreed and -1 denied, as the deny test shows; it is checked before waiting
        // for the request.
        assertEquals(1, gdprSettings.getGDPRConsentStatus(context()));
        assertTrue(prefs("Advertisement").getBoolean("GDPRConsent", false));
        assertTrue(prefs("ExternalSDKs").getBoolean("GDPRConsent", false));
        JSONObject body = sentConsent(1);
        assertTrue(body.getBoolean("consent"));
        assertEquals("ad-1", body.getString("adId"));
        assertEquals("org.torvodor.wififinder", body.getString("provider"));
        assertEquals(User.getUuid(context()), body.getString("deviceId"));
        assertEquals("198.51.100.7", body.getString("ip"));
        assertTrue(consentSent());
        assertTrue(gdprSettings.hasGDPRConsentOrNotNecessary(context()));
    }

    @Test
    public void denyIsSentAgainUntilTheServerTakesIt() throws Exception {
        GDPRSettings.setNeedsGDPRconsent(context(), true);
        start();
        gdprSettings.checkIfGDPRConsentIsNeeded(activity);
        // A 500 makes the first send fail, so ConsentSend is stored as false and the denial still
        // has to be sent.
        server.enqueue(new MockResponse().setResponseCode(500));
        ShadowDialog.getLatestDialog().findViewById(R.id.gdpr_deny).performClick();
        assertEquals(-1, gdprSettings.getGDPRConsentStatus(context()));
        assertFalse(prefs("Advertisement").getBoolean("GDPRConsent", true));
        assertFalse(sentConsent(1).getBoolean("consent"));
        assertFalse(consentSent());
        assertFalse(gdprSettings.hasGDPRConsentOrNotNecessary(context()));

        server.enqueue(new MockResponse().setResponseCode(201));
        // A later check, with the denial already stored, sends it a second time instead of showing
        // the dialog, so the dialog count stays at one.
        gdprSettings.checkIfGDPRConsentIsNeeded(activity);
        assertFalse(sentConsent(2).getBoolean("consent"));
        assertTrue(consentSent());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aRecreatedActivityAsksAgainWhenNoChoiceWasMade() {
        GDPRSettings.setNeedsGDPRconsent(context(), true);
        start();
        gdprSettings.checkIfGDPRConsentIsNeeded(activity);
        // Recreating the activity drops the dialog that was shown; with no choice stored, the
        // check on the new activity shows a second one.
        controller.recreate();
        gdprSettings.checkIfGDPRConsentIsNeeded(controller.get());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void consentIsNotNeededOutsideItsArea() {
        // Consent that is not needed passes the combined check, yet hasGDPRConsent stays false
        // because nothing was agreed.
        GDPRSettings.setNeedsGDPRconsent(context(), false);
        assertTrue(gdprSettings.hasGDPRConsentOrNotNecessary(context()));
        assertFalse(gdprSettings.hasGDPRConsent(context()));
    }

    @Test
    public void unknownNeedAsksTheHostAndChangesNothingWhenItIsUnreachable() throws Exception {
        // The need flag is not seeded, so the check sends a request to find out. After that
        // request's done log, the stored need is still 0 and no dialog was shown.
        start();
        gdprSettings.checkIfGDPRConsentIsNeeded(activity);
        waitFor(() -> logged("gdprNeededServerRequest - done", 1));
        assertEquals(0, gdprSettings.needsGDPRconsent(context()));
        assertNull(ShadowDialog.getLatestDialog());
    }
}

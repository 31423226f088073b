/*
 * Drives the settings screen under Robolectric and checks four things: reloading the spots
 * database from a local server on API_PORT, the tutorial, contact, rate and telemetry rows, and
 * the purchase rows. reload() is the shared step. It opens the settings tab, taps reload and waits
 * for the button to return, so callers read results only after a reload has ended. Each download
 * test binds its server before start() and releases it in finally, so the port is free for the
 * next test.
 */
package org.torvodor.wififinder;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.torvodor.inapppurchases.OfflineMapsPurchaseDialog;
import org.torvodor.inapppurchases.RemoveAdsDialog;
import org.torvodor.tutorial.TutorialActivity;
import server.SpeedSpotsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * Port that SpeedSpotsServer and MockWebServer both bind; the app's reload request must reach
     * it, as the /spots.zip path check further down shows.
     */
    static final int API_PORT = 8765;

    /**
     * While the download runs, the button must hide and the progress bar must show. The button
     * coming back is the only signal the test uses for the end of the reload.
     */
    void reload() throws InterruptedException {
        click(R.id.navigation_settings);
        click(R.id.setting_reloadDatabase_button);
        assertFalse(shown(R.id.setting_reloadDatabase_button));
        assertTrue(shown(R.id.setting_reloadDatabase_progress_bar));
        waitFor(() -> shown(R.id.setting_reloadDatabase_button));
    }

    /**
     * Text of the date label on the reload row; the download tests compare it before and after a
     * reload.
     */
    String dateShown() {
        return ((TextView) activity.findViewById(R.id.setting_reloadDatabase_date)).getText().toString();
    }

    @Test
    public void reloadDownloadsTheSpotsFromTheReplacementServer() throws Exception {
        // getResource returns null when the test resource is absent, and this line then throws a
        // NullPointerException instead of starting a server.
        File geoJson = new File(getClass().getResource("/spots.geojson").toURI());
        HttpServer server = SpeedSpotsServer.start(geoJson, API_PORT);
        try {
            start();
            // Nothing has been downloaded yet, so the date label starts hidden.
            assertFalse(shown(R.id.setting_reloadDatabase_date));
            reload();
        } finally {
            // stop(0) closes at once and runs in finally, so the port is freed even when reload()
            // or its waiting fails.
            server.stop(0);
        }
        assertFalse(shown(R.id.setting_reloadDatabase_progress_bar));
        assertEquals(99, ((ProgressBar) activity.findViewById(R.id.setting_reloadDatabase_progress_bar)).getProgress());
        assertTrue(new File(context().getFilesDir(), "spots.geojson").isFile());
        assertTrue(new SpeedSpots().jsonUnzipWorked(context()));
        assertTrue(new SpeedSpots().venueSplittingWorked(context()));
        long updated = new SpeedSpots().getSpotsUpdateDateInMillis(context());
        // The stored date must be this download's time: no more than 60000 ms (one minute) before
        // now.
        assertTrue(System.currentTimeMillis() - updated < 60000);
        // The label is the stored millisecond value formatted in the JVM's default time zone. A
        // stored 1000 ms would read "Last updated: 01-01-1970 00:00" under UTC.
        assertEquals("Last updated: " + new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(new Date(updated)), dateShown());

        // the venue split the map's filter reads: one hotel, one cafe, no restaurant
        assertTrue(readFile("hotels.geojson").contains("Hotel Spree"));
        assertTrue(readFile("cafes.geojson").contains("Cafe Lindenhof") && !readFile("cafes.geojson").contains("Hotel Spree"));
        // Matching Feature" with its closing quote finds a feature object's "type":"Feature". It
        // does not match "FeatureCollection", so an empty collection passes.
        assertFalse(readFile("restaurants.geojson").contains("Feature\""));

        // the map shows the new spots
        assertEquals(5, ((GeoJsonSource) map.getSource("AllSpeedSpots")).querySourceFeatures(null).size());
    }

    /**
     * Files.readAllBytes throws when the file does not exist, so a missing venue file fails the
     * test instead of passing its contains check.
     */
    static String readFile(String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File(context().getFilesDir(), name).toPath()), "UTF-8");
    }

    @Test
    public void failedDownloadsKeepTheEarlierDate() throws Exception {
        // The assertions below expect a stored update date of 1000 ms; no failed reload may move
        // it.
        putSpots();
        MockWebServer server = new MockWebServer();
        // MockWebServer hands out responses in enqueue order, one per request: HTTP 404, then a
        // body that is not a zip, then a valid zip holding only readme.txt.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("not here"));
        server.enqueue(new MockResponse().setBody("not a zip"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("no spots".getBytes());
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip.toByteArray())));
        server.start(API_PORT);
        try {
            start();
            // Read before any reload, so a failed reload can be shown to leave the label
            // unchanged.
            String earlier = dateShown();
            reload();
            assertEquals(1000, new SpeedSpots().getSpotsUpdateDateInMillis(context()));
            assertEquals(earlier, dateShown());

            // a broken archive fails too, though an earlier spots.geojson is still there
            reload();
            assertEquals(1000, new SpeedSpots().getSpotsUpdateDateInMillis(context()));
            // The reload failed even though spots.geojson from the earlier state is still on disk,
            // so jsonUnzipWorked must report false.
            assertFalse(new SpeedSpots().jsonUnzipWorked(context()));

            // With the old file gone, the third reload gets the zip that has no spots file, and
            // the date must still stay at 1000.
            new File(context().getFilesDir(), "spots.geojson").delete();
            reload();
            assertEquals(1000, new SpeedSpots().getSpotsUpdateDateInMillis(context()));
            // takeRequest returns the oldest recorded request, which is the first reload's, so
            // this pins the download path.
            assertEquals("/spots.zip", server.takeRequest().getPath());
        } finally {
            // In finally, so the port is released even when an assertion above fails.
            server.shutdown();
        }
    }

    @Test
    public void tutorialContactRateAndTelemetry() {
        start();
        click(R.id.navigation_settings);
        click(R.id.setting_tutorial);
        // getNextStartedActivity removes the intent it returns, so each later call sees only what
        // the next click started.
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, TutorialActivity.class), tutorial.getComponent());
        // The tutorial is built from the captured intent. Closing it must finish it and set
        // TutorialViewed in the Tutorial preferences.
        TutorialActivity tutorialActivity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        tutorialActivity.findViewById(R.id.tutorial_close).performClick();
        assertTrue(tutorialActivity.isFinishing());
        assertTrue(prefs("Tutorial").getBoolean("TutorialViewed", false));

        click(R.id.setting_contact);
        // The started intent carries the mail intent in EXTRA_INTENT. With no emailAndroid
        // setting, the default address is used.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@wififinder.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // commit() writes synchronously, so the very next click reads the new address.
        prefs("Settings").edit().putString("emailAndroid", "help@example.org").commit();
        click(R.id.setting_contact);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"help@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click(R.id.setting_rate);
        assertEquals("market://details?id=org.torvodor.wififinder", shadowOf(activity).getNextStartedActivity().getDataString());

        Switch telemetry = activity.findViewById(R.id.setting_telemetry_switch);
        assertTrue(telemetry.isChecked());
        telemetry.performClick();
        // The read defaults to true, so the assertion passes only if the tap actually wrote false.
        assertFalse(prefs("MapboxSharedPreferences").getBoolean("mapboxTelemetryEnabled", true));
    }

    @Test
    public void rowsFollowThePurchaseState() {
        start();
        // With no purchases and no AllActive flag, all three rows show, and each of the first two
        // opens its purchase dialog.
        assertTrue(shown(R.id.setting_removeAds) && shown(R.id.setting_offlineMaps) && shown(R.id.setting_computerBild));
        click(R.id.setting_removeAds);
        assertEquals(new ComponentName(activity, RemoveAdsDialog.class), shadowOf(activity).getNextStartedActivity().getComponent());
        click(R.id.setting_offlineMaps);
        assertEquals(new ComponentName(activity, OfflineMapsPurchaseDialog.class), shadowOf(activity).getNextStartedActivity().getComponent());

        // a subscription unlocks offline maps and turns ads off
        IInAppBillingService.Stub.purchasedSkus.add("offline3months");
        // start() again, so the new activity reads purchases from the stub, which now lists
        // offline3months. purchasedSkus is static and is shared by every interface the stub hands
        // out.
        start();
        click(R.id.navigation_settings);
        assertFalse(shown(R.id.setting_removeAds) || shown(R.id.setting_offlineMaps));
        assertTrue(shown(R.id.setting_computerBild));

        // AllActive in the Features preferences hides the last row as well; it is committed before
        // start() so the new activity sees it.
        prefs("Features").edit().putBoolean("AllActive", true).commit();
        start();
        assertFalse(shown(R.id.setting_removeAds) || shown(R.id.setting_offlineMaps) || shown(R.id.setting_computerBild));
    }
}

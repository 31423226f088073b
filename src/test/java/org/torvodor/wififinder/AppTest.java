/*
 * Base class for the Robolectric tests. It builds MainActivity, runs the main looper until queued
 * work is done, and catches in the map field the map that the map view hands out through a
 * callback. Helpers give the application context, named preferences, the example spots as a
 * finished download leaves them, clicks and visibility checks. waitFor covers work on other
 * threads by sleeping and idling the looper until a condition holds or 15 seconds pass. After each
 * test the static billing stub lists are cleared, so purchases cannot leak into the next test.
 */
package org.torvodor.wififinder;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does and waits for the work it hands to other threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set by start or startBeforeTheMapIsReady; map stays null until start has idled the looper
     * after asking for it.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MapboxMap map;

    @After
    public void resetStore() {
        IInAppBillingService.Stub.purchasedSkus.clear();
        IInAppBillingService.Stub.skuDetails.clear();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first idle lets the setup work posted to the main looper finish before the map view
        // is looked up.
        idle();
        MapView mapView = activity.findViewById(R.id.mapview);
        // The callback is delivered through the looper, so map is set only by the second idle
        // below.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                map = mapboxMap;
            }
        });
        idle();
        return activity;
    }

    /**
     * Starts the app and returns before the map view has handed out its map.
     */
    protected MainActivity startBeforeTheMapIsReady() {
        // Skips setup's postCreate and visible steps and never idles, so posted work, including
        // the map callback, has not run.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        activity = controller.get();
        return activity;
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Leaves the example spots as a finished download does.
     */
    protected static void putSpots() throws Exception {
        // Replaces any earlier spots.geojson in the files folder with the test resource.
        try (InputStream in = AppTest.class.getResourceAsStream("/spots.geojson")) {
            Files.copy(in, new File(context().getFilesDir(), "spots.geojson").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // An update time of 1000 is non-zero, so the spots count as downloaded; SpeedSpots reads 0
        // as never downloaded.
        prefs("SpeedSpots").edit().putLong("SpotsUpdated", 1000).putBoolean("JsonUnzipWorked", true).commit();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work on background threads.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A fixed 15 second budget, checked between polls 20 ms apart.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            // Idling after each sleep runs the callbacks that background threads posted to the
            // main looper, which the condition usually depends on.
            idle();
        }
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

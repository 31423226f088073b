package org.torvodor.wififinder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.android.ui.geocoder.GeocoderAutoCompleteView;
import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Exercises MainActivity's map screen with the example spots: the GeoJSON source and its layers,
 * the details panel opened by tapping a spot, and the ad and rating prompts shown when the panel
 * closes. It also covers the venue dropdown, place search and location. Taps are real touch events
 * on the screen point that the map projects for a coordinate, after the camera is set to CAFE at
 * zoom 14. Spot counts come from the AllSpeedSpots source, and drawables are compared by the
 * resource id they were created from.
 */
public class MapScreenTest extends AppTest {

    static final LatLng CAFE = new LatLng(52.5200, 13.4050);

    /**
     * Setting the camera first fixes the projection, so a coordinate maps to the same pixel
     * whatever earlier steps did to the camera.
     */
    void tap(LatLng point) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(CAFE, 14));
        PointF pixel = map.getProjection().toScreenLocation(point);
        touch(activity.findViewById(R.id.mapview), pixel.x, pixel.y);
    }

    /**
     * A down and an up at the same point and time make a tap with no movement; idling runs the
     * click handlers before the caller checks.
     */
    void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    int drawableOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String textOf(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A null filter makes the query return every feature in the source.
     */
    int spotsOnMap() {
        return ((GeoJsonSource) map.getSource("AllSpeedSpots")).querySourceFeatures(null).size();
    }

    @Test
    public void loadsTheSpotsWithClusterAndVenueLayers() throws Exception {
        putSpots();
        start();
        // The example file holds five spots.
        assertEquals(5, spotsOnMap());
        for (String layer : new String[]{"markers", "cluster_0", "cluster_boarder_3", "cluster_count"}) {
            assertNotNull(layer, map.getLayer(layer));
        }
        String[] venues = {"hotel", "bar", "cafe", "restaurant", "home", "store", "street", "office", "other"};
        String[] bands = {"green", "yellow", "red"};
        for (String venue : venues) {
            for (String download : bands) {
                for (String upload : bands) {
                    // Capitalises both band names, e.g. venue hotel with download green and upload
                    // red gives layer hotelGreenRed and image hotel_green_red.
                    String band = Character.toUpperCase(download.charAt(0)) + download.substring(1) + Character.toUpperCase(upload.charAt(0)) + upload.substring(1);
                    assertNotNull(map.getLayer(venue + band));
                    assertNotNull(map.getImage(venue + "_" + download + "_" + upload));
                }
            }
        }
        // 9 venues times 3 download bands times 3 upload bands make 81 venue layers; with the ten
        // other layers the total is 91.
        assertEquals(1 + 8 + 1 + 81, map.getLayers().size());
    }

    @Test
    public void withoutADownloadTheMapStaysEmpty() {
        start();
        // Without a downloaded file the map has neither the source nor any layer.
        assertNull(map.getSource("AllSpeedSpots"));
        assertTrue(map.getLayers().isEmpty());
    }

    @Test
    public void tapOnASpotShowsItsDetails() throws Exception {
        putSpots();
        start();
        tap(CAFE);
        assertTrue(shown(R.id.marker_details_view));
        assertEquals("Cafe Lindenhof", textOf(R.id.marker_details_name));
        assertEquals("Cafe", textOf(R.id.marker_details_venue_type));
        assertEquals(R.drawable.spot_venue_cafe, drawableOf(R.id.marker_details_venue_icon));
        // The speeds are shown with two decimals; 8.5 down is coloured yellow and 0.7 up is
        // coloured red.
        assertEquals("8.50 Mbps", textOf(R.id.marker_details_speed_download_value));
        assertEquals("0.70 Mbps", textOf(R.id.marker_details_speed_upload_value));
        assertEquals(R.drawable.details_speed_indicator_left_yellow, drawableOf(R.id.marker_details_speed_download_color));
        assertEquals(R.drawable.details_speed_indicator_right_red, drawableOf(R.id.marker_details_speed_upload_color));
        // ping 40, download 8.5, upload 0.7
        assertEquals(R.drawable.internet_quality_email_orange, drawableOf(R.id.marker_details_iq_email));
        // With these three values, browser and game are green, email and stream are orange, and
        // video chat is red.
        assertEquals(R.drawable.internet_quality_browser_green, drawableOf(R.id.marker_details_iq_browser));
        assertEquals(R.drawable.internet_quality_game_green, drawableOf(R.id.marker_details_iq_game));
        assertEquals(R.drawable.internet_quality_stream_orange, drawableOf(R.id.marker_details_iq_stream));
        assertEquals(R.drawable.internet_quality_videochat_red, drawableOf(R.id.marker_details_iq_videochat));
        // Each opened spot adds one to NumberOfMarkersShown; opening the second spot below makes
        // it 2.
        assertTrue(shown(R.id.marker_details_advertisement_rate));
        assertEquals(1, prefs("Advertisement").getInt("NumberOfMarkersShown", 0));
        // Touches one pixel inside the name text's top-left corner; the panel stays open, so that
        // touch is not handled as a map tap.
        int[] name = new int[2];
        activity.findViewById(R.id.marker_details_name).getLocationInWindow(name);
        touch(activity.getWindow().getDecorView(), name[0] + 1, name[1] + 1);
        assertTrue("the panel takes its touches", shown(R.id.marker_details_view));

        // Tapping another spot replaces the panel's content without closing it, here with a green
        // download band.
        tap(new LatLng(52.5230, 13.4100));
        assertEquals("Hotel Spree", textOf(R.id.marker_details_name));
        assertEquals(R.drawable.details_speed_indicator_left_green, drawableOf(R.id.marker_details_speed_download_color));
        assertEquals(R.drawable.internet_quality_stream_orange, drawableOf(R.id.marker_details_iq_stream));
        assertEquals(2, prefs("Advertisement").getInt("NumberOfMarkersShown", 0));
    }

    @Test
    public void spotsWithoutAKnownVenueHideTheVenue() throws Exception {
        putSpots();
        File spots = new File(context().getFilesDir(), "spots.geojson");
        // Renaming the Office spot's ve key to venue leaves it without the key the app reads. Like
        // the Boat spot, it then shows no venue icon or type.
        Files.write(spots.toPath(), new String(Files.readAllBytes(spots.toPath()), "UTF-8").replace("\"ve\": \"Office\"", "\"venue\": \"Office\"").getBytes("UTF-8"));
        start();
        tap(new LatLng(52.5100, 13.4300));
        assertEquals("Boat", textOf(R.id.marker_details_name));
        assertFalse(shown(R.id.marker_details_venue_icon) || shown(R.id.marker_details_venue_type));
        // The tap on CAFE in between shows a spot that has a venue, so the next check proves the
        // fields are hidden again and were not just left hidden.
        tap(CAFE);
        tap(new LatLng(52.5150, 13.4200));
        assertEquals("Office Tower", textOf(R.id.marker_details_name));
        assertFalse(shown(R.id.marker_details_venue_icon) || shown(R.id.marker_details_venue_type));
    }

    @Test
    public void tapOnEmptyMapHidesTheDetailsAndOffersAdRemovalThenRating() throws Exception {
        putSpots();
        // Sets the rating interval to 2; the last step expects the rating question once ads are
        // off.
        prefs("Settings").edit().putInt("AskToRateAfter", 2).commit();
        start();
        // Tapping empty map with no panel open shows no dialog.
        tap(new LatLng(52.0, 13.0));
        assertNull("no panel was closed", ShadowAlertDialog.getLatestAlertDialog());
        tap(CAFE);
        // Closing an open panel while ads are on shows the banner and offers ad removal in return
        // for a rating.
        tap(new LatLng(52.0, 13.0));
        assertFalse(shown(R.id.marker_details_view));
        assertTrue(shown(R.id.banner));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context().getString(R.string.RemoveAdsForRating), shadowOf(offer).getMessage().toString());
        // Accepting turns ads off in the preferences, hides the banner and opens the store page
        // for the app's package.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs("Advertisement").getBoolean("AdvertisementActive", true));
        assertFalse(shown(R.id.banner));
        assertEquals("market://details?id=org.torvodor.wififinder", shadowOf(activity).getNextStartedActivity().getDataString());

        // ads are off: every second spot asks to rate
        tap(CAFE);
        assertFalse(shown(R.id.marker_details_advertisement));
        tap(new LatLng(52.0, 13.0));
        assertEquals(context().getString(R.string.RateQuestion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void dropdownOpensFromTitleAndArrowsAndFiltersByVenue() throws Exception {
        putSpots();
        start();
        click(R.id.toolbar_name);
        assertTrue(shown(R.id.dropdown_menu) && shown(R.id.toolbar_arrow_up));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar_arrow_down).getVisibility());
        click(R.id.toolbar_arrow_up);
        assertFalse(shown(R.id.dropdown_menu) || shown(R.id.toolbar_arrow_up));
        click(R.id.toolbar_arrow_down);
        assertTrue(shown(R.id.dropdown_menu));
        // The spots section of the menu stays hidden until VenueSplittingWorked is set.
        assertFalse("no venue split yet", shown(R.id.menu_dropdown_spots));

        // Writes a file with one hotel and sets the flag as a finished split would; the menu is
        // then closed and reopened so that it reads the flag again.
        try (FileWriter writer = new FileWriter(new File(context().getFilesDir(), "hotels.geojson"))) {
            writer.write("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.41,52.523]},\"properties\":{\"na\":\"Hotel Spree\",\"ve\":\"Hotel\",\"dl\":24,\"ul\":6.2,\"pg\":18}}]}");
        }
        prefs("SpeedSpots").edit().putBoolean("VenueSplittingWorked", true).commit();
        click(R.id.toolbar_arrow_up);
        click(R.id.toolbar_arrow_down);
        assertTrue(shown(R.id.menu_dropdown_spots));

        click(R.id.menu_hotel);
        assertFalse(shown(R.id.dropdown_menu));
        // idleFor advances the clock by 200 ms, running work posted with delays up to that, before
        // the source is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, spotsOnMap());
        click(R.id.toolbar_name);
        click(R.id.menu_all);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(5, spotsOnMap());
    }

    @Test
    public void pickingAPlaceMovesTheCameraAndClosesTheMenu() {
        CarmenFeature paris = CarmenFeature.fromJson("{\"type\":\"Feature\",\"id\":\"place.1\",\"text\":\"Paris\",\"place_name\":\"Paris, France\",\"center\":[2.35,48.85],"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[2.35,48.85]},\"properties\":{}}");
        // The first pick comes before the map exists and is only expected not to throw.
        startBeforeTheMapIsReady();
        pick(paris);

        start();
        click(R.id.toolbar_name);
        // With the map ready, the pick centres the camera on the feature's center at zoom 10 and
        // closes the open dropdown.
        pick(paris);

        CameraPosition camera = map.getCameraPosition();
        assertEquals(48.85, camera.target.getLatitude(), 1e-9);
        assertEquals(2.35, camera.target.getLongitude(), 1e-9);
        assertEquals(10, camera.zoom, 0);
        assertFalse(shown(R.id.dropdown_menu));
    }

    void pick(CarmenFeature place) {
        // A new list holding only this feature is passed to the listener, so the listener finds
        // the feature at position 0 of the adapter view it receives.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.singletonList(place)));
        GeocoderAutoCompleteView query = activity.findViewById(R.id.query);
        query.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
    }

    @Test
    public void locateWithoutPermissionAsksForIt() {
        start();
        click(R.id.toolbar_locate);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without permission, the locate button requests fine location with request code 1.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void withPermissionTheFirstFixCentresTheMap() {
        // Granted before start, so the activity receives locations from the outset.
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The first fix centres the map on it at zoom 13.
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertEquals(48.1, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(13, map.getCameraPosition().zoom, 0);

        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLatitude(40.0);
        later.setLongitude(11.5);
        // A later fix leaves the camera where it is.
        shadowOf(locationManager).simulateLocation(later);
        idle();
        assertEquals(48.1, map.getCameraPosition().target.getLatitude(), 1e-9);

        // After a pause and resume, the locate button moves the camera to the latest fix, latitude
        // 40.
        controller.pause().resume();
        click(R.id.toolbar_locate);
        assertEquals("last known after returning", 40.0, map.getCameraPosition().target.getLatitude(), 1e-9);
    }
}

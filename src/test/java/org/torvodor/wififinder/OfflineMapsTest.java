/*
 * Covers offline map regions: the purchase offer when the feature is off, the download panel with
 * its tile estimate and named download, and the estimate itself. It also covers stopping a
 * download and the list of stored regions, with centring on a tap and deleting on a long press.
 * Regions are created and listed through the map library's OfflineManager, and each such call is
 * followed by an idle so that its callback has run. The flags in the Features preferences decide
 * whether the panel or the purchase dialog opens.
 */
package org.torvodor.wififinder;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.inapppurchases.OfflineMapsPurchaseDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineMapsTest extends AppTest {

    static final LatLng BERLIN = new LatLng(52.52, 13.405);

    /**
     * Takes the next started activity, so each call uses up one start; three calls in a row need
     * three starts.
     */
    void assertPurchaseDialogOpened() {
        assertEquals(new ComponentName(activity, OfflineMapsPurchaseDialog.class), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * Parses the digits before the first space of the subtitle; a later check also expects the
     * subtitle to end in MB.
     */
    int tileCountShown() {
        String subtitle = ((TextView) activity.findViewById(R.id.map_download_details_subtitle)).getText().toString();
        return Integer.parseInt(subtitle.substring(0, subtitle.indexOf(' ')));
    }

    ListView offlineList() {
        return activity.findViewById(R.id.fragment_offline_list);
    }

    /**
     * The idle lets the list callback run before the list is returned; an error leaves the list
     * empty.
     */
    List<OfflineRegion> storedRegions() {
        final List<OfflineRegion> regions = new ArrayList<>();
        OfflineManager.getInstance(activity).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                regions.addAll(java.util.Arrays.asList(offlineRegions));
            }

            @Override
            public void onError(String error) {
            }
        });
        idle();
        return regions;
    }

    /**
     * Creates a region over the box for zoom 12 to 16 at pixel ratio 1; the list reads the
     * region's name from the metadata bytes.
     */
    static void storeRegion(String metadata, double latNorth, double lonEast, double latSouth, double lonWest) {
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition("style", LatLngBounds.from(latNorth, lonEast, latSouth, lonWest), 12, 16, 1);
        OfflineManager.getInstance(context()).createOfflineRegion(definition, metadata.getBytes(), new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(OfflineRegion offlineRegion) {
            }

            @Override
            public void onError(String error) {
            }
        });
        idle();
    }

    @Test
    public void inactiveOfflineMapsOfferThePurchase() {
        start();
        click(R.id.toolbar_download);
        // With neither flag set, the download button opens the purchase dialog instead of the
        // panel.
        assertPurchaseDialogOpened();
        assertFalse(shown(R.id.map_download_view));

        click(R.id.navigation_offline);
        // With no regions stored, the list is hidden and the prompt to download a first map is
        // shown.
        assertFalse(shown(R.id.fragment_offline_list));
        assertTrue(shown(R.id.fragment_offline_downloadFirstLayout));
        click(R.id.toolbar_plus);
        assertPurchaseDialogOpened();
        click(R.id.fragment_offline_downloadFirstMap);
        assertPurchaseDialogOpened();
    }

    @Test
    public void downloadPanelEstimatesTilesAndDownloadsANamedRegion() {
        prefs("Features").edit().putBoolean("AllActive", true).putBoolean("OfflineMapsActive", true).commit();
        startBeforeTheMapIsReady();
        click(R.id.toolbar_download);
        // Before the map is ready, the download button leaves the panel hidden.
        assertFalse("no map yet", shown(R.id.map_download_view));

        start();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(BERLIN, 8));
        click(R.id.toolbar_download);
        assertTrue(shown(R.id.map_download_view));
        int wide = tileCountShown();
        // At zoom 8 the estimate is over 6000 tiles, and start then opens no naming dialog.
        assertTrue(wide > 6000);
        click(R.id.map_download_details_start);
        assertNull("over 6000 tiles", ShadowDialog.getLatestDialog());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(BERLIN, 13));
        int near = tileCountShown();
        // At zoom 13 the count is within the limit, and the subtitle ends in a size in MB.
        assertTrue(near > 0 && near <= 6000);
        assertTrue(((TextView) activity.findViewById(R.id.map_download_details_subtitle)).getText().toString().endsWith(" MB"));
        click(R.id.map_download_details_start);
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        assertTrue(nameDialog.isShowing());
        ((EditText) nameDialog.findViewById(R.id.map_download_name_edit_text)).setText("Berlin");
        nameDialog.findViewById(R.id.map_download_name_download).performClick();
        idle();
        assertFalse(nameDialog.isShowing());

        ProgressBar progress = activity.findViewById(R.id.map_download_details_progress);
        // 100 ms of clock time gives partial progress, strictly between 0 and 100. Five more
        // seconds let the download finish, which closes the panel and adds the region to the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shown(R.id.map_download_view));
        assertEquals(1, offlineList().getAdapter().getCount());
        click(R.id.navigation_offline);
        assertTrue(shown(R.id.fragment_offline_list));
        assertEquals("Berlin", ((TextView) offlineList().getAdapter().getView(0, null, offlineList()).findViewById(android.R.id.text1)).getText().toString());

        // the list's view is built anew, then a later download refreshes it
        activity.getSupportFragmentManager().beginTransaction().detach(activity.fragmentOffline).attach(activity.fragmentOffline).commitNow();
        idle();
        // updateOfflineList must fill the list that the rebuilt view now shows, still with one
        // entry.
        activity.updateOfflineList();
        idle();
        assertEquals(1, offlineList().getAdapter().getCount());
    }

    @Test
    public void tileCountCoversTheBoxAtTheZoom() {
        OfflineMapTools tools = new OfflineMapTools();
        // At zoom 2 the grid is 4 by 4 tiles, and a box over all longitudes and latitudes 85 to
        // -85 covers all 16.
        assertEquals(16, tools.estimateTileCount(2, 85, 180, -85, -180));
        // the middles of tiles x 35208 to 35209 and y 21492 to 21494 at zoom 16
        assertEquals(6, tools.estimateTileCount(16, 52.5212, 13.4116, 52.5145, 13.4061));
        // A box smaller than one tile still counts as one tile.
        assertEquals(1, tools.estimateTileCount(16, 52.5201, 13.4051, 52.5200, 13.4050));
    }

    @Test
    public void stopAndDismissCloseThePanelAndStopTheDownload() {
        prefs("Features").edit().putBoolean("AllActive", true).commit();
        start();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(BERLIN, 13));
        click(R.id.toolbar_download);
        click(R.id.map_download_details_start);
        ShadowDialog.getLatestDialog().findViewById(R.id.map_download_name_download).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Stop closes the panel; even after 5 s no region completes, so the list's adapter is
        // never set.
        click(R.id.map_download_details_stop);
        assertFalse(shown(R.id.map_download_view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("the download never completes", offlineList().getAdapter());

        // Dismiss closes a newly opened panel as well.
        click(R.id.toolbar_download);
        assertTrue(shown(R.id.map_download_view));
        click(R.id.map_download_details_dismiss);
        assertFalse(shown(R.id.map_download_view));
    }

    @Test
    public void listShowsRegionsCentresOnTapAndDeletesOnLongPress() {
        // Stored before start, with the region's name in its metadata.
        storeRegion("{\"FIELD_REGION_NAME\":\"Berlin\"}", 52.6, 13.5, 52.4, 13.3);
        prefs("Features").edit().putBoolean("AllActive", true).commit();
        start();
        // a region downloaded after the list was first shown
        storeRegion("not json", 48.2, 11.6, 48.0, 11.4);
        // Picks up the region stored after start; its metadata is not JSON, and it is listed as
        // Region 2.
        activity.updateOfflineList();
        idle();
        click(R.id.navigation_offline);
        ListView list = offlineList();
        assertTrue(shown(R.id.fragment_offline_list));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Region 2", ((TextView) list.getAdapter().getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());

        // Tapping the first region switches to the map and centres it on the middle of the box:
        // (52.6 + 52.4) / 2 = 52.5 and (13.5 + 13.3) / 2 = 13.4.
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.fragmentMap.isVisible());
        assertEquals(52.5, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(13.4, map.getCameraPosition().target.getLongitude(), 1e-9);

        // A long press opens a delete dialog. Cancel keeps both regions; yes removes the entry
        // from the list at once and from the store after an idle, leaving the region with ID 1.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_button_cancel).performClick();
        assertEquals(2, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_button_yes).performClick();
        assertEquals(1, list.getAdapter().getCount());
        idle();
        assertEquals(1, storedRegions().size());
        assertEquals(1, storedRegions().get(0).getID());

        // Deleting the last region hides the list and shows the first-download prompt again.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_dialog_button_yes).performClick();
        assertFalse(shown(R.id.fragment_offline_list));
        assertTrue(shown(R.id.fragment_offline_downloadFirstLayout));
    }
}

/*
 * Sets up Mapbox with the app's token. On a fresh start it creates the three screens; after a
 * re-creation it finds them by tag, so they are not added twice. All three screens share one
 * container, and showScreen hides all but one, so each keeps its state while hidden. The fragments
 * reach back through IActivity and IOperateOnToolbar to update each other and the toolbar. The
 * billing bind made here is released in onDestroy.
 */
package org.torvodor.wififinder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.mapbox.mapboxsdk.Mapbox;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.inapppurchases.IAPCheckIfSubscriptionActive;
import org.torvodor.tutorial.TutorialActivity;

/**
 * The start: hosts the map, offline and settings screens under one toolbar, switched from the
 * navigation bar, shows the tutorial on a first start and checks the subscription once the
 * billing service is bound.
 */
public class MainActivity extends FragmentActivity implements IActivity, IOperateOnToolbar, FragmentOffline.OnLocationSelected {

    FragmentMap fragmentMap;
    FragmentOffline fragmentOffline;
    FragmentSettings fragmentSettings;

    IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // The subscription is checked each time the service connects. The banner is refreshed
            // right after because the check can turn ads off.
            new IAPCheckIfSubscriptionActive(mService).checkAndSetIfSubscriptionActive(MainActivity.this);
            GeneralAdvertisementInfos.INSTANCE.showBanner(MainActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox is initialised before setContentView, so it is ready before the fragments create
        // their map views.
        Mapbox.getInstance(this, getString(R.string.MapboxAccessToken));
        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On a re-creation the fragment manager restores the fragments itself. They are therefore
        // looked up by the tags given here instead of being added again.
        if (savedInstanceState == null) {
            fragmentMap = new FragmentMap();
            fragmentOffline = new FragmentOffline();
            fragmentSettings = new FragmentSettings();
            fragmentManager.beginTransaction()
                    .add(R.id.container, fragmentMap, "map")
                    .add(R.id.container, fragmentOffline, "offline")
                    .add(R.id.container, fragmentSettings, "settings")
                    .commit();
        } else {
            fragmentMap = (FragmentMap) fragmentManager.findFragmentByTag("map");
            fragmentOffline = (FragmentOffline) fragmentManager.findFragmentByTag("offline");
            fragmentSettings = (FragmentSettings) fragmentManager.findFragmentByTag("settings");
        }
        // Runs on every create, so after a rotation the map screen shows again rather than the
        // screen that was open.
        showScreen(fragmentMap);
        // Checked only on a fresh start, so a re-creation does not launch a second tutorial before
        // the first has been closed.
        if ((savedInstanceState == null) && !getSharedPreferences("Tutorial", Context.MODE_PRIVATE).getBoolean("TutorialViewed", false)) {
            startActivity(new Intent(this, TutorialActivity.class));
        }

        findViewById(R.id.navigation_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(fragmentMap);
            }
        });
        findViewById(R.id.navigation_offline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(fragmentOffline);
            }
        });
        findViewById(R.id.navigation_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(fragmentSettings);
            }
        });

        // Set from the stored preference now; the service callback sets it again after the
        // subscription check.
        GeneralAdvertisementInfos.INSTANCE.showBanner(this);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConn);
    }

    /**
     * Shows one screen and the toolbar views that belong to it: the map's tools on the map, the
     * plus button on the offline list. The venue menu is closed. The settings are built anew, so
     * their rows follow the current purchase state.
     */
    void showScreen(Fragment screen) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .hide(fragmentMap).hide(fragmentOffline).hide(fragmentSettings);
        if (screen == fragmentSettings) {
            // Detaching and then attaching in the same transaction destroys and recreates the
            // fragment's view while keeping the fragment instance.
            transaction.detach(fragmentSettings).attach(fragmentSettings);
        }
        transaction.show(screen).commit();

        // For example, on the offline screen mapTools is GONE, so locate, name, arrow down and
        // download hide and only the plus button shows. On the settings screen every toolbar view
        // is hidden.
        int mapTools = screen == fragmentMap ? View.VISIBLE : View.GONE;
        getLocateButton().setVisibility(mapTools);
        getName().setVisibility(mapTools);
        getArrowDown().setVisibility(mapTools);
        // The up arrow is hidden on every screen, together with closing the dropdown. On the map,
        // the menu therefore starts closed with the down arrow showing.
        getArrowUp().setVisibility(View.GONE);
        View dropdownMenu = findViewById(R.id.dropdown_menu);
        if (dropdownMenu != null) {
            dropdownMenu.setVisibility(View.GONE);
        }
        getDownloadButton().setVisibility(mapTools);
        getPlusButton().setVisibility(screen == fragmentOffline ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] belongs to ACCESS_FINE_LOCATION, the first permission
        // LocationPermissions requests. The request code is not checked, so a grant from any
        // request updates the location.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fragmentMap.updateCurrentLocation();
        }
    }

    @Override
    public void changeOfflineMode(Boolean offline) {
        fragmentOffline.setupOfflineMode(offline);
    }

    @Override
    public void loadSpotsDone(String sourceUrl) {
        // After new spots load, the map reloads them and the settings screen shows the new
        // download date; sourceUrl is not used here.
        fragmentMap.reloadSpots(null);
        fragmentSettings.updateSpotsDownloadDate();
    }

    @Override
    public void updateOfflineList() {
        fragmentOffline.updateListview();
    }

    @Override
    public void startMapDownloadView() {
        // Switches to the map first, so the download view opens on the visible screen with the
        // map's toolbar.
        showScreen(fragmentMap);
        fragmentMap.startDownloadView();
    }

    @Override
    public void onLocationSelected(Double lat, Double lon) {
        // A place picked in the offline list switches to the map and moves the map there.
        showScreen(fragmentMap);
        fragmentMap.updateLocation(lat, lon);
    }

    /**
     * Each toolbar getter looks its view up in the activity layout on every call. The fragments
     * reach these getters through IOperateOnToolbar.
     */
    @Override
    public View getLocateButton() {
        return findViewById(R.id.toolbar_locate);
    }

    @Override
    public View getName() {
        return findViewById(R.id.toolbar_name);
    }

    @Override
    public View getPlusButton() {
        return findViewById(R.id.toolbar_plus);
    }

    @Override
    public View getArrowDown() {
        return findViewById(R.id.toolbar_arrow_down);
    }

    @Override
    public View getArrowUp() {
        return findViewById(R.id.toolbar_arrow_up);
    }

    @Override
    public View getDownloadButton() {
        return findViewById(R.id.toolbar_download);
    }
}

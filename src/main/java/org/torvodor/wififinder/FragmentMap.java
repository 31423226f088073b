/*
 * Shows measured connection spots from a local GeoJSON file as clustered circles on a Mapbox map,
 * opens a details panel with download and upload values and quality icons when a spot is tapped,
 * filters spots by venue type from a toolbar dropdown, jumps to places found by a geocoder search,
 * and lets the user pick the visible region for an offline download. onCreateView wires the panels
 * and toolbar buttons and requests the map asynchronously; the map field stays null until
 * onMapReady, so nearly every later path checks it first. The lifecycle methods forward each
 * callback to the MapView and connect or disconnect a fused location provider. Flags shared
 * between the location callbacks and onMapReady make sure the camera is centered on the first fix
 * only once and that the permission request can wait until the map is on screen. A counter in
 * SharedPreferences, bumped each time a spot's details are shown, drives the native ad, rate and
 * ad-removal prompts.
 */
package org.torvodor.wififinder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.services.android.ui.geocoder.GeocoderAutoCompleteView;
import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.services.commons.geojson.Feature;
import com.mapbox.services.commons.models.Position;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.advertisement.RemoveAdsForRating;
import org.torvodor.gdpr.GDPRSettings;
import org.torvodor.inapppurchases.OfflineMapsPurchaseDialog;
import org.torvodor.locationservices.FusedLocationProvider;
import org.torvodor.locationservices.LocationPermissions;
import org.torvodor.notifications.CreateAnalyticsEvent;

import static com.mapbox.mapboxsdk.style.layers.Filter.all;
import static com.mapbox.mapboxsdk.style.layers.Filter.gte;
import static com.mapbox.mapboxsdk.style.layers.Filter.lt;
import static com.mapbox.mapboxsdk.style.layers.Filter.neq;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleBlur;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;

/**
 * The fragment is its own map click listener, registered only once a spot source has loaded, and
 * its own camera listener, registered only while the offline download panel is open. The one-shot
 * permission listener set in onMapReady goes through the same setter, so whichever of them is set
 * last is the one that receives camera moves.
 */
public class FragmentMap extends Fragment  implements MapboxMap.OnMapClickListener, MapboxMap.OnCameraChangeListener {

    /**
     * Both helpers are taken from INSTANCE rather than constructed, so this fragment uses the same
     * objects as any other code that reads INSTANCE.
     */
    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;
    final CreateAnalyticsEvent createAnalyticsEvent = CreateAnalyticsEvent.INSTANCE;

    /**
     * Null from creation until onMapReady runs. Button handlers, location callbacks and public
     * methods can all fire before that, which is why almost every use below is guarded by a null
     * check.
     */
    private MapboxMap map;
    /**
     * Assigned in onCreateView and never cleared. Every lifecycle override below dereferences it
     * without a check, so it has to be set before any of them run.
     */
    private MapView mapView;

    /**
     * The visibility of this panel doubles as the selection state: deselectMarkers only restores
     * the banner and runs the prompt check when the panel is currently VISIBLE.
     */
    View markerDetailsView;
    View markerDismiss;
    TextView markerName;
    TextView markerVenueType;
    ImageView markerVenueImage;
    ImageView markerDownloadColor;
    ImageView markerUploadColor;
    TextView markerDownloadValue;
    TextView markerUploadValue;
    /**
     * Both views sit inside the details panel. The first receives the native ad, and the second is
     * the rate-or-feedback view that the advertisement helper is given as an alternative.
     */
    LinearLayout nativeAdsLayout;
    View nativeAdsAskToRateView;

    /**
     * Opened and closed from the toolbar name, from the two arrows, from a tap on the map and from
     * each menu item. Every path keeps the arrows in opposite states: down shown while the menu is
     * closed, up shown while it is open.
     */
    View dropdownMenu;
    View dropDownMenuSpots;
    View arrowDown;
    View arrowUp;

    /**
     * Five quality icons inside the details panel. setInternetQualityImageColor recolours them on
     * every selection, each against its own set of thresholds.
     */
    ImageView iqEmail;
    ImageView iqBrowser;
    ImageView iqStream;
    ImageView iqGame;
    ImageView iqVideochat;

    /**
     * Views of the offline download panel. It is hidden at setup and is only ever shown by
     * startDownloadView.
     */
    View downloadDetailsView;
    TextView downloadDetailsSubtitle;
    ProgressBar downloadDetailsDownloadProgress;
    /**
     * True from startDownloadView until stopDownloadView. onCameraChange recomputes the tile
     * estimate only while this is set.
     */
    boolean downloadDetailsActive = false;
    Button downloadDetailsStart;
    Button downloadDetailsStop;
    View downloadDetailsDismiss;
    /**
     * Latest tile estimate for the visible region at zoom 16. The Start button only opens the name
     * dialog when this is 6000 or less.
     */
    int tileCount = 0;

    LocationPermissions locationPermissions = new LocationPermissions();
    /**
     * Null whenever no provider is active. onPause disconnects it and sets it back to null, and
     * onResume and the locate paths create a new one, so a non-null value is expected to belong to
     * the current resume cycle.
     */
    FusedLocationProvider fusedLocationProvider = null;
    /**
     * Holds a fix that arrived before the map was ready, so that onMapReady can open centered on
     * it at zoom 13.
     */
    Location lastLocation;

    /**
     * The same instance estimates tile counts, starts the download and is told to stop, so all
     * offline calls in this fragment go through one object.
     */
    OfflineMapTools offlineMapTools = new OfflineMapTools();

    /**
     * Becomes true on the first fix that moves the camera. After that, the location listeners no
     * longer recenter the map, so later fixes do not pull the view away from where the user has
     * panned.
     */
    boolean mapLocationInitialized = false;
    /**
     * Set by startLocation when permission is missing and the tutorial has not been viewed yet. It
     * tells onMapReady to defer the permission request until the first camera move.
     */
    boolean askForLocationPermissions = false;
    /**
     * Becomes true once the request has been made, so that startLocation, which runs on every
     * resume without a connected provider, asks only once per fragment instance.
     */
    boolean askedForLocationPermissions = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // Map infos
        setupMarkerDetailsView(rootView);
        // The menu item listeners registered here read arrowDown and arrowUp, which are only
        // assigned further down. This works because no click can arrive before onCreateView
        // returns.
        setupDropdownMenu(rootView);
        setupDownloadDetailsView(rootView);

        // Create a mapView
        mapView = rootView.findViewById(R.id.mapview);
        // The MapView needs each lifecycle callback forwarded to it. This is the first one, and
        // onStart through onDestroy below forward the rest.
        mapView.onCreate(savedInstanceState);
        // The callback runs later, on the main thread. Until it runs, map stays null, and the
        // locate, download and filter handlers do nothing that needs it.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {

                map = mapboxMap;

                map.getMyLocationViewSettings().setForegroundTintColor(Color.parseColor("#25AAE1"));
                map.getMyLocationViewSettings().setAccuracyTintColor(Color.parseColor("#BBBBBB"));
                // onPause turns this off and onResume turns it back on, but only once map exists,
                // so this call covers the first time the map becomes ready.
                map.setMyLocationEnabled(true);

                // lastLocation is only filled by the startLocation listener when a fix came in
                // while map was still null. It uses the same zoom 13 that the listener uses once
                // the map exists.
                if (lastLocation != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation), 13));
                }

                // A null venue type loads the full spots.geojson set. The method also registers
                // the map click listener, so spot taps only work if this load passes its checks.
                addClusteredGeoJsonSource(map, null);

                // The permission dialog is held back until the first camera move on the ready map,
                // so it appears over a visible map rather than during the first screen setup.
                if (askForLocationPermissions) {

                    map.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // The check is made again here because the permission may have been
                            // granted elsewhere between startLocation and this first camera move.
                            if (!locationPermissions.permissionsGranted(getActivity())) {
                                locationPermissions.askForLocationPermission(getActivity(), 1, false);
                            }
                            askForLocationPermissions = false;
                            // The listener removes itself, which makes the deferred request a
                            // one-shot. askedForLocationPermissions then stops startLocation from
                            // asking again.
                            map.setOnCameraChangeListener(null);
                            askedForLocationPermissions = true;
                        }
                    });
                }

            }
        });

        // Add Click Listener
        ((IOperateOnToolbar) getActivity()).getLocateButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three cases. Without permission, it only asks. With a connected
                // provider, it moves to the last fix. Otherwise it creates and connects a new
                // provider, whose listener moves the camera only while mapLocationInitialized is
                // still false.
                if (!locationPermissions.permissionsGranted(getActivity())) {
                    locationPermissions.askForLocationPermission(getActivity(), 1, false);
                } else if ((fusedLocationProvider != null) && (fusedLocationProvider.isConnected())) {
                    Location location = fusedLocationProvider.getLastLocation();

                    if ((location != null) && (map != null)) {
                        // newLatLng only moves the center and keeps the user's current zoom,
                        // unlike the first-fix path in startLocation, which also sets zoom 13.
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location)));
                    }
                } else {
                    fusedLocationProvider = new FusedLocationProvider(getActivity(),new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Once an earlier fix has set mapLocationInitialized, this listener
                            // never moves the camera, so a tap that has to reconnect the provider
                            // only moves the view on a later tap, when the connected branch
                            // applies.
                            if ((!mapLocationInitialized) && (mapView != null) && (map != null)) {
                                mapLocationInitialized = true;
                                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location)));
                            }
                        }
                    });

                    fusedLocationProvider.connect();
                }
            }
        });
        ((IOperateOnToolbar) getActivity()).getDownloadButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh OfflineMapTools is used only to read the purchase flag. Unlocked users
                // get the download panel; everyone else is sent to the purchase activity.
                boolean offlineMapsActive = new OfflineMapTools().getOfflineMapsActive(getActivity());

                if (offlineMapsActive) {

                    startDownloadView();

                } else {
                    Intent intent = new Intent(getActivity(), OfflineMapsPurchaseDialog.class);
                    getActivity().startActivity(intent);
                }
            }
        });
        ((IOperateOnToolbar) getActivity()).getName().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the down arrow, this toggle does not call checkIfVenuesAreSplit, so the
                // spot filter section keeps whatever visibility it was last given.
                if (dropdownMenu!=null){
                    if(dropdownMenu.getVisibility() == View.GONE){
                        dropdownMenu.setVisibility(View.VISIBLE);
                        // INVISIBLE keeps the down arrow's space in the toolbar layout, while the
                        // up arrow uses GONE. The two states therefore differ in layout as well as
                        // in which icon is shown.
                        arrowDown.setVisibility(View.INVISIBLE);
                        arrowUp.setVisibility(View.VISIBLE);
                    } else {
                        dropdownMenu.setVisibility(View.GONE);
                        arrowDown.setVisibility(View.VISIBLE);
                        arrowUp.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The arrows are fetched only after the handlers above were registered. Those handlers
        // read the fields when clicked, not when registered.
        arrowDown = ((IOperateOnToolbar) getActivity()).getArrowDown();
        arrowUp = ((IOperateOnToolbar) getActivity()).getArrowUp();

        arrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dropdownMenu!=null){

                    dropdownMenu.setVisibility(View.VISIBLE);
                    // Opening the menu from the arrow re-checks whether venue splitting succeeded,
                    // so the venue filter entries only appear when the split files can be used.
                    checkIfVenuesAreSplit();
                    arrowDown.setVisibility(View.INVISIBLE);
                    arrowUp.setVisibility(View.VISIBLE);


                }
            }
        });

        arrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dropdownMenu!=null){
                    dropdownMenu.setVisibility(View.GONE);
                    arrowDown.setVisibility(View.VISIBLE);
                    arrowUp.setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onMapClick(@NonNull LatLng point) {
        // Registered only by addClusteredGeoJsonSource, so taps are handled only after a spot
        // source has been loaded.
        if (map != null){

            // Close the dropdown menu and reset the arrows
            if ((dropdownMenu != null) && (arrowDown != null) && (arrowUp != null)){
                // Any tap on the map closes an open dropdown, whether or not the tap hits a spot.
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);
            }

            // queryRenderedFeatures works on screen pixels, so the tapped geographic point is
            // projected back to the screen first.
            final PointF pixel = map.getProjection().toScreenLocation(point);

            if (pixel != null){

                // Only the nearly transparent "markers" circle layer is queried. It draws
                // unclustered points with radius 30, so the tap target is larger than the visible
                // symbol, and cluster circles can never be selected.
                List<Feature> features = map.queryRenderedFeatures(pixel, "markers");

                // An empty result means the tap missed every single spot, which closes any open
                // details panel.
                if (features.size() > 0) {

                    // When several spots overlap under the finger, only the first feature returned
                    // is shown.
                    selectMarker(features.get(0).getProperties());

                } else {
                    deselectMarkers();
                }


            }
        }

    }

    /**
     * Fills the details panel from a feature's properties. The keys "na", "dl", "ul" and "pg" must
     * be present, because each value is read without a null check, while a missing "ve" only hides
     * the venue row.
     */
    private void selectMarker(JsonObject properties) {

        // The count passed here is the value before this selection, because the increment only
        // happens at the end of this method.
        if (nativeAdsLayout != null)
        generalAdvertisementInfos.displayNativeAdAdinCube(getActivity(),
                nativeAdsLayout,
                nativeAdsAskToRateView,
                numberOfMarkerDetailsShown(getActivity()));

        // The panel is only filled when every view was found. If any view is missing, nothing is
        // shown and the counter is not increased.
        if ((markerDetailsView != null) && (markerName != null) && (markerVenueType != null) && (markerVenueImage != null) && (markerDismiss != null) && (markerDownloadColor != null) && (markerUploadColor != null) && (markerDownloadValue != null) && (markerUploadValue != null)) {

            markerDetailsView.setVisibility(View.VISIBLE);

            // Both views are made visible again first, because an earlier selection with an
            // unknown venue may have hidden them.
            markerVenueImage.setVisibility(View.VISIBLE);
            markerVenueType.setVisibility(View.VISIBLE);

            // Venue values are matched ignoring case, so "hotel" and "HOTEL" both select the hotel
            // icon. A missing value or any value outside the nine listed ones hides the icon and
            // the label.
            if (properties.get("ve") == null) {
                markerVenueImage.setVisibility(View.GONE);
                markerVenueType.setVisibility(View.GONE);
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Hotel")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_hotel));
                markerVenueType.setText(getResources().getString(R.string.VenueHotel));
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Bar")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_bar));
                markerVenueType.setText(getResources().getString(R.string.VenueBar));
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Cafe")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_cafe));
                markerVenueType.setText(getResources().getString(R.string.VenueCafe));
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Restaurant")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_restaurant));
                markerVenueType.setText(getResources().getString(R.string.VenueRestaurant));
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Home")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_home));
                markerVenueType.setText(getResources().getString(R.string.VenueHome));
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Store")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_store));
                markerVenueType.setText(getResources().getString(R.string.VenueStore));
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Street")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_street));
                markerVenueType.setText(getResources().getString(R.string.VenueStreet));
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Office")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_office));
                markerVenueType.setText(getResources().getString(R.string.VenueOffice));
            } else if (properties.get("ve").getAsString().equalsIgnoreCase("Other")) {
                markerVenueImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.spot_venue_other));
                markerVenueType.setText(getResources().getString(R.string.VenueOther));
            } else {
                markerVenueImage.setVisibility(View.GONE);
                markerVenueType.setVisibility(View.GONE);
            }

            markerName.setText(properties.get("na").getAsString());
            float download = properties.get("dl").getAsFloat();
            float upload = properties.get("ul").getAsFloat();
            float ping = properties.get("pg").getAsFloat();

            // Download is graded against 12 and 3. For example, 12.0 gives green, 5.4 gives yellow
            // and 2.99 gives red, because each boundary is inclusive.
            if (download >= 12) {
                markerDownloadColor.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.details_speed_indicator_left_green));
            } else if (download >= 3) {
                markerDownloadColor.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.details_speed_indicator_left_yellow));
            } else {
                markerDownloadColor.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.details_speed_indicator_left_red));
            }

            // Upload uses lower boundaries of 3 and 1. For example, 1.0 is yellow while 0.9 is
            // red.
            if (upload >= 3) {
                markerUploadColor.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.details_speed_indicator_right_green));
            } else if (upload >= 1) {
                markerUploadColor.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.details_speed_indicator_right_yellow));
            } else {
                markerUploadColor.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.details_speed_indicator_right_red));
            }

            // Locale.ENGLISH fixes the decimal point regardless of the device language. For
            // example, 5.4 becomes "5.40" followed by the unit string.
            markerDownloadValue.setText(String.format(Locale.ENGLISH, "%.2f %s", download, getResources().getString(R.string.UnitMbps)));
            markerUploadValue.setText(String.format(Locale.ENGLISH, "%.2f %s", upload, getResources().getString(R.string.UnitMbps)));

            // Ping is never shown as a number. It only affects the quality icons.
            setInternetQualityImageColor(ping, download, upload);

            // The dismiss listener is replaced on each selection. It goes through deselectMarkers
            // so that the banner and prompt logic run just as they do for a tap on empty map.
            markerDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deselectMarkers();
                }
            });

            // Counting only after the panel has been filled means the ad shown for the next
            // selection and the rate check in deselectMarkers both see this selection.
            increaseNumberOfMarkerDetailsShown(getActivity());
        }
    }

    /**
     * The banner comes back and the ad-removal or rate prompt is checked every time the shown
     * details panel is closed, whether by the dismiss button or by a tap on empty map.
     */
    private void deselectMarkers() {
        // Remove selected markers and show Banner
        if((markerDetailsView != null) && (markerDetailsView.getVisibility() == View.VISIBLE)) {
            // The VISIBLE check above makes a second dismiss, or a tap on empty map with no panel
            // open, a no-op, so the banner and prompts are not triggered twice.
            markerDetailsView.setVisibility(View.GONE);
            generalAdvertisementInfos.showBanner(getActivity());
            askToRemoveAdsIfEnoughShown();

        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // This is the fragment's own camera listener, active only while the download panel is
        // open. It refreshes the tile estimate as the user pans or zooms.
        if (downloadDetailsActive){
            calculateDownloadTiles();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The remaining lifecycle overrides forward the matching MapView call after the super
        // call, as the MapView requires.
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // A provider that is missing or disconnected is rebuilt on each resume. onPause
        // disconnects and nulls it, so normally every resume goes through startLocation.
        if ((fusedLocationProvider == null) || (!fusedLocationProvider.isConnected())) {
            startLocation();
        }
        if (map != null){
            // This pairs with the call in onPause and only applies once the map is ready. The
            // first enable happens in onMapReady.
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (fusedLocationProvider != null) {
            // The provider is dropped here rather than in onStop, so location updates stop
            // whenever the fragment is no longer in the foreground.
            fusedLocationProvider.disconnect();
            fusedLocationProvider = null;
        }
        if (map != null){
            map.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Either starts location updates or arranges the one-time permission request. Without
     * permission, it asks right away only if the tutorial has been viewed; otherwise it sets
     * askForLocationPermissions so that onMapReady asks on the first camera move.
     */
    private void startLocation() {

        if (!locationPermissions.permissionsGranted(getActivity())) {
            /* Permissions not granted */
            if (!askedForLocationPermissions) {
                /* User was not asked yet for location permissions */
                SharedPreferences tutorial = getActivity().getSharedPreferences("Tutorial", Context.MODE_PRIVATE);

                // The tutorial flag lives in the "Tutorial" preferences file and defaults to
                // false, so a fresh install takes the deferred branch.
                boolean tutorialViewed = tutorial.getBoolean("TutorialViewed", false);
                if (tutorialViewed) {
                    askForLocationPermissions = false;
                    // Both flags are set before asking, which keeps onMapReady from asking a
                    // second time and stops later resumes from asking again.
                    askedForLocationPermissions = true;
                    locationPermissions.askForLocationPermission(getActivity(), 1, false);

                    // The consent check only runs on this first-ask path. Other paths that request
                    // permission do not reach it.
                    GDPRSettings gdprSettings = new GDPRSettings();
                    if (!gdprSettings.hasGDPRConsent(getActivity())){
                        gdprSettings.checkIfGDPRConsentIsNeeded(getActivity());
                    }

                } else {
                    askForLocationPermissions = true;
                }
            }
        } else {
            /* Permissions are granted */
            fusedLocationProvider = new FusedLocationProvider(getActivity(),new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    // The first fix that arrives after the map is ready centers it at zoom 13
                    // exactly once. A fix that arrives before the map is ready is stored instead.
                    // Once initialized with the map present, further fixes change nothing here.
                    if ((map != null) && (!mapLocationInitialized) && (mapView != null) && (location != null)){
                        mapLocationInitialized = true;
                        map.setMyLocationEnabled(true);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location), 13));

                    } else if ((map == null) && (location != null)){
                        lastLocation = location;
                    }
                }
            });

            fusedLocationProvider.connect();
        }
    }

    // Adding a GeoJSON source to the map
    private void addClusteredGeoJsonSource(MapboxMap mapboxMap, String venueType) {
        // Records this step name with the analytics helper before any checks run, so it is
        // recorded even when nothing gets loaded.
        createAnalyticsEvent.setLastUsed("Map_addJSON");
        // Loading requires a non-zero update date for the spots and a successful unzip. If either
        // check fails, no layers are added and no click listener is registered, so the map shows
        // no spots and taps do nothing.
        if ((map != null) && (new SpeedSpots().getSpotsUpdateDateInMillis(getActivity()) != 0) && (new SpeedSpots().jsonUnzipWorked(getActivity()))) {
            map.setOnMapClickListener(this);

            // The source and layer ids below are fixed strings, so the previous set must be
            // removed before the same ids can be added again.
            removeLayers(mapboxMap);


            File geoJsonFile;

            // The preference selects between two file naming schemes. With it set, "Bars" maps to
            // bar.geojson; without it, "Bars" maps to bars.geojson. A null type, an unknown type
            // or failed venue splitting always falls back to spots.geojson.
            boolean venuesSplittingActive = getActivity().getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).getBoolean("JsonVenuesSplitNEW", false);

            if (venuesSplittingActive){
                if ((venueType != null) && (new SpeedSpots().venueSplittingWorked(getActivity()))){
                    if (venueType.equalsIgnoreCase("Hotels")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "hotel" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Bars")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "bar" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Cafes")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "cafe" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Restaurants")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "restaurant" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Stores")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "store" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Streets")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "street" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Offices")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "office" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Others")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "other" + ".geojson");

                    } else {
                        geoJsonFile = new File(getActivity().getFilesDir(), "spots" + ".geojson");
                    }
                } else {
                    geoJsonFile = new File(getActivity().getFilesDir(), "spots" + ".geojson");
                }
            } else {
                if ((venueType != null) && (new SpeedSpots().venueSplittingWorked(getActivity()))){
                    if (venueType.equalsIgnoreCase("Hotels")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "hotels" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Bars")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "bars" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Cafes")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "cafes" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Restaurants")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "restaurants" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Stores")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "stores" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Streets")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "streets" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Offices")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "offices" + ".geojson");

                    } else if (venueType.equalsIgnoreCase("Others")){
                        geoJsonFile = new File(getActivity().getFilesDir(), "others" + ".geojson");

                    } else {
                        geoJsonFile = new File(getActivity().getFilesDir(), "spots" + ".geojson");
                    }
                } else {
                    geoJsonFile = new File(getActivity().getFilesDir(), "spots" + ".geojson");
                }
            }


            try {

                // The file is handed to the source as a file URL, with clustering turned on so
                // that Mapbox groups nearby points into clusters that carry a point_count.
                mapboxMap.addSource(
                        new GeoJsonSource("AllSpeedSpots",
                                new URL(Uri.fromFile(geoJsonFile).toString()),
                                new GeoJsonOptions()
                                        .withCluster(true)
                                        .withClusterMaxZoom(12) // Max zoom to cluster points on
                                        .withClusterRadius(50) // Radius of each cluster when clustering points
                        ));
            } catch (MalformedURLException malformedUrlException) {
                // A malformed URL is only printed. Layer creation continues below either way.
                malformedUrlException.printStackTrace();
            }

            // Each row holds a minimum point_count, a fill colour and a radius, with the minimums
            // in descending order. Each row covers counts from its own minimum up to the previous
            // row's minimum; for example, a cluster of 250 points falls in the 100 row, which has
            // radius 28.
            int[][] layers = new int[][]{
                    new int[]{1000, Color.parseColor("#00D2FF"), 42},
                    new int[]{300, Color.parseColor("#11B8F2"), 36},
                    new int[]{100, Color.parseColor("#259AE4"), 28},
                    new int[]{0, Color.parseColor("#3A7BD5"), 22}

            };

            CircleLayer unclustered = new CircleLayer("markers",
                    "AllSpeedSpots");
            // Opacity 0.01 makes this layer practically invisible, but it is still rendered and
            // can be hit, which is what onMapClick queries under the "markers" id.
            unclustered.setProperties(
                    circleColor(Color.parseColor("#FFFFFF")),
                    circleRadius(30f),
                    circleOpacity(0.01f)
            );
            // Excluding features whose "cluster" property is true leaves only single spots in the
            // tap layer.
            unclustered.setFilter(neq("cluster", true));
            mapboxMap.addLayer(unclustered);

            // The visible venue-coloured symbols are added here, after the tap layer. removeLayers
            // lists venue-and-colour layer ids so that a reload clears them as well.
            new MapVenueFilter().addSymbolLayers(getActivity(), mapboxMap);


            // For each tier, the white border circle is added before the coloured circle, so the
            // coloured one is drawn on top. With the border 4 larger, a 28-radius cluster shows a
            // 4-unit white ring out to 32.
            for (int i = 0; i < layers.length; i++) {
                // Add a white border circle behind each cluster
                CircleLayer border = new CircleLayer("cluster_boarder_" + i,
                        "AllSpeedSpots");
                border.setProperties(
                        circleColor(Color.parseColor("#FFFFFF")),
                        circleRadius(layers[i][2]+4.0f),
                        circleBlur(0f)
                );
                // The first tier has no upper bound. Every other tier is limited by the minimum of
                // the tier before it, so the 300 row covers 300 to 999 and the 0 row covers 0 to
                // 99.
                border.setFilter(
                        (i == 0)
                                ? gte("point_count", layers[i][0])
                                : all(gte("point_count", layers[i][0]), lt("point_count", layers[i - 1][0]))
                );
                mapboxMap.addLayer(border);

                // Add clusters without the border
                CircleLayer circles = new CircleLayer("cluster_" + i,
                        "AllSpeedSpots");
                circles.setProperties(
                        circleColor(layers[i][1]),
                        circleRadius(layers[i][2]+0.0f),
                        circleBlur(0f)
                );
                circles.setFilter(
                        (i == 0)
                                ? gte("point_count", layers[i][0])
                                : all(gte("point_count", layers[i][0]), lt("point_count", layers[i - 1][0]))
                );
                mapboxMap.addLayer(circles);
            }

            //Add the count labels
            SymbolLayer count = new SymbolLayer("cluster_count",
                    "AllSpeedSpots");
            // The label layer is added last, so the counts are drawn above all cluster circles.
            // The text is filled from each cluster's point_count.
            count.setProperties(
                    textField("{point_count}"),
                    textSize(20f),
                    textColor(Color.parseColor("#FFFFFF")));
            mapboxMap.addLayer(count);
        }
    }

    /**
     * Removes the spot source and a fixed list of 91 layer ids: 9 for clusters and counts, 9 venue
     * groups times 9 colour combinations, and the tap layer. Each id is removed only if it exists,
     * so calling this on a map without those layers does nothing.
     */
    private void removeLayers(MapboxMap mapboxMap) {
        if (mapboxMap != null) {
            ArrayList<String> layers = new ArrayList<String>();

            layers.add("cluster_boarder_0");
            layers.add("cluster_boarder_1");
            layers.add("cluster_boarder_2");
            layers.add("cluster_boarder_3");
            layers.add("cluster_0");
            layers.add("cluster_1");
            layers.add("cluster_2");
            layers.add("cluster_3");
            layers.add("cluster_count");

            layers.add("hotelGreenGreen");
            layers.add("hotelGreenYellow");
            layers.add("hotelGreenRed");
            layers.add("hotelYellowGreen");
            layers.add("hotelYellowYellow");
            layers.add("hotelYellowRed");
            layers.add("hotelRedGreen");
            layers.add("hotelRedYellow");
            layers.add("hotelRedRed");

            layers.add("barGreenGreen");
            layers.add("barGreenYellow");
            layers.add("barGreenRed");
            layers.add("barYellowGreen");
            layers.add("barYellowYellow");
            layers.add("barYellowRed");
            layers.add("barRedGreen");
            layers.add("barRedYellow");
            layers.add("barRedRed");

            layers.add("cafeGreenGreen");
            layers.add("cafeGreenYellow");
            layers.add("cafeGreenRed");
            layers.add("cafeYellowGreen");
            layers.add("cafeYellowYellow");
            layers.add("cafeYellowRed");
            layers.add("cafeRedGreen");
            layers.add("cafeRedYellow");
            layers.add("cafeRedRed");

            layers.add("restaurantGreenGreen");
            layers.add("restaurantGreenYellow");
            layers.add("restaurantGreenRed");
            layers.add("restaurantYellowGreen");
            layers.add("restaurantYellowYellow");
            layers.add("restaurantYellowRed");
            layers.add("restaurantRedGreen");
            layers.add("restaurantRedYellow");
            layers.add("restaurantRedRed");

            layers.add("homeGreenGreen");
            layers.add("homeGreenYellow");
            layers.add("homeGreenRed");
            layers.add("homeYellowGreen");
            layers.add("homeYellowYellow");
            layers.add("homeYellowRed");
            layers.add("homeRedGreen");
            layers.add("homeRedYellow");
            layers.add("homeRedRed");

            layers.add("storeGreenGreen");
            layers.add("storeGreenYellow");
            layers.add("storeGreenRed");
            layers.add("storeYellowGreen");
            layers.add("storeYellowYellow");
            layers.add("storeYellowRed");
            layers.add("storeRedGreen");
            layers.add("storeRedYellow");
            layers.add("storeRedRed");

            layers.add("streetGreenGreen");
            layers.add("streetGreenYellow");
            layers.add("streetGreenRed");
            layers.add("streetYellowGreen");
            layers.add("streetYellowYellow");
            layers.add("streetYellowRed");
            layers.add("streetRedGreen");
            layers.add("streetRedYellow");
            layers.add("streetRedRed");

            layers.add("officeGreenGreen");
            layers.add("officeGreenYellow");
            layers.add("officeGreenRed");
            layers.add("officeYellowGreen");
            layers.add("officeYellowYellow");
            layers.add("officeYellowRed");
            layers.add("officeRedGreen");
            layers.add("officeRedYellow");
            layers.add("officeRedRed");

            layers.add("otherGreenGreen");
            layers.add("otherGreenYellow");
            layers.add("otherGreenRed");
            layers.add("otherYellowGreen");
            layers.add("otherYellowYellow");
            layers.add("otherYellowRed");
            layers.add("otherRedGreen");
            layers.add("otherRedYellow");
            layers.add("otherRedRed");

            layers.add("markers");

            // The source is only removed if it exists, which covers the very first load, when no
            // source has been added yet.
            if (mapboxMap.getSource("AllSpeedSpots") != null) {
                mapboxMap.removeSource("AllSpeedSpots");
            }

            for (String layer : layers) {
                if (mapboxMap.getLayer(layer) != null) {

                    mapboxMap.removeLayer(layer);
                }
            }
        }
    }

    /**
     * Reads a whole text file into one string. Lines are joined without separators, and any
     * IOException leaves the result as an empty string, because ret is only assigned after the
     * loop finishes.
     */
    private String readFromFile(File file) {

        String ret = "";

        try {

            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            // readLine strips the line terminators and nothing adds them back, so two lines like
            // "a" and "b" come back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            inputStream.close();

            ret = stringBuilder.toString();

        }
        catch (IOException e) {
        }

        return ret;
    }

    /**
     * Looks up every view of the details panel once and caches it in a field. selectMarker later
     * checks these fields for null instead of looking the views up again.
     */
    private void setupMarkerDetailsView(View rootView) {
        markerDetailsView = rootView.findViewById(R.id.marker_details_view);

        markerName = markerDetailsView.findViewById(R.id.marker_details_name);
        markerVenueType = markerDetailsView.findViewById(R.id.marker_details_venue_type);
        markerVenueImage = markerDetailsView.findViewById(R.id.marker_details_venue_icon);

        markerDismiss = markerDetailsView.findViewById(R.id.marker_details_dismiss);
        markerDownloadColor = markerDetailsView.findViewById(R.id.marker_details_speed_download_color);
        markerUploadColor = markerDetailsView.findViewById(R.id.marker_details_speed_upload_color);
        markerDownloadValue = markerDetailsView.findViewById(R.id.marker_details_speed_download_value);
        markerUploadValue = markerDetailsView.findViewById(R.id.marker_details_speed_upload_value);

        nativeAdsLayout = markerDetailsView.findViewById(R.id.marker_details_advertisement);
        nativeAdsAskToRateView = markerDetailsView.findViewById(R.id.marker_details_advertisement_rate);

        // The quality icons live inside the details panel, so they are looked up from the panel
        // rather than from the whole fragment view.
        initializeInternetQualityImages(markerDetailsView);

        // The rate view's buttons are wired once here. Whether the view is shown is up to the
        // advertisement helper called in selectMarker.
        setupAskToRateInNativeAdView(nativeAdsAskToRateView, getActivity());
    }

    /**
     * Wires the two buttons of the rate replacement view. Feedback opens an email chooser, and
     * rating calls AskToRate and then hides the view. Each button also logs an analytics event
     * first.
     */
    private void setupAskToRateInNativeAdView(final View rootViewAds, final Activity activity) {

        Button feedbackButton = rootViewAds.findViewById(R.id.feedbackButton);

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryWiFiFinder,
                        "NativeAdRateReplacement",
                        "Support");

                // The support address comes from the "Settings" preferences under "emailAndroid",
                // falling back to the address in the string resources when nothing is stored.
                String email = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("emailAndroid", getResources().getString(R.string.settingsSupportEmail));
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.settingsSupportEmailSubject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                // Going through createChooser lets the user pick the mail app each time. The
                // chooser is given an empty title.
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        Button rateButton = rootViewAds.findViewById(R.id.rateButton);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryWiFiFinder,
                        "NativeAdRateReplacement",
                        "Rate");

                AskToRate askToRate = new AskToRate();
                askToRate.rate(activity);
                // Only the rate path hides the view. After sending feedback, the view stays
                // visible.
                rootViewAds.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Caches the download panel's views and hides the panel. Listeners are attached only when
     * startDownloadView opens it and are cleared again by stopDownloadView.
     */
    private void setupDownloadDetailsView(final View rootView) {
        downloadDetailsView = rootView.findViewById(R.id.map_download_view);
        downloadDetailsView.setVisibility(View.GONE);

        downloadDetailsSubtitle = downloadDetailsView.findViewById(R.id.map_download_details_subtitle);
        downloadDetailsDownloadProgress = downloadDetailsView.findViewById(R.id.map_download_details_progress);
        downloadDetailsStart = downloadDetailsView.findViewById(R.id.map_download_details_start);
        downloadDetailsStop = downloadDetailsView.findViewById(R.id.map_download_details_stop);
        downloadDetailsDismiss = downloadDetailsView.findViewById(R.id.map_download_details_dismiss);
    }

    /**
     * Does nothing until onMapReady has set map. This takes over the map's single camera listener
     * so that every camera move recomputes the tile estimate.
     */
    public void startDownloadView() {
        if (map == null) {
            return;
        }

        downloadDetailsActive = true;

        // The estimate is computed once right away, so the subtitle is correct before the first
        // camera move triggers onCameraChange.
        calculateDownloadTiles();

        map.setOnCameraChangeListener(this);
        // Progress is reset on every open, so a bar left over from an earlier download is not
        // shown again.
        downloadDetailsDownloadProgress.setProgress(0);
        downloadDetailsStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Regions estimated above 6000 tiles are ignored without feedback. For example,
                // with tileCount at 7000 the tap does nothing until the user zooms in far enough
                // for the estimate to drop.
                if(tileCount <= 6000) {
                    downloadMapAskForName();
                }
            }
        });
        downloadDetailsStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDownloadView();
            }
        });
        downloadDetailsDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDownloadView();
            }
        });
        downloadDetailsView.setVisibility(View.VISIBLE);

    }

    /**
     * Takes the four edges of the visible region, estimates the tile count at zoom 16 and lets
     * OfflineMapTools write the size and count into the subtitle. map is not checked here, so
     * callers must only call this once the map is ready.
     */
    private void calculateDownloadTiles() {
        if (downloadDetailsSubtitle != null){
            Double latNorth = map.getProjection().getVisibleRegion().latLngBounds.getLatNorth();
            Double lonEast = map.getProjection().getVisibleRegion().latLngBounds.getLonEast();
            Double latSouth = map.getProjection().getVisibleRegion().latLngBounds.getLatSouth();
            Double lonWest = map.getProjection().getVisibleRegion().latLngBounds.getLonWest();

            tileCount = offlineMapTools.estimateTileCount(16, latNorth, lonEast, latSouth, lonWest);
            offlineMapTools.setDownloadMapSizeAndTileCount(getActivity(), tileCount, downloadDetailsSubtitle);

        }
    }

    private void stopDownloadView() {

        // Closing the panel clears all three button listeners and resets progress, so the panel
        // starts clean the next time startDownloadView runs.
        downloadDetailsView.setVisibility(View.GONE);
        downloadDetailsStart.setOnClickListener(null);
        downloadDetailsStop.setOnClickListener(null);
        downloadDetailsDismiss.setOnClickListener(null);
        downloadDetailsDownloadProgress.setProgress(0);

        downloadDetailsActive = false;
        // Clearing the camera listener, together with setting the flag to false, stops the
        // recalculation that onCameraChange performs.
        map.setOnCameraChangeListener(null);

        // The panel's Stop and Dismiss buttons both end up here, so closing the panel also ends
        // any process OfflineMapTools has running.
        offlineMapTools.stopProcess();


    }

    /**
     * Asks for a name for the download in a dialog that can't be cancelled by back or by an
     * outside touch, so it only closes through its Cancel or Download button.
     */
    private void downloadMapAskForName(){
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.map_download_name_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText nameEdit = dialog.findViewById(R.id.map_download_name_edit_text);

        // The name field is only shown when the fragment is still attached. Otherwise it is
        // hidden, and the name read on Download is whatever text the hidden field holds.
        if ((isAdded()) && (getActivity() != null)){
            nameEdit.setVisibility(View.VISIBLE);
        } else {
            nameEdit.setVisibility(View.GONE);
        }

        Button cancel = dialog.findViewById(R.id.map_download_name_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button downloadMapButton = dialog.findViewById(R.id.map_download_name_download);
        downloadMapButton.setVisibility(View.VISIBLE);
        downloadMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = nameEdit.getText().toString();

                // The Start listener is removed so that a second tap can't begin another download.
                // It is only set again when startDownloadView runs.
                downloadDetailsStart.setOnClickListener(null);

                // The bounds are read again at confirmation time rather than taken from the last
                // estimate, so the download covers exactly what is on screen at this moment.
                Double latNorth = map.getProjection().getVisibleRegion().latLngBounds.getLatNorth();
                Double lonEast = map.getProjection().getVisibleRegion().latLngBounds.getLonEast();
                Double latSouth = map.getProjection().getVisibleRegion().latLngBounds.getLatSouth();
                Double lonWest = map.getProjection().getVisibleRegion().latLngBounds.getLonWest();

                offlineMapTools.downloadOfflineMap(getActivity(), map, downloadDetailsView, downloadDetailsDownloadProgress, latNorth, lonEast, latSouth, lonWest, name);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Clears the spot layers right away, then reloads them through a one-shot timer after about
     * 100 ms. addClusteredGeoJsonSource calls removeLayers again before adding the new layers.
     */
    private void addClusteredGeoJsonSourceWithTimer(final MapboxMap mapboxMap, final String venueType) {
        removeLayers(mapboxMap);

        // Add Clustered Source
        new CountDownTimer(100, 100) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                addClusteredGeoJsonSource(mapboxMap, venueType);
            }
        }.start();
    }

    /**
     * Each item closes the menu, resets the arrows and reloads spots with a type string. These
     * strings must match the plural names that addClusteredGeoJsonSource compares against, and any
     * mismatch falls back to the full spots file.
     */
    private void setupDropdownMenu(final View rootView) {
        dropdownMenu = rootView.findViewById(R.id.dropdown_menu);
        dropDownMenuSpots = dropdownMenu.findViewById(R.id.menu_dropdown_spots);

        View menu_all = dropdownMenu.findViewById(R.id.menu_all);
        menu_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                // map may still be null at this point. removeLayers checks its argument for null,
                // and addClusteredGeoJsonSource checks the map field, so a click before the map is
                // ready loads nothing.
                addClusteredGeoJsonSourceWithTimer(map, null);
            }
        });

        View menu_hotel = dropdownMenu.findViewById(R.id.menu_hotel);
        menu_hotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                addClusteredGeoJsonSourceWithTimer(map, "Hotels");
            }
        });

        View menu_bar = dropdownMenu.findViewById(R.id.menu_bar);
        menu_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                addClusteredGeoJsonSourceWithTimer(map, "Bars");
            }
        });

        View menu_cafe = dropdownMenu.findViewById(R.id.menu_cafe);
        menu_cafe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                addClusteredGeoJsonSourceWithTimer(map, "Cafes");
            }
        });

        View menu_restaurant = dropdownMenu.findViewById(R.id.menu_restaurant);
        menu_restaurant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                addClusteredGeoJsonSourceWithTimer(map, "Restaurants");
            }
        });

        View menu_store = dropdownMenu.findViewById(R.id.menu_store);
        menu_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                addClusteredGeoJsonSourceWithTimer(map, "Stores");
            }
        });

        View menu_street = dropdownMenu.findViewById(R.id.menu_street);
        menu_street.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                addClusteredGeoJsonSourceWithTimer(map, "Streets");
            }
        });

        View menu_office = dropdownMenu.findViewById(R.id.menu_office);
        menu_office.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                addClusteredGeoJsonSourceWithTimer(map, "Offices");
            }
        });

        View menu_other = dropdownMenu.findViewById(R.id.menu_other);
        menu_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropdownMenu.setVisibility(View.GONE);
                arrowDown.setVisibility(View.VISIBLE);
                arrowUp.setVisibility(View.GONE);

                addClusteredGeoJsonSourceWithTimer(map, "Others");
            }
        });

        GeocoderAutoCompleteView autocomplete = dropdownMenu.findViewById(R.id.query);

        // The geocoder uses the same access token as the map and is limited to the "place" result
        // type.
        autocomplete.setAccessToken(Mapbox.getAccessToken());
        autocomplete.setType("place");
        autocomplete.setOnFeatureListener(new GeocoderAutoCompleteView.OnFeatureListener() {
            @Override
            public void onFeatureClick(CarmenFeature feature) {

                // A Location is built only to construct the LatLng. The selected place opens at
                // zoom 10, which is wider than the zoom 13 used for location fixes.
                Position position = feature.asPosition();

                if ((mapView != null) && (map != null) && (position != null)) {

                    Location location = new Location("user");
                    location.setLatitude(position.getLatitude());
                    location.setLongitude(position.getLongitude());

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location), 10));

                    dropdownMenu.setVisibility(View.GONE);
                    arrowDown.setVisibility(View.VISIBLE);
                    arrowUp.setVisibility(View.GONE);

                    // Hiding the keyboard needs the view that currently has focus. Any exception
                    // here is only printed, because the camera has already moved and the menu is
                    // already closed.
                    try{
                        // Hide the keyboard if a view has focus
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shows the venue filter section of the menu only when splitting the spots by venue succeeded.
     * It is called every time the menu is opened with the down arrow.
     */
    private void checkIfVenuesAreSplit() {

        if (new SpeedSpots().venueSplittingWorked(getActivity())){
            dropDownMenuSpots.setVisibility(View.VISIBLE);
        } else {
            dropDownMenuSpots.setVisibility(View.GONE);
        }

    }

    /**
     * Centers the map on the given coordinates at zoom 13. The call is ignored while the map is
     * not ready or when either coordinate is null.
     */
    public void updateLocation(Double latitude, Double longitude) {

        if ((map != null) && (latitude != null) && (longitude != null)) {

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
        }
    }

    /**
     * Runs the same three-way logic as the toolbar locate button: ask for permission, move to the
     * last fix of a connected provider, or build and connect a new provider.
     */
    public void updateCurrentLocation() {
        if (!locationPermissions.permissionsGranted(getActivity())) {
            locationPermissions.askForLocationPermission(getActivity(), 1, false);
        } else if ((fusedLocationProvider != null) && (fusedLocationProvider.isConnected())) {
            Location location = fusedLocationProvider.getLastLocation();

            if ((location != null) && (map != null)) {
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location)));
            }
        } else {
            fusedLocationProvider = new FusedLocationProvider(getActivity(),new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // As in the locate button handler, a new provider only recenters the map when
                    // no earlier fix has done so.
                    if ((!mapLocationInitialized) && (mapView != null) && (map != null)) {
                        mapLocationInitialized = true;
                        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location)));
                    }
                }
            });

            fusedLocationProvider.connect();
        }
    }

    /**
     * Reloads the spot layers right away, without the timer delay used by the menu items. It does
     * nothing until the map is ready.
     */
    public void reloadSpots(String venueType) {
        if (map != null) {
            addClusteredGeoJsonSource(map, venueType);
        }
    }

    /**
     * When ad removal may be offered, that dialog takes priority. Otherwise, the rate prompt
     * appears each time the shown-details count is a multiple of "AskToRateAfter", which defaults
     * to 10; for example, counts of 10 and 20 prompt, while 15 does not.
     */
    private void askToRemoveAdsIfEnoughShown(){

        if (generalAdvertisementInfos.showAskForAdRemovalPossible(getActivity())){
            RemoveAdsForRating removeAdsForRating = new RemoveAdsForRating();
            removeAdsForRating.removeAdsForRatingPopupDialog(getActivity());
        } else {
            if (getActivity() != null){
                int numberToShowAskToRate = numberOfMarkerDetailsShown(getActivity());
                // The interval comes from the "Settings" preferences. The count comes from the
                // "Advertisement" preferences, after selectMarker has already increased it.
                int askToRateAfter = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).getInt("AskToRateAfter", 10);

                if (numberToShowAskToRate % askToRateAfter == 0){
                    AskToRate askToRate = new AskToRate();
                    askToRate.askToRate(getActivity());
                }
            }
        }
    }

    /**
     * Returns the stored number of details panels shown, or 0 when the context is null or nothing
     * has been stored yet.
     */
    private int numberOfMarkerDetailsShown(Context context) {
        int i = 0;

        if (context != null){
            i = context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).getInt("NumberOfMarkersShown", 0);
        }

        return i;
    }

    /**
     * Logs the new count and then stores it. For example, with 4 stored, the event label is "5"
     * and 5 is written back. apply() writes asynchronously, but the in-memory preferences already
     * hold the new value for any read that follows.
     */
    private void increaseNumberOfMarkerDetailsShown(Context context) {
        createAnalyticsEvent.createEvent(R.string.AnalyticsCategoryWiFiFinder,
                "SpotsClicked",
                "" + (numberOfMarkerDetailsShown(context) + 1));

        context.getSharedPreferences("Advertisement", Context.MODE_PRIVATE).edit().putInt("NumberOfMarkersShown",
                (numberOfMarkerDetailsShown(context) + 1)).apply();
    }

    /**
     * Caches the five quality icons so that setInternetQualityImageColor can null-check each one
     * separately.
     */
    private void initializeInternetQualityImages(View rootView){
        iqEmail = rootView.findViewById(R.id.marker_details_iq_email);
        iqBrowser = rootView.findViewById(R.id.marker_details_iq_browser);
        iqGame = rootView.findViewById(R.id.marker_details_iq_game);
        iqStream = rootView.findViewById(R.id.marker_details_iq_stream);
        iqVideochat = rootView.findViewById(R.id.marker_details_iq_videochat);
    }

    /**
     * Each icon is graded independently, with green checked first, then orange, then red. For
     * example, with ping 150, download 6 and upload 0.8: email is orange (upload below 1), browser
     * is green, game is orange (ping above 100), stream is orange (below 25) and videochat is red
     * (upload below 1).
     */
    private void setInternetQualityImageColor(double ping, double download, double upload){

        if (iqEmail != null){
            if ((download >= 5) && (upload >= 1)){
                iqEmail.setImageResource(R.drawable.internet_quality_email_green);
            } else if ((download >= 0.5) && (upload >= 0.1)) {
                iqEmail.setImageResource(R.drawable.internet_quality_email_orange);
            } else {
                iqEmail.setImageResource(R.drawable.internet_quality_email_red);
            }
        }

        if (iqBrowser != null){
            // The browser icon ignores upload. Ping up to 200 together with download of at least 5
            // gives green.
            if ((ping <= 200) && (download >= 5)){
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_green);
            } else if ((ping <= 998) && (download >= 0.5)){
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_orange);
            } else {
                iqBrowser.setImageResource(R.drawable.internet_quality_browser_red);
            }
        }

        if (iqGame != null){
            // Game uses the same download and upload minimum of 0.5 for green and orange, so only
            // ping decides between the two: 100 or less for green, 300 or less for orange.
            if ((ping <= 100) && (download >= 0.5) && (upload >= 0.5)){
                iqGame.setImageResource(R.drawable.internet_quality_game_green);
            } else if ((ping <= 300) && (download >= 0.5) && (upload >= 0.5)){
                iqGame.setImageResource(R.drawable.internet_quality_game_orange);
            } else {
                iqGame.setImageResource(R.drawable.internet_quality_game_red);
            }
        }

        if (iqStream != null){
            // Streaming depends on download alone. For example, 25 is green, 24.9 is orange and
            // anything under 3 is red.
            if (download >= 25){
                iqStream.setImageResource(R.drawable.internet_quality_stream_green);
            } else if (download >= 3){
                iqStream.setImageResource(R.drawable.internet_quality_stream_orange);
            } else {
                iqStream.setImageResource(R.drawable.internet_quality_stream_red);
            }
        }

        if (iqVideochat != null){
            // Videochat needs all three values to pass. Ping up to 100 with both speeds at 4 or
            // more gives green; ping up to 400 with both speeds at 1 or more gives orange.
            if ((ping <= 100) && (download >= 4) && (upload >= 4)){
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_green);
            } else if ((ping <= 400) && (download >= 1) && (upload >= 1)){
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_orange);
            } else {
                iqVideochat.setImageResource(R.drawable.internet_quality_videochat_red);
            }
        }

    }

}

package org.torvodor.wififinder;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline-maps feature: whether it is unlocked, the size of a download, and the download of a
 * region with its progress.
 */
public class OfflineMapTools {

    /**
     * Average size of one map tile, for the size estimate shown before a download.
     */
    static final double AVERAGE_TILE_SIZE_KB = 25;
    static final double MAX_ZOOM = 16;

    /**
     * The region being downloaded by this instance, until it completes or is stopped.
     */
    OfflineRegion downloadingRegion;

    public boolean getOfflineMapsActive(Context context) {
        return context != null && context.getSharedPreferences("Features", Context.MODE_PRIVATE).getBoolean("OfflineMapsActive", false);
    }

    /**
     * An IActivity host is told at once, so its offline list follows the new state.
     */
    public void setOfflineMapsActive(Context context, boolean active) {
        context.getSharedPreferences("Features", Context.MODE_PRIVATE).edit().putBoolean("OfflineMapsActive", active).apply();
        if (context instanceof IActivity) {
            ((IActivity) context).changeOfflineMode(active);
        }
    }

    /**
     * Number of slippy-map tiles at this zoom that cover the box.
     */
    public int estimateTileCount(int zoom, double latNorth, double lonEast, double latSouth, double lonWest) {
        int tiles = 1 << zoom;
        int xWest = tileX(lonWest, tiles);
        int xEast = tileX(lonEast, tiles);
        int yNorth = tileY(latNorth, tiles);
        int ySouth = tileY(latSouth, tiles);
        return (xEast - xWest + 1) * (ySouth - yNorth + 1);
    }

    private int tileX(double lon, int tiles) {
        return Math.min(tiles - 1, Math.max(0, (int) Math.floor((lon + 180) / 360 * tiles)));
    }

    private int tileY(double lat, int tiles) {
        double latRad = Math.toRadians(lat);
        double y = (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * tiles;
        return Math.min(tiles - 1, Math.max(0, (int) Math.floor(y)));
    }

    public void setDownloadMapSizeAndTileCount(Context context, int tileCount, TextView textView) {
        textView.setText(context.getString(R.string.DownloadMapSize, tileCount, tileCount * AVERAGE_TILE_SIZE_KB / 1024));
    }

    /**
     * Creates an offline region of the box from the current zoom up to zoom 16, named by its
     * metadata, and downloads it. On completion the panel closes and the host's offline list is
     * updated.
     */
    public void downloadOfflineMap(final Activity activity, MapboxMap map, final View downloadView, final ProgressBar progressBar, double latNorth, double lonEast, double latSouth, double lonWest, String name) {
        byte[] metadata;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(FragmentOffline.JSON_FIELD_REGION_NAME, name);
            metadata = jsonObject.toString().getBytes(Charset.forName(FragmentOffline.JSON_CHARSET));
        } catch (JSONException e) {
            Log.e("OfflineMap", "Failed to encode metadata: " + e.getMessage());
            return;
        }

        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(map.getStyleUrl(),
                LatLngBounds.from(latNorth, lonEast, latSouth, lonWest),
                Math.min(map.getCameraPosition().zoom, MAX_ZOOM), MAX_ZOOM,
                activity.getResources().getDisplayMetrics().density);

        OfflineManager.getInstance(activity).createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(final OfflineRegion offlineRegion) {
                downloadingRegion = offlineRegion;
                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                    @Override
                    public void onStatusChanged(OfflineRegionStatus status) {
                        if (status.getRequiredResourceCount() > 0) {
                            progressBar.setProgress((int) (100 * status.getCompletedResourceCount() / status.getRequiredResourceCount()));
                        }
                        if (status.isComplete()) {
                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                            downloadingRegion = null;
                            downloadView.setVisibility(View.GONE);
                            ((IActivity) activity).updateOfflineList();
                        }
                    }

                    @Override
                    public void onError(OfflineRegionError error) {
                        Log.e("OfflineMap", "Download error: " + error.getMessage());
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long limit) {
                        Log.e("OfflineMap", "Tile count limit exceeded: " + limit);
                    }
                });
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
            }

            @Override
            public void onError(String error) {
                Log.e("OfflineMap", "Error: " + error);
            }
        });
    }

    /**
     * Stops the download started by this instance, if one is running.
     */
    public void stopProcess() {
        if (downloadingRegion != null) {
            downloadingRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
            downloadingRegion = null;
        }
    }
}

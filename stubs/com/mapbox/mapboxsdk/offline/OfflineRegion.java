// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): a stored offline region whose
// download only counts through its tiles on the main looper, as no tile server exists.
package com.mapbox.mapboxsdk.offline;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private static final long STEP_MILLIS = 10;
    private static final double MAX_LATITUDE = 85.05113;

    private final OfflineManager manager;
    private final long id;
    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private final long requiredCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step = this::step;
    private long completedCount;
    private int downloadState = STATE_INACTIVE;
    private OfflineRegionObserver observer;

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        /**
         * This stub never calls this method, since it has no tile count limit; the public SDK
         * calls it when a download from Mapbox passes its tile limit.
         */
        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    OfflineRegion(OfflineManager manager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata, long completedCount) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = (metadata == null) ? new byte[0] : metadata;
        this.completedCount = completedCount;
        // Only tiles are counted, so the required count is fixed from the start. The public SDK
        // also counts style, sprite and glyph resources, and it may raise the count as the
        // download finds them.
        this.requiredCount = countTiles(definition);
    }

    public long getID() {
        return id;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    long getCompletedCount() {
        return completedCount;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    // ACTIVE adds max(1, required / 100) tiles every 10 ms, persisting and reporting each step,
    // until complete (then INACTIVE) or set INACTIVE.
    public void setDownloadState(int state) {
        handler.removeCallbacks(step);
        downloadState = state;
        if (state == STATE_ACTIVE) {
            handler.postDelayed(step, STEP_MILLIS);
        }
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        setDownloadState(STATE_INACTIVE);
        try {
            manager.update(id, null);
            handler.post(callback::onDelete);
        } catch (Exception e) {
            handler.post(() -> callback.onError(e.toString()));
        }
    }

    private void step() {
        if (downloadState != STATE_ACTIVE) {
            return;
        }
        completedCount = Math.min(requiredCount, completedCount + Math.max(1, requiredCount / 100));
        if (completedCount >= requiredCount) {
            downloadState = STATE_INACTIVE;
        }
        try {
            if (!manager.update(id, completedCount)) {
                // Deleted meanwhile (perhaps through another instance): stop quietly.
                downloadState = STATE_INACTIVE;
                return;
            }
        } catch (Exception e) {
            downloadState = STATE_INACTIVE;
            if (observer != null) {
                observer.onError(new OfflineRegionError("REASON_OTHER", e.toString()));
            }
            return;
        }
        if (observer != null) {
            observer.onStatusChanged(new OfflineRegionStatus(downloadState, completedCount, requiredCount));
        }
        if (downloadState == STATE_ACTIVE) {
            handler.removeCallbacks(step);
            handler.postDelayed(step, STEP_MILLIS);
        }
    }

    // Slippy-map tiles covering the bounds, summed over each integer zoom in the range.
    private static long countTiles(OfflineTilePyramidRegionDefinition definition) {
        LatLngBounds bounds = definition.getBounds();
        long total = 0;
        int maxZoom = (int) Math.floor(definition.getMaxZoom());
        for (int zoom = Math.max(0, (int) Math.floor(definition.getMinZoom())); zoom <= maxZoom; zoom++) {
            long columns = Math.abs(tileX(bounds.getLonEast(), zoom) - tileX(bounds.getLonWest(), zoom)) + 1;
            long rows = Math.abs(tileY(bounds.getLatSouth(), zoom) - tileY(bounds.getLatNorth(), zoom)) + 1;
            total += columns * rows;
        }
        return total;
    }

    private static long tileX(double longitude, int zoom) {
        long tiles = 1L << zoom;
        return Math.max(0, Math.min(tiles - 1, (long) Math.floor((longitude + 180) / 360 * tiles)));
    }

    private static long tileY(double latitude, int zoom) {
        long tiles = 1L << zoom;
        double radians = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        double y = (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2;
        return Math.max(0, Math.min(tiles - 1, (long) Math.floor(y * tiles)));
    }
}

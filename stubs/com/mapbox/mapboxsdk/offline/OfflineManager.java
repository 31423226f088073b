// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): keeps offline regions in one
// JSON file in the app's files directory and answers on the main looper.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class OfflineManager {

    private static final String FILE_NAME = "offline_regions.json";

    private static OfflineManager instance;

    private File file;

    private OfflineManager() {
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    // One manager; each call points it at the given context's files directory.
    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        instance.file = new File(context.getFilesDir(), FILE_NAME);
        return instance;
    }

    /**
     * The file is read and parsed on the calling thread, and only the answer is posted to the main
     * looper. The public SDK also answers on the main thread, but does its database work on a
     * thread of its own. createOfflineRegion and the region updates below do their file work on
     * the caller's thread in the same way.
     */
    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        try {
            JSONArray entries = load().getJSONArray("regions");
            final OfflineRegion[] regions = new OfflineRegion[entries.length()];
            for (int i = 0; i < entries.length(); i++) {
                regions[i] = fromJson(entries.getJSONObject(i));
            }
            post(() -> callback.onList(regions));
        } catch (IOException | JSONException e) {
            post(() -> callback.onError(e.toString()));
        }
    }

    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, final CreateOfflineRegionCallback callback) {
        try {
            JSONObject store = load();
            long id = store.getLong("nextId");
            final OfflineRegion region = new OfflineRegion(this, id, (OfflineTilePyramidRegionDefinition) definition, metadata, 0);
            store.getJSONArray("regions").put(toJson(region));
            store.put("nextId", id + 1);
            save(store);
            post(() -> callback.onCreate(region));
        } catch (IOException | JSONException e) {
            post(() -> callback.onError(e.toString()));
        }
    }

    // Sets a stored region's completed tile count, or removes the region when the count is null;
    // false when the region is not stored.
    boolean update(long id, Long completedCount) throws IOException, JSONException {
        JSONObject store = load();
        JSONArray regions = store.getJSONArray("regions");
        for (int i = 0; i < regions.length(); i++) {
            if (regions.getJSONObject(i).getLong("id") == id) {
                if (completedCount == null) {
                    regions.remove(i);
                } else {
                    regions.getJSONObject(i).put("completed", completedCount);
                }
                save(store);
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson(OfflineRegion region) throws JSONException {
        OfflineTilePyramidRegionDefinition definition = (OfflineTilePyramidRegionDefinition) region.getDefinition();
        LatLngBounds bounds = definition.getBounds();
        return new JSONObject()
                .put("id", region.getID())
                .put("styleUrl", definition.getStyleURL())
                .put("latNorth", bounds.getLatNorth())
                .put("lonEast", bounds.getLonEast())
                .put("latSouth", bounds.getLatSouth())
                .put("lonWest", bounds.getLonWest())
                .put("minZoom", definition.getMinZoom())
                .put("maxZoom", definition.getMaxZoom())
                .put("pixelRatio", definition.getPixelRatio())
                .put("metadata", Base64.encodeToString(region.getMetadata(), Base64.NO_WRAP))
                .put("completed", region.getCompletedCount());
    }

    private OfflineRegion fromJson(JSONObject entry) throws JSONException {
        LatLngBounds bounds = LatLngBounds.from(entry.getDouble("latNorth"), entry.getDouble("lonEast"),
                entry.getDouble("latSouth"), entry.getDouble("lonWest"));
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                entry.optString("styleUrl", null), bounds, entry.getDouble("minZoom"), entry.getDouble("maxZoom"),
                (float) entry.getDouble("pixelRatio"));
        return new OfflineRegion(this, entry.getLong("id"), definition,
                Base64.decode(entry.getString("metadata"), Base64.NO_WRAP), entry.getLong("completed"));
    }

    private JSONObject load() throws IOException, JSONException {
        if (!file.exists()) {
            return new JSONObject().put("nextId", 1).put("regions", new JSONArray());
        }
        try (InputStream in = new FileInputStream(file)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void save(JSONObject store) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(store.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

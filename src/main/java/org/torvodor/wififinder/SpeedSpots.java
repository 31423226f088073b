package org.torvodor.wififinder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * The spots database: its state flags in the "SpeedSpots" preferences and its download from the
 * app's server.
 */
public class SpeedSpots {

    /**
     * 0 means the spots were never downloaded.
     */
    public long getSpotsUpdateDateInMillis(Context context) {
        return context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).getLong("SpotsUpdated", 0);
    }

    public boolean jsonUnzipWorked(Context context) {
        return context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).getBoolean("JsonUnzipWorked", false);
    }

    /**
     * Set once the download has written one GeoJSON file per venue next to spots.geojson.
     */
    public boolean venueSplittingWorked(Context context) {
        return context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).getBoolean("VenueSplittingWorked", false);
    }

    /**
     * Downloads spots.zip from the server into the cache and unpacks it into the files folder.
     * The views are handed to the task, which restores them when it ends. The activity must
     * implement IActivity. The last flag is not used.
     */
    public void downloadSpots(Activity activity, View updateButton, ProgressBar progressBar, View popupView, TextView updateDate, boolean unused) {
        String url = activity.getString(R.string.API_URL) + "/spots.zip";
        File zipFile = new File(activity.getCacheDir(), "spots.zip");
        new DownloadFileToTempStorageOLD(activity, url, zipFile, updateButton, progressBar, popupView, updateDate).execute("spots.zip");
    }
}

/*
 * Downloads a file over HTTP with OkHttp into a given file on a background thread. When the task's
 * first argument is "spots.zip", it then extracts that archive into the app's files directory,
 * parses spots.geojson and splits the features into per-venue FeatureCollections. Each collection
 * is saved both in the "SpeedSpots" shared preferences and as its own .geojson file. Progress
 * flows from the download and the later stages through onProgressUpdate, which rescales it onto
 * the bar. onPostExecute then restores the update controls, shows the last-update time and tells
 * the host activity to reload spots.
 */
package org.torvodor.wififinder;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes String arguments, reports Integer progress and returns a Boolean result. The URL and file
 * given to the constructor decide what is downloaded; execute()'s first argument only decides
 * whether the zip steps follow.
 */
public class DownloadFileToTempStorageOLD extends AsyncTask<String, Integer, Boolean> {
    String downloadURL;
    /**
     * Serves both as the download target and, in the zip case, as the archive that is extracted,
     * so it must be a path the app can write and read back.
     */
    File outputFile;
    /**
     * Supplies the files directory, preferences and strings, and is cast to IActivity when the
     * task finishes.
     */
    Context context;
    /**
     * Any of these views may be null; onProgressUpdate and onPostExecute skip each one that is.
     */
    View updateButton;
    ProgressBar progressBar;
    TextView updateWifiDatabaseDate;
    View popupView;

    public DownloadFileToTempStorageOLD(Context context, String downloadURL, File outputFile, View updateButton, ProgressBar progressBar, View popupView, TextView updateWifiDatabaseDate) {
        this.downloadURL = downloadURL;
        this.outputFile = outputFile;
        this.context = context;
        this.updateButton = updateButton;
        this.progressBar = progressBar;
        this.updateWifiDatabaseDate = updateWifiDatabaseDate;
        this.popupView = popupView;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // The download always runs first. params[0] must be present: calling execute() with no
            // arguments throws after the download, and the task returns false.
            download(downloadURL, outputFile);

            if (params[0].equalsIgnoreCase("spots.zip")) {
                publishProgress(100);
                String zipUnzipLocation = context.getFilesDir().getAbsolutePath();
                // JsonUnzipWorked is cleared before extraction and set again only after unzip
                // returns, so a failed extraction leaves it false.
                context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putBoolean("JsonUnzipWorked", false).apply();
                Log.e("Unzip", "" + zipUnzipLocation);
                unzip(outputFile, zipUnzipLocation);
                publishProgress(105);
                Log.e("Unzip", "Done");
                context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putBoolean("JsonUnzipWorked", true).apply();
                // Expects the archive to hold spots.geojson at its top level, since both the
                // extraction target and this lookup use getFilesDir().
                String rawGeoJsonString = readFromFile(new File(context.getFilesDir(), "spots.geojson"));
                publishProgress(108);
                JSONObject jsonObject = new JSONObject(rawGeoJsonString);
                // Errors inside the split are caught there, so the timestamp below is still
                // written and true is returned even if no venue file was saved.
                saveSeperatedByVenue(jsonObject);
                // set the last updated time,
                context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putLong("SpotsUpdated", System.currentTimeMillis()).apply();
                publishProgress(111);
                Log.e("Unzip", "Done - All");
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; every failure, whether network, zip or JSON, is printed
        // and reported as false instead of leaving the task.
        return false;
    }

    /**
     * Streams the response body straight into outputFile, 8 KiB at a time. Each chunk is emitted
     * to the file before progress is published. An answer other than 2xx throws, leaving the file
     * as it was.
     */
    private void download(@NonNull String downloadUrl, @NonNull File outputFile) throws IOException {

        // A new client is made for each call. execute() blocks until the response arrives, which
        // happens here on the AsyncTask's background thread.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(downloadUrl).build();

        okhttp3.Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Download failed: HTTP " + response.code());
        }

        ResponseBody body = response.body();
        long contentLength = body.contentLength();
        BufferedSource source = body.source();

        BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
        // source.read writes straight into the sink's own buffer, so no separate byte array is
        // copied; emit() then pushes those bytes to the file.
        Buffer sinkBuffer = sink.buffer();

        long totalBytesRead = 0;
        int bufferSize = 8 * 1024;
        for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
            sink.emit();
            totalBytesRead += bytesRead;
            // Multiplying before dividing keeps precision, and the long type keeps large files
            // from overflowing. For example, with contentLength 400000 and 100000 bytes read,
            // 100000*100/400000 gives 25.
            int progress = (int) ((totalBytesRead * 100) / contentLength);
            publishProgress(progress);
        }

        // Pushes the last buffered bytes to the file before closing it, then releases the response
        // body's source.
        sink.flush();
        sink.close();
        source.close();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if ((this.progressBar != null) && (progress != null)) {
            // Integer scaling leaves the last tenth of the bar for the post-download steps. A
            // download at 50 shows 45, and the stage markers 100, 105, 108 and 111 show 90, 94, 97
            // and 99. Only the first value of each batch is used.
            this.progressBar.setProgress(progress[0] * 90 / 100);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread; result is not read, so the same controls are restored after
        // success or failure.
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
        if (this.updateButton != null) {
            this.updateButton.setVisibility(View.VISIBLE);
        }
        if (this.popupView != null) {
            this.popupView.setVisibility(View.GONE);
        }
        if (updateWifiDatabaseDate != null) {
            SpeedSpots speedSpots = new SpeedSpots();
            Long date = speedSpots.getSpotsUpdateDateInMillis(context);
            // A stored time of 0 means no update has been recorded, so the label is hidden.
            if (date == 0) {
                updateWifiDatabaseDate.setVisibility(View.GONE);
            } else {
                updateWifiDatabaseDate.setVisibility(View.VISIBLE);

                // Calendar.getInstance() uses the device's default time zone. The label then gets
                // the day and month padded to two digits, the year to four, and a 24-hour
                // hour:minute, with Locale.ENGLISH keeping the digits ASCII.
                Calendar lastUpdatedDate = Calendar.getInstance();
                lastUpdatedDate.setTimeInMillis(date);

                // Calendar.MONTH is zero-based
                String lastUpdatedString = String.format(Locale.ENGLISH, "%s %02d-%02d-%04d %02d:%02d", context.getString(R.string.LastUpdated), lastUpdatedDate.get(Calendar.DAY_OF_MONTH), lastUpdatedDate.get(Calendar.MONTH) + 1, lastUpdatedDate.get(Calendar.YEAR), lastUpdatedDate.get(Calendar.HOUR_OF_DAY), lastUpdatedDate.get(Calendar.MINUTE));

                updateWifiDatabaseDate.setText(lastUpdatedString);
            }
        }
        // The host is notified after a failed run as well.
        sendUpdateToMap();
    }

    /**
     * Extracts every entry of zipFile under targetDirectory, in archive order. An exception from
     * any entry is logged and rethrown, so entries after it are not extracted and the task fails.
     */
    private void unzip(File zipFile, String targetDirectory) throws Exception {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> zipEnum = zip.entries();
            while (zipEnum.hasMoreElements()) {
                ZipEntry entry = zipEnum.nextElement();
                unzipEntry(zip, entry, targetDirectory);
            }
        } catch (Exception e) {
            Log.e("Unzip zip", "Unzip exception", e);
            throw e;
        }
    }

    /**
     * Writes one entry below outputDir, creating any missing parent directories first; a directory
     * entry only creates the directory. The copy moves one byte per read()/write() call, and both
     * streams are buffered so most calls don't touch the disk. A file already at the target path
     * is overwritten.
     */
    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

        if (entry.isDirectory()) {
            createDir(resolveEntryFile(outputDir, entry));
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry);
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        Log.v("ZIP E", "Extracting: " + entry);
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        try {
            for (int c = inputStream.read(); c != -1; c = inputStream.read()) {
                outputStream.write(c);
            }
        } finally {
            // Closing the output first flushes its buffer into the file; the finally block runs
            // these closes even when the copy throws.
            outputStream.close();
            inputStream.close();
        }
    }

    /**
     * Rejects any entry whose canonical path leaves outputDir. With outputDir /data/files, an
     * entry named ../x resolves to /data/x and throws, while sub/a.json resolves to
     * /data/files/sub/a.json and passes. Comparing against the base plus a separator keeps a
     * sibling such as /data/files2 from matching. The endsWith check avoids a doubled separator
     * when the base already ends in one. The returned File keeps the non-canonical path.
     */
    private File resolveEntryFile(String outputDir, ZipEntry entry) throws IOException {
        File file = new File(outputDir, entry.getName());
        String basePath = new File(outputDir).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entry.getName());
        }
        return file;
    }

    /**
     * Does nothing for an existing directory. mkdirs() also creates missing ancestors, and a false
     * result becomes an unchecked exception that aborts the whole unzip.
     */
    private void createDir(File dir) {
        if (dir.exists()) {
            return;
        }
        Log.v("ZIP E", "Creating dir " + dir.getName());
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Reads the file with the platform default charset and joins its lines with no separator, so
     * newlines are dropped. A missing or unreadable file is logged and gives an empty string
     * instead of an exception, which leaves the caller's JSON parse to reject it.
     */
    private String readFromFile(File file) {

        String ret = "";

        try {
            InputStream inputStream = new FileInputStream(file);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Splits the GeoJSON features by the "ve" property and stores each group as its own
     * FeatureCollection string under a category key, and in the file the map reads for it. Values
     * that match no listed category are dropped.
     */
    private void saveSeperatedByVenue(JSONObject featureCollection) {
        try {
            JSONArray hotels = new JSONArray();
            JSONArray bars = new JSONArray();
            JSONArray cafes = new JSONArray();
            JSONArray restaurants = new JSONArray();
            JSONArray homes = new JSONArray();
            JSONArray stores = new JSONArray();
            JSONArray streets = new JSONArray();
            JSONArray offices = new JSONArray();
            JSONArray other = new JSONArray();

            JSONArray featuresArray = featureCollection.getJSONArray("features");

            // A JSONException from any feature, such as an entry that isn't an object, aborts the
            // whole split: nothing is stored and VenueSplittingWorked is not set.
            for (int i = 0; i < featuresArray.length(); i++) {
                JSONObject spot = featuresArray.getJSONObject(i);

                JSONObject venueObj = spot.optJSONObject("properties");

                // A feature without "properties" or "ve" matches no category and is dropped.
                String veName = (venueObj == null) ? "" : venueObj.optString("ve");

                // Matching is case-insensitive but on the exact word, so "hotel" and "HOTEL" both
                // go to hotels, while "Hotels" matches nothing.
                if (veName.equalsIgnoreCase("Hotel")) {
                    hotels.put(spot);
                } else if (veName.equalsIgnoreCase("Bar")) {
                    bars.put(spot);
                } else if (veName.equalsIgnoreCase("Cafe")) {
                    cafes.put(spot);
                } else if (veName.equalsIgnoreCase("Restaurant")) {
                    restaurants.put(spot);
                } else if (veName.equalsIgnoreCase("Home")) {
                    homes.put(spot);
                } else if (veName.equalsIgnoreCase("Store")) {
                    stores.put(spot);
                } else if (veName.equalsIgnoreCase("Street")) {
                    streets.put(spot);
                } else if (veName.equalsIgnoreCase("Office")) {
                    offices.put(spot);
                } else if (veName.equalsIgnoreCase("Other")) {
                    other.put(spot);
                }
            }

            JSONObject hotelsNew = new JSONObject();
            JSONObject barsNew = new JSONObject();
            JSONObject cafesNew = new JSONObject();
            JSONObject restorantsNew = new JSONObject();
            JSONObject homesNew = new JSONObject();
            JSONObject storesNew = new JSONObject();
            JSONObject streetsNew = new JSONObject();
            JSONObject officesNew = new JSONObject();
            JSONObject otherNew = new JSONObject();

            hotelsNew.put("type", "FeatureCollection");
            hotelsNew.put("features", hotels);

            barsNew.put("type", "FeatureCollection");
            barsNew.put("features", bars);

            cafesNew.put("type", "FeatureCollection");
            cafesNew.put("features", cafes);

            restorantsNew.put("type", "FeatureCollection");
            restorantsNew.put("features", restaurants);

            homesNew.put("type", "FeatureCollection");
            homesNew.put("features", homes);

            storesNew.put("type", "FeatureCollection");
            storesNew.put("features", stores);

            streetsNew.put("type", "FeatureCollection");
            streetsNew.put("features", streets);

            officesNew.put("type", "FeatureCollection");
            officesNew.put("features", offices);

            otherNew.put("type", "FeatureCollection");
            otherNew.put("features", other);

            // Each category is written with its own apply(), and all nine keys are stored even
            // when a collection's features array is empty. Values of "Other" are stored under the
            // key "Others".
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Hotels", hotelsNew.toString()).apply();
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Bars", barsNew.toString()).apply();
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Cafes", cafesNew.toString()).apply();
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Restaurants", restorantsNew.toString()).apply();
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Homes", homesNew.toString()).apply();
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Stores", storesNew.toString()).apply();
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Streets", streetsNew.toString()).apply();
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Offices", officesNew.toString()).apply();
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putString("Others", otherNew.toString()).apply();

            // The map loads each venue from its own file, such as hotels.geojson.
            String[] venueNames = {"Hotels", "Bars", "Cafes", "Restaurants", "Homes", "Stores", "Streets", "Offices", "Others"};
            // Must list the collections in the same order as venueNames, because index i pairs a
            // name with its data. For example, "Others" is written to others.geojson.
            JSONObject[] venueCollections = {hotelsNew, barsNew, cafesNew, restorantsNew, homesNew, storesNew, streetsNew, officesNew, otherNew};
            for (int i = 0; i < venueNames.length; i++) {
                // Each file is replaced whole and closed by try-with-resources before the next
                // one. An IOException stops the loop, which skips the remaining files and the flag
                // below.
                try (FileOutputStream outputStream = new FileOutputStream(new File(context.getFilesDir(), venueNames[i].toLowerCase(Locale.ENGLISH) + ".geojson"))) {
                    outputStream.write(venueCollections[i].toString().getBytes("UTF-8"));
                }
            }
            // Set only after all preferences and files are written; nothing here resets it to
            // false.
            context.getSharedPreferences("SpeedSpots", Context.MODE_PRIVATE).edit().putBoolean("VenueSplittingWorked", true).apply();
        } catch (JSONException e) {
            // Failures are printed and swallowed, so doInBackground carries on as if the split had
            // succeeded.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context given to the constructor must implement IActivity, or this cast throws
     * ClassCastException on the main thread.
     */
    private void sendUpdateToMap() {
        ((IActivity) this.context).loadSpotsDone(null);
    }
}

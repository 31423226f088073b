/*
 * Renders the running app into PNG files. It seeds the example spots with a current update time,
 * starts the main activity, centres the map on Berlin at zoom 14 and simulates a map click there.
 * It then captures the map, offline and settings screens in turn, switching between them through
 * the navigation clicks.
 */
package org.torvodor.wififinder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric with the example spots and writes a picture of each screen to
 * target/. Run it with: mvn test -Dtest=AppLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTest {

    @Test
    public void startAndShowEachScreen() throws Exception {
        putSpots();
        // Overwrites the update time of 1000 that putSpots stores with the current time.
        prefs("SpeedSpots").edit().putLong("SpotsUpdated", System.currentTimeMillis()).commit();
        start();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.52, 13.405), 14));
        activity.fragmentMap.onMapClick(new LatLng(52.52, 13.405));
        write("map");
        click(R.id.navigation_offline);
        write("offline");
        click(R.id.navigation_settings);
        write("settings");
    }

    void write(String screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Forces an exact measure and layout at the decor view's current size, so the drawing into
        // the ARGB bitmap uses positions for that size. The bitmap is then written as PNG at full
        // quality.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

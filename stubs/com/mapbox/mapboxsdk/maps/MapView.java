// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): an empty view that hands out
// its map asynchronously and turns taps into map clicks.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final MapboxMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new MapboxMap(this);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    // Like the real SDK, the map is delivered later, from the main looper.
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(map));
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    // Consumes every touch; a DOWN followed by an UP within the touch slop is a tap on the map.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.hypot(event.getX() - downX, event.getY() - downY) <= slop) {
                map.onTap(new PointF(event.getX(), event.getY()));
            }
        }
        return true;
    }
}

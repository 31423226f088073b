// Stand-in for the Mapbox geocoder search field (not served; the geocoding server can't be had).
// It offers whatever its adapter holds and hands a picked CarmenFeature to its listener.
package com.mapbox.services.android.ui.geocoder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;

public class GeocoderAutoCompleteView extends AutoCompleteTextView {

    private OnFeatureListener featureListener;

    public GeocoderAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (featureListener != null && item instanceof CarmenFeature) {
                    featureListener.onFeatureClick((CarmenFeature) item);
                }
            }
        });
    }

    // No geocoding server is queried, so the token and the result type are not used.
    public void setAccessToken(String accessToken) {
    }

    public void setType(String type) {
    }

    public void setOnFeatureListener(OnFeatureListener featureListener) {
        this.featureListener = featureListener;
    }

    public interface OnFeatureListener {
        void onFeatureClick(CarmenFeature feature);
    }
}

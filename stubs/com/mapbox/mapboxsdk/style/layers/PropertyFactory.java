// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): style properties under their
// style-spec names. Colours are kept as the given int.
package com.mapbox.mapboxsdk.style.layers;

import android.support.annotation.ColorInt;

public final class PropertyFactory {

    public static PropertyValue<Float> circleBlur(Float value) {
        return new PropertyValue<>("circle-blur", value);
    }

    /**
     * The public SDK turns this int into an rgba string, so its property holds a String where this
     * stub holds an Integer.
     */
    public static PropertyValue<Integer> circleColor(@ColorInt int value) {
        return new PropertyValue<>("circle-color", value);
    }

    public static PropertyValue<Float> circleOpacity(Float value) {
        return new PropertyValue<>("circle-opacity", value);
    }

    public static PropertyValue<Float> circleRadius(Float value) {
        return new PropertyValue<>("circle-radius", value);
    }

    public static PropertyValue<Integer> textColor(@ColorInt int value) {
        return new PropertyValue<>("text-color", value);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<>("text-size", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }
}

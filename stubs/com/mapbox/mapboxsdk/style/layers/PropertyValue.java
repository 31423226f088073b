// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): a named style property.
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}

// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): a style layer reading one
// source, with properties and a feature filter.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();
    private Filter.Statement filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    // The property set under a style-spec name such as "circle-radius", or null.
    public PropertyValue<?> getProperty(String name) {
        return properties.get(name);
    }

    public void setFilter(Filter.Statement filter) {
        this.filter = filter;
    }

    public Filter.Statement getFilter() {
        return filter;
    }
}

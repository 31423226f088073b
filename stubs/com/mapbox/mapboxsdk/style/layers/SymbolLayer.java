// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): a symbol layer.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }
}

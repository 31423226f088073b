// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): GeoJSON source options, only
// kept; no clustering is done.
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonOptions {

    private boolean cluster;
    private int clusterMaxZoom;
    private int clusterRadius;

    public GeoJsonOptions withCluster(boolean cluster) {
        this.cluster = cluster;
        return this;
    }

    public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
        this.clusterMaxZoom = clusterMaxZoom;
        return this;
    }

    public GeoJsonOptions withClusterRadius(int clusterRadius) {
        this.clusterRadius = clusterRadius;
        return this;
    }
}

// Stand-in for the Mapbox Android SDK 5 (not served; renders nothing): what an offline region covers.
package com.mapbox.mapboxsdk.offline;

public interface OfflineRegionDefinition {
}

/*
 * Callbacks a host activity provides for offline mode, spot loading and map downloads.
 */
package org.torvodor.wififinder;

public interface IActivity {
    void changeOfflineMode(Boolean offline);
    void loadSpotsDone(String sourceUrl);
    void updateOfflineList();
    void startMapDownloadView();
}

/*
 * Exposes the toolbar's views so other components can show, hide or wire them.
 */
package org.torvodor.wififinder;

import android.view.View;

public interface IOperateOnToolbar {
    View getLocateButton();
    View getName();
    View getPlusButton();
    View getArrowDown();
    View getArrowUp();
    View getDownloadButton();
}

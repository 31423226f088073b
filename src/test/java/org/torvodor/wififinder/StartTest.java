package org.torvodor.wififinder;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void startsOnTheMapAndSwitchesScreens() {
        start();
        assertTrue(activity.fragmentMap.isVisible());
        assertTrue(activity.fragmentOffline.isHidden() && activity.fragmentSettings.isHidden());
        assertTrue(shown(R.id.toolbar_locate) && shown(R.id.toolbar_name) && shown(R.id.toolbar_arrow_down) && shown(R.id.toolbar_download));
        assertFalse(shown(R.id.toolbar_plus));
        assertTrue(shown(R.id.banner));

        click(R.id.navigation_offline);
        assertTrue(activity.fragmentOffline.isVisible() && activity.fragmentMap.isHidden());
        assertTrue(shown(R.id.toolbar_plus));
        assertFalse(shown(R.id.toolbar_locate) || shown(R.id.toolbar_download));

        click(R.id.navigation_settings);
        assertTrue(activity.fragmentSettings.isVisible() && activity.fragmentOffline.isHidden());
        assertFalse(shown(R.id.toolbar_plus));
    }
}

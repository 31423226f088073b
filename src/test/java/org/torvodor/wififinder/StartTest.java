/*
 * Checks how the main activity starts. It covers which fragment and toolbar buttons each
 * bottom-navigation tab shows, and the first-run order: tutorial first, then the location
 * permission request and the GDPR consent dialog once the tutorial is closed and the activity
 * resumes.
 */
package org.torvodor.wififinder;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.gdpr.GDPRSettings;
import org.torvodor.tutorial.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startsOnTheMapAndSwitchesScreens() {
        start();
        assertTrue(activity.fragmentMap.isVisible());
        assertTrue(activity.fragmentOffline.isHidden() && activity.fragmentSettings.isHidden());
        assertTrue(shown(R.id.toolbar_locate) && shown(R.id.toolbar_name) && shown(R.id.toolbar_arrow_down) && shown(R.id.toolbar_download));
        assertFalse(shown(R.id.toolbar_plus));
        assertTrue(shown(R.id.banner));

        // Opening the name dropdown before leaving the map lets the final assertion check that
        // returning to the map shows no dropdown_menu.
        click(R.id.toolbar_name);
        click(R.id.navigation_offline);
        assertTrue(activity.fragmentOffline.isVisible() && activity.fragmentMap.isHidden());
        assertTrue(shown(R.id.toolbar_plus));
        assertFalse(shown(R.id.toolbar_locate) || shown(R.id.toolbar_download));

        click(R.id.navigation_settings);
        assertTrue(activity.fragmentSettings.isVisible() && activity.fragmentOffline.isHidden());
        assertFalse(shown(R.id.toolbar_plus));

        click(R.id.navigation_map);
        assertFalse(shown(R.id.dropdown_menu));
    }

    @Test
    public void firstStartShowsTheTutorialThenAsksForLocationAndConsent() {
        GDPRSettings.setNeedsGDPRconsent(context(), true);
        start();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // No permission is requested while the tutorial is up.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get().findViewById(R.id.tutorial_close).performClick();
        // Pausing and resuming stands in for coming back from the closed tutorial. The permission
        // request with code 1 and the consent dialog are checked only after idle().
        controller.pause().resume();
        idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gdpr_agree));

        start();
        // A second start must not open the tutorial again. It must start some other activity, or
        // getComponent would throw on null.
        assertNotEquals("viewed once", tutorial.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
    }
}

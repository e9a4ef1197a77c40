/*
 * Checks the first screen after start. The intro, with update and continue buttons, covers the
 * tabs and the action bar is hidden. The adapter has four pages, the last one titled Updates. The
 * toolbar menu holds its three items and the candidate list is empty. It also checks that a full
 * lifecycle cycle leaves the activity running with an app tracker available.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;

import cz.obmerio.iaip.fragments.FragmentIntro;
import cz.obmerio.iaip.fragments.FragmentSectionAIP;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheIntroOverFourTabsWithTheMenu() throws Exception {
        start();

        FragmentIntro intro = fragment(FragmentIntro.class);
        assertTrue(intro.isVisible());
        assertNotNull(view(intro, R.id.button_update));
        assertNotNull(view(intro, R.id.button_continue));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(4, activity.afp.getCount());
        // Page indexes start at zero, so 3 is the fourth and last tab.
        assertEquals("Updates", activity.afp.getPageTitle(3));
        assertNotNull(fragment(FragmentSectionAIP.class));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.count));
        assertNotNull(menu.findItem(R.id.action_refresh));
        assertNotNull(menu.findItem(R.id.action_settings));
        // No feed is served in this test, so the candidate list stays empty.
        assertTrue(activity.db.getUpdateCandidates().isEmpty());
    }

    @Test
    public void playServicesStandInLetsTheAppRunThroughStartAndStop() throws Exception {
        start();
        // Runs the stop and start transitions a second time, so any code tied to them runs again
        // before the checks.
        controller.pause().stop().restart().start().resume();

        assertFalse(activity.isFinishing());
        // getTracker must still return a tracker for APP_TRACKER after the cycle.
        assertNotNull(((ApplicationiAIP) activity.getApplication()).getTracker(ApplicationiAIP.TrackerName.APP_TRACKER));
    }
}

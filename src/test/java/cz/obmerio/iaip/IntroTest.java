/*
 * Checks the intro screen. Continuing reveals the toolbar and tabs, pressing update while the feed
 * task still runs only asks the user to wait, and the e-mail link opens a chooser around a mailto
 * intent.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cz.obmerio.iaip.fragments.FragmentIntro;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class IntroTest extends AppTestBase {

    @Test
    public void continueHidesTheIntroAndShowsToolbarAndTabs() throws Exception {
        start();

        continueIntro();

        assertNull(fragment(FragmentIntro.class));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sliding_tabs).getVisibility());
    }

    @Test
    public void updateWhileTheFeedsStillLoadAsksToWait() throws Exception {
        serve(FEED);
        // Adds a context for aip.xml; as the longest matching path it takes those requests, and
        // its handler blocks until stopServer counts hold down, so the feed task keeps running.
        server.createContext("/aip.xml", held);
        // start is not used here, because finishTasks would wait on the blocked task until it
        // failed.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();

        view(fragment(FragmentIntro.class), R.id.button_update).performClick();

        // The wait toast appears, the intro stays, and no PDF task is started.
        assertEquals(activity.getString(R.string.label_still_working_on_xml), ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment(FragmentIntro.class));
        assertFalse(activity.tm.isRunningPdfs());
    }

    @Test
    public void theEmailLinkStartsAMailChooser() throws Exception {
        start();

        view(fragment(FragmentIntro.class), R.id.textView_email).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The mail address is the support string resource, read back as the mailto URI's
        // scheme-specific part.
        assertEquals(activity.getString(R.string.label_support), mail.getData().getSchemeSpecificPart());
    }
}

/*
 * Checks that recreating the activity while a PDF download is in progress keeps the 8 pending
 * files, the count on the intro's update button and the progress dialog. Once the held requests
 * are released, the tasks finish and the dialog closes.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import cz.obmerio.iaip.fragments.FragmentDialogProgress;
import cz.obmerio.iaip.fragments.FragmentIntro;

import org.junit.Test;

public class RecreateTest extends AppTestBase {

    @Test
    public void recreationKeepsTheIntroThePendingListAndTheProgressDialog() throws Exception {
        serve(FEED);
        freeSpace();
        start();
        // Requests under /aip/ go to the held handler, so the download is still running when the
        // activity is recreated.
        server.createContext("/aip/", held);
        activity.tryDownloadPdfs();
        idle();

        controller.recreate();
        // recreate builds a new activity instance, so the field must point to it before any later
        // reads.
        activity = controller.get();
        idle();

        assertEquals(8, activity.files_to_update.size());
        assertEquals("Update 8", ((Button) view(fragment(FragmentIntro.class), R.id.button_update)).getText().toString());
        FragmentDialogProgress progress = fragment(FragmentDialogProgress.class);
        assertEquals("8", ((TextView) view(progress, R.id.textView_count)).getText().toString());
        hold.countDown();
        finishTasks();
        assertNull(fragment(FragmentDialogProgress.class));
        // Unlike the update run from settings, this run leaves some candidates in the list.
        assertTrue(activity.db.getUpdateCandidates().size() > 0);
    }
}

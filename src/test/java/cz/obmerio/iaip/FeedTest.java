/*
 * Checks how the app reads its two XML feeds on start and on tryDownloadXML. It covers the count
 * of files to update, a decimal size, skipping a feed that is not newer than the stored one, and
 * the toasts for a server that is down, for malformed XML, and for a feed cut off inside a file
 * element.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import cz.obmerio.iaip.fragments.FragmentIntro;
import cz.obmerio.iaip.fragments.FragmentSectionVFR;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends AppTestBase {

    @Test
    public void startFetchesBothFeedsAndCountsTheFilesToUpdate() throws Exception {
        serve(FEED);
        start();

        assertEquals(8, activity.db.getUpdateCandidates().size());
        // The eight pending files show both in the intro's update button and as the toolbar count
        // title.
        assertEquals("Update 8", ((Button) view(fragment(FragmentIntro.class), R.id.button_update)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("8", toolbar.getMenu().findItem(R.id.count).getTitle().toString());
        // A stored time for the second feed URL shows that the second feed was read too.
        assertTrue(activity.db.getXmlTime(activity.getString(R.string.xml_url2)) > 0);
        ExpandableListView vfr = view(fragment(FragmentSectionVFR.class), android.R.id.list);
        assertEquals(2, vfr.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aDecimalSizeIsReadAsItsWholePart() throws Exception {
        // 592.5 is stored as its whole part, 592.
        serve(feed("fsize=\"592\"", "fsize=\"592.5\""));
        start();

        assertEquals(8, activity.db.getUpdateCandidates().size());
        assertEquals(592, DatabaseUtils.longForQuery(activity.db.getReadableDatabase(),
                "SELECT fsize FROM file WHERE fname=?", new String[]{"vfr_sup_1_26.pdf"}));
    }

    @Test
    public void aFeedNoNewerThanTheStoredOneIsNotReadAgain() throws Exception {
        serve(FEED);
        start();
        // The file_log row count after the first read is the baseline. Reading the unchanged feed
        // again must add no rows and keep 8 pending.
        long logged = DatabaseUtils.queryNumEntries(activity.db.getReadableDatabase(), "file_log");

        activity.tryDownloadXML();
        finishTasks();

        assertEquals(logged, DatabaseUtils.queryNumEntries(activity.db.getReadableDatabase(), "file_log"));
        assertEquals(8, activity.db.getUpdateCandidates().size());
    }

    @Test
    public void serverDownToastsConnectionError() throws Exception {
        // No serve call, so nothing listens on port 8080 and the feed request fails.
        start();

        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedFeedToastsXmlError() throws Exception {
        // Removing every closing ftype tag makes the XML not well formed.
        serve(feed("</ftype>", ""));
        start();

        assertEquals(activity.getString(R.string.xml_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerFeedCutOffInsideAFileElementEndsTheTaskWithXmlError() throws Exception {
        serve(FEED);
        start();
        server.stop(0);
        // The feed's time is moved an hour ahead so the app reads it. vfr.xml is then cut just
        // before the attribute naming vfr_gen_1_en.pdf.
        File cut = feed("2026-12-10T08:00:00", FEED_DATE.format(new Date(System.currentTimeMillis() + 3600000)));
        Path vfr = cut.toPath().resolve("vfr.xml");
        String xml = new String(Files.readAllBytes(vfr), StandardCharsets.UTF_8);
        Files.write(vfr, xml.substring(0, xml.indexOf("fname=\"vfr_gen_1_en.pdf\"")).getBytes(StandardCharsets.UTF_8));
        serve(cut);

        activity.tryDownloadXML();
        finishTasks();

        assertEquals(activity.getString(R.string.xml_error), ShadowToast.getTextOfLatestToast());
        // Still 8 pending after the failed read, the same as after the first one.
        assertEquals(8, activity.db.getUpdateCandidates().size());
    }
}

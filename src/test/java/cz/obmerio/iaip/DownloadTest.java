/*
 * Exercises PDF downloads end to end against the local feed, whose eight files start out pending.
 * The cases are a full refresh, a PDF missing from the server folder, too little free space, a
 * single file tapped in a list, and a newer feed that changes one file. The tests check the
 * database's pending list, the files under files/pdf, the toolbar count and the error dialog text.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cz.obmerio.iaip.fragments.FragmentChapter;
import cz.obmerio.iaip.fragments.FragmentDialogProgress;
import cz.obmerio.iaip.fragments.FragmentIntro;
import cz.obmerio.iaip.fragments.FragmentSectionVFR;
import cz.obmerio.iaip.objects.FileEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test that expects downloads to succeed calls freeSpace before start, because without it
 * the device reports no room.
 */
public class DownloadTest extends AppTestBase {

    @Test
    public void refreshDownloadsEveryPendingFileIntoThePdfFolder() throws Exception {
        serve(FEED);
        freeSpace();
        start();

        // The progress dialog's arguments are read right after the click, before finishTasks ends
        // the tasks; they carry the number of files queued, 8 here.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(8, activity.fdp.getArguments().getInt(FileEntity.class.getSimpleName()));
        finishTasks();

        // After the refresh the pending list is empty and files/pdf holds eight files. ENR 1.1 has
        // a single entity, whose status becomes 1.
        assertTrue(activity.db.getUpdateCandidates().isEmpty());
        assertEquals(8, new File(activity.getFilesDir(), "pdf").list().length);
        assertEquals(1, activity.db.getDummyChapter("ENR 1.1", 0, 0).getEntities().size());
        assertEquals(1, ((FileEntity) activity.db.getDummyChapter("ENR 1.1", 0, 0).getEntities().get(0)).getStatus());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // With nothing pending, the count item's title is empty rather than 0.
        assertEquals("", toolbar.getMenu().findItem(R.id.count).getTitle().toString());
        assertNull(fragment(FragmentDialogProgress.class));
        assertTrue(activity.db.getXmlTime("all") > 0);
    }

    @Test
    public void introUpdateMarksAMissingPdfFailedAndCountsItInTheErrorDialog() throws Exception {
        File root = feed();
        // Deleting one PDF from the copied folder leaves its entry in the XML but no file to
        // serve.
        assertTrue(new File(root, "sup/actual/lk_sup_01_26.pdf").delete());
        serve(root);
        freeSpace();
        start();

        view(fragment(FragmentIntro.class), R.id.button_update).performClick();
        idle();
        finishTasks();

        assertTrue(activity.getSupportActionBar().isShowing());
        // The message is built as label, space, count, space, singular file label. With several
        // failures the plural label is used instead, as the next test shows.
        assertEquals(activity.getString(R.string.label_error_download) + " 1 " + activity.getString(R.string.label_error_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ArrayList<FileEntity> failed = activity.db.getUpdateCandidates();
        assertEquals(1, failed.size());
        assertEquals("lk_sup_01_26.pdf", failed.get(0).getFname());
        // The failed file stays pending with status -1, so the next update still offers it.
        assertEquals(-1, failed.get(0).getStatus());
    }

    @Test
    public void tooLittleFreeSpaceToastsAndFailsEveryFile() throws Exception {
        serve(FEED);
        // No freeSpace call here, so Robolectric reports no free space and every download fails.
        start();

        // Tapping the toolbar count item also starts the download.
        shadowOf(activity).clickMenuItem(R.id.count);
        finishTasks();

        assertEquals(activity.getString(R.string.label_not_enough_space), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" 8 " + activity.getString(R.string.label_error_files)));
        assertEquals(8, activity.db.getUpdateCandidates().size());
    }

    @Test
    public void tappingAFileNotYetDownloadedDownloadsJustThatFile() throws Exception {
        serve(FEED);
        freeSpace();
        start();
        continueIntro();
        // Opens group 0, child 0: the first document of the VFR tab.
        clickChild((ExpandableListView) view(fragment(FragmentSectionVFR.class), android.R.id.list), 0, 0);
        ListView files = view(fragment(FragmentChapter.class), android.R.id.list);
        FileEntity tapped = (FileEntity) files.getAdapter().getItem(0);

        // Only the tapped file is fetched: 8 pending minus 1 leaves 7, and that file exists under
        // files/pdf.
        click(files, 0);
        finishTasks();

        ArrayList<FileEntity> pending = activity.db.getUpdateCandidates();
        assertEquals(7, pending.size());
        for (FileEntity e : pending) assertFalse(e.getFname().equals(tapped.getFname()));
        assertTrue(new File(activity.getFilesDir(), "pdf/" + tapped.getFname()).exists());
    }

    @Test
    public void aNewerFeedOffersAChangedFileAgainLogsItAndKeepsItsFavourite() throws Exception {
        serve(FEED);
        freeSpace();
        start();
        // Downloads everything directly, skipping the UI, so every file has status 1 before the
        // feed changes.
        activity.tryDownloadPdfs();
        finishTasks();
        // Stars the single file of GEN 0.6 before it is offered again.
        activity.db.setFav((FileEntity) activity.db.getDummyChapter("GEN 0.6", 0, 0).getEntities().get(0));
        // The old server must stop before serve binds port 8080 again.
        server.stop(0);
        // The first pair moves the feed's time to one hour (3 600 000 ms) from now, so the feed
        // counts as newer. The second pair moves only GEN 0.6's fmtime forward, so exactly one
        // file changes.
        serve(feed("2026-12-10T08:00:00", FEED_DATE.format(new Date(System.currentTimeMillis() + 3600000)),
                "lk_gen_0_6_cz.pdf\" fsize=\"587\" fmtime=\"2026-11-27", "lk_gen_0_6_cz.pdf\" fsize=\"587\" fmtime=\"2026-12-15"));

        activity.tryDownloadXML();
        finishTasks();

        // Only the changed file is pending again, and it is still a favourite. Exactly one
        // file_log row has status_log 1.
        ArrayList<FileEntity> again = activity.db.getUpdateCandidates();
        assertEquals(1, again.size());
        assertEquals("lk_gen_0_6_cz.pdf", again.get(0).getFname());
        assertEquals(1, again.get(0).getFav());
        assertEquals(1, DatabaseUtils.queryNumEntries(activity.db.getReadableDatabase(), "file_log", "status_log=1"));
        // The intro is still present because this test never continued past it.
        assertNotNull(fragment(FragmentIntro.class));
    }
}

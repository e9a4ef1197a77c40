/*
 * Drives the four tabs with the local feed. It covers the AIP tab's sections and chapters with
 * back navigation and recreation, the files of a VFR document, and opening a downloaded PDF with
 * and without a viewer. It also covers starring files and seeing them on the favourites tab, and
 * the updates tab before and after its day window is switched in settings.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cz.obmerio.iaip.fragments.FragmentChapter;
import cz.obmerio.iaip.fragments.FragmentSectionAIP;
import cz.obmerio.iaip.fragments.FragmentSectionFavorite;
import cz.obmerio.iaip.fragments.FragmentSectionUpdates;
import cz.obmerio.iaip.fragments.FragmentSectionVFR;
import cz.obmerio.iaip.fragments.FragmentSettings;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ListsTest extends AppTestBase {

    /**
     * Opens the first document of the first VFR group and returns the list of rows its chapter
     * fragment shows.
     */
    private ListView openVfrDocument() {
        clickChild((ExpandableListView) view(fragment(FragmentSectionVFR.class), android.R.id.list), 0, 0);
        return view(fragment(FragmentChapter.class), android.R.id.list);
    }

    /**
     * Reads one text view from a newly built row at that position.
     */
    private static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void aipTabOpensAChapterAndItsSubChapterAndTheNavigationBarGoesBack() throws Exception {
        // Removing GEN's English description leaves its group label as the Czech text, a line
        // break and nothing after it.
        serve(feed("des_en=\"General\" ", ""));
        start();
        continueIntro();
        ExpandableListView sections = view(fragment(FragmentSectionAIP.class), android.R.id.list);
        // Three AIP sections, and index 1 is GEN.
        assertEquals(3, sections.getExpandableListAdapter().getGroupCount());
        TextView gen = sections.getExpandableListAdapter().getGroupView(1, false, null, sections).findViewById(R.id.textView_section_desc);
        assertEquals("Všeobecně\n", gen.getText().toString());

        // The first chapter of GEN opens a FragmentChapter labelled GEN 0 with three rows, files
        // and a sub-chapter mixed.
        clickChild(sections, 1, 0);
        FragmentChapter chapter = fragment(FragmentChapter.class);
        assertEquals("GEN 0", ((TextView) view(chapter, R.id.textView_chapter_label)).getText().toString());
        ListView rows = view(chapter, android.R.id.list);
        assertEquals(3, rows.getCount());
        // Compares getClass rather than using instanceof, because FileEntity extends Chapter and
        // would match too; this finds the sub-chapter row.
        int sub = 0;
        while (rows.getAdapter().getItem(sub).getClass() != Chapter.class) sub++;
        assertEquals("GEN 0.6", text(rows, sub, R.id.textView_file_name));

        // The sub-chapter opens as a new fragment. Its single row shows the Czech and English
        // descriptions on two lines, the date as day, month and year separated by dots, and the
        // file name.
        click(rows, sub);
        FragmentChapter subChapter = fragment(FragmentChapter.class);
        assertNotSame(chapter, subChapter);
        ListView subRows = view(subChapter, android.R.id.list);
        assertEquals(1, subRows.getCount());
        assertEquals("Obsah\nContents", text(subRows, 0, R.id.textView_description));
        assertEquals("27. 11. 2026", text(subRows, 0, R.id.textView_date));
        assertEquals("lk_gen_0_6_cz.pdf", text(subRows, 0, R.id.textView_description2));

        // The navigation bar goes back to the very same parent fragment instance.
        view(subChapter, R.id.navigation).performClick();
        idle();
        assertSame(chapter, fragment(FragmentChapter.class));

        // After recreate, the fragment reference taken earlier is used again; tapping its
        // sub-chapter row must still open GEN 0.6.
        controller.recreate();
        // controller.get returns the new activity after recreate, so the field is updated for the
        // helpers that read it.
        activity = controller.get();
        idle();
        click(view(chapter, android.R.id.list), sub);
        assertEquals("GEN 0.6", ((TextView) view(fragment(FragmentChapter.class), R.id.textView_chapter_label)).getText().toString());
    }

    @Test
    public void vfrTabListsTheFilesOfADocument() throws Exception {
        serve(FEED);
        start();
        continueIntro();
        ExpandableListView documents = view(fragment(FragmentSectionVFR.class), android.R.id.list);
        assertEquals(2, documents.getExpandableListAdapter().getGroupCount());

        ListView files = openVfrDocument();

        assertEquals("VFR GEN 1", ((TextView) view(fragment(FragmentChapter.class), R.id.textView_chapter_label)).getText().toString());
        // The first document lists two files, the _cz one first.
        assertEquals(2, files.getCount());
        assertEquals("vfr_gen_1_cz.pdf", text(files, 0, R.id.textView_description2));
        assertEquals("vfr_gen_1_en.pdf", text(files, 1, R.id.textView_description2));
    }

    @Test
    public void aDownloadedPdfOpensInAViewerOrTheStorePageIsOffered() throws Exception {
        serve(FEED);
        freeSpace();
        start();
        // All PDFs are downloaded first, so the tapped file exists locally and the tap opens it
        // instead of downloading it.
        activity.tryDownloadPdfs();
        finishTasks();
        continueIntro();
        ListView files = openVfrDocument();

        // With no PDF viewer registered, the tap shows a dialog whose positive button starts a
        // store page intent for a reader.
        click(files, 0);
        AlertDialog noViewer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.label_pdf_reader_not_installed), shadowOf(noViewer).getMessage().toString());
        noViewer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.adobe.reader", shadowOf(activity).getNextStartedActivity().getDataString());

        // Registers an activity that accepts VIEW with the DEFAULT category and type
        // application/pdf, so a default-only query for PDF viewers now finds one.
        ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.View");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        click(files, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("file", view.getData().getScheme());
        // The viewer gets a file URI pointing into files/pdf.
        assertEquals(activity.getFilesDir() + "/pdf/vfr_gen_1_cz.pdf", view.getData().getPath());
    }

    @Test
    public void theStarTogglesAFavouriteThatTheFavouritesTabLists() throws Exception {
        serve(FEED);
        start();
        continueIntro();
        // Switches to the VFR tab, index 1, before opening a document.
        activity.viewPager.setCurrentItem(1);
        idle();
        ListView files = openVfrDocument();

        // Stars the second row, the _en file. The entity's fav becomes 1, and one file_log row
        // records fav=1.
        row(files, 1).findViewById(R.id.imageView_star).performClick();
        assertEquals(1, ((FileEntity) files.getAdapter().getItem(1)).getFav());
        assertEquals(1, DatabaseUtils.queryNumEntries(activity.db.getReadableDatabase(), "file_log", "fav=1"));
        // Goes back to the document list, then to the favourites tab, index 2, which lists only
        // that file.
        view(fragment(FragmentChapter.class), R.id.navigation).performClick();
        activity.viewPager.setCurrentItem(2);
        idle();
        ListView favourites = view(fragment(FragmentSectionFavorite.class), android.R.id.list);
        assertEquals(1, favourites.getCount());
        assertEquals("vfr_gen_1_en.pdf", text(favourites, 0, R.id.textView_description2));

        // Unstarring on the favourites tab removes the row at once and clears fav in the file
        // table.
        row(favourites, 0).findViewById(R.id.imageView_star).performClick();

        assertEquals(0, favourites.getCount());
        assertEquals(0, DatabaseUtils.queryNumEntries(activity.db.getReadableDatabase(), "file", "fav=1"));
    }

    @Test
    public void updatesTabListsTheFilesChangedInTheLast7Or28Days() throws Exception {
        // Moves the fmtime values to 40, 3 and 20 days before now. Each replacement hits every
        // file that had that original time.
        serve(feed("fmtime=\"2026-11-27T00:00:00\"", "fmtime=\"" + daysAgo(40) + "\"",
                "fmtime=\"2026-12-02T00:00:00\"", "fmtime=\"" + daysAgo(3) + "\"",
                "fmtime=\"2026-12-04T00:00:00\"", "fmtime=\"" + daysAgo(20) + "\""));
        start();
        continueIntro();
        activity.viewPager.setCurrentItem(3);
        idle();
        ListView updates = view(fragment(FragmentSectionUpdates.class), android.R.id.list);
        // With the default window only one file is recent enough, lk_enr_1_1_en.pdf.
        assertEquals(1, updates.getCount());
        assertEquals("lk_enr_1_1_en.pdf", text(updates, 0, R.id.textView_description2));
        // Stars the file on the updates tab, then unstars it on favourites. Back on updates, the
        // same adapter item reads fav 0, so a change made on one tab shows on the other.
        row(updates, 0).findViewById(R.id.imageView_star).performClick();
        activity.viewPager.setCurrentItem(2);
        idle();
        ListView favourites = view(fragment(FragmentSectionFavorite.class), android.R.id.list);
        row(favourites, 0).findViewById(R.id.imageView_star).performClick();
        activity.viewPager.setCurrentItem(3);
        idle();
        assertEquals(0, ((FileEntity) updates.getAdapter().getItem(0)).getFav());

        // Flipping the days switch in settings widens the window and raises the updates count from
        // 1 to 3.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        view(fragment(FragmentSettings.class), R.id.switch_days).performClick();
        idle();

        assertEquals(3, updates.getCount());
    }
}

/*
 * Drives the settings fragment that is opened from the menu. Picking English in the language
 * dialog stores the preference and relabels the button. It also reduces the VFR list to English
 * text in one group. The update button fetches everything and adds today's date to the last-check
 * label. The about button brings back the intro with the action bar hidden.
 */
package cz.obmerio.iaip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.fragments.FragmentIntro;
import cz.obmerio.iaip.fragments.FragmentSectionVFR;
import cz.obmerio.iaip.fragments.FragmentSettings;
import cz.obmerio.iaip.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

    /**
     * Returns the settings fragment found after the menu click. When settings are already open,
     * the same click closes them and this returns null.
     */
    private FragmentSettings openSettings() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        return fragment(FragmentSettings.class);
    }

    /**
     * Builds the first group's row view anew and reads its description, so the text shows the
     * adapter's current language.
     */
    private static String groupDescription(ExpandableListView list) {
        return ((TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list)
                .findViewById(R.id.textView_section_desc)).getText().toString();
    }

    @Test
    public void theChosenLanguageIsStoredAndEveryListShowsIt() throws Exception {
        serve(FEED);
        start();
        continueIntro();
        ExpandableListView vfr = view(fragment(FragmentSectionVFR.class), android.R.id.list);
        // Before a language is picked, the description holds the Czech and the English text on two
        // lines.
        assertEquals("Všeobecné informace\nGeneral information", groupDescription(vfr));
        FragmentSettings settings = openSettings();

        view(settings, R.id.button_lang).performClick();
        // LANG_EN is used as the item position, so the English entry must sit at that index in the
        // dialog list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Constant.LANG_EN);
        idle();

        assertEquals(Constant.LANG_EN, Preferences.get(activity, Constant.PREFERENCE_LANG));
        assertEquals(activity.getString(R.string.label_en), ((Button) view(settings, R.id.button_lang)).getText().toString());
        assertEquals("General information", groupDescription(vfr));
        assertEquals(1, vfr.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void settingsShowTheLastCheckUpdateDownloadsAndAboutReopensTheIntro() throws Exception {
        serve(FEED);
        freeSpace();
        start();
        continueIntro();
        FragmentSettings settings = openSettings();
        // Before any update, the label holds only its caption, with no date.
        assertEquals(activity.getString(R.string.label_last_check), ((TextView) view(settings, R.id.textView2)).getText().toString());

        view(settings, R.id.button).performClick();
        finishTasks();
        assertTrue(activity.db.getUpdateCandidates().isEmpty());
        // Clicking the item while settings are open closes them. Reopening builds the label again
        // with the new check date.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        assertNull(fragment(FragmentSettings.class));
        settings = openSettings();
        // The expected text is the caption, one space and today's date in dd.MM.yyyy form.
        assertEquals(activity.getString(R.string.label_last_check) + " " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()),
                ((TextView) view(settings, R.id.textView2)).getText().toString());

        view(settings, R.id.button_open_about).performClick();
        idle();
        assertTrue(fragment(FragmentIntro.class).isVisible());
        assertFalse(activity.getSupportActionBar().isShowing());
    }
}

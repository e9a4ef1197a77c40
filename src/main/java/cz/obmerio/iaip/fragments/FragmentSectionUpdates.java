/*
 * Lists the log chapter entries for the day window saved under PREFERENCE_DAYS, reusing
 * FragmentChapterList's list, adapter and fields. After the inherited onResume it sets fav to 0,
 * hides the chapter title, and builds or refreshes the AdapterChapter.
 */
package cz.obmerio.iaip.fragments;

import android.view.View;

import cz.obmerio.iaip.adapters.AdapterChapter;
import cz.obmerio.iaip.util.Preferences;

public class FragmentSectionUpdates extends FragmentChapterList {
    @Override
    public void onResume() {
        super.onResume();
        fav = 0;
        textViewChapter.setVisibility(View.GONE);
        int lang = Preferences.get(getActivity(), PREFERENCE_LANG);
        chapter = db.getLogChapter("LOG", Preferences.get(am, PREFERENCE_DAYS));
        if (ac == null) {
            ac = new AdapterChapter(chapter.getEntities(), getActivity(), lang, onClickListenerStar);
        } else {
            ac.setLang(lang);
            ac.setItems(chapter.getEntities());
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(ac);
        }

    }
}

/*
 * Shows one chapter's entries as a nested level of the chapter browser, adding two things to
 * FragmentChapterList: a back tap on the navigation bar and a reload of the chapter on each
 * resume. onResume reads the chapter name, fav value and dummy flag that the parent's onCreate
 * took from the arguments. It queries the database in the current language and refills the
 * retained adapter when one exists.
 */
package cz.obmerio.iaip.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.adapters.AdapterChapter;
import cz.obmerio.iaip.util.Preferences;

public class FragmentChapter extends FragmentChapterList implements View.OnClickListener {
    public static final String TAG = FragmentChapter.class.getSimpleName();

    /**
     * The navigation bar leads back: a tap pops this chapter off the back stack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = super.onCreateView(inflater, container, savedInstanceState);
        content.findViewById(R.id.navigation).setOnClickListener(this);
        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        textViewChapter.setText(chapter_name);
        if (chapter_name != null) {
            // The language is read on every resume, and onResume is also called directly by the
            // star listener, so a language change or a toggled favourite shows up in the list.
            final int lang = Preferences.get(getActivity(), PREFERENCE_LANG);
            chapter = (is_dummy_chapter) ? db.getDummyChapter(chapter_name, lang, fav) : db.getChapter(chapter_name, lang, fav);
            // The adapter is created once and later only refilled, so the retained fragment keeps
            // one adapter across resumes.
            if (ac == null) {
                ac = new AdapterChapter(chapter.getEntities(), getActivity(), lang, onClickListenerStar);
            } else {
                ac.setLang(lang);
                ac.setItems(chapter.getEntities());
            }
            // A rebuilt view after recreation starts without an adapter, while a repeated resume
            // keeps the one already attached.
            if (listView.getAdapter() == null) {
                listView.setAdapter(ac);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onClick(View v) {
        Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    if (fm!= null) {
                        fm.popBackStack();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        };

        // The pop is posted to run after the current click handling ends, and an
        // IllegalStateException from it is only logged.
        Handler h = new Handler();
        h.post(r);
    }
}

/*
 * Lists the AIP section types at chapter level and opens one chapter at a time. onCreate sets
 * section_types to SECTIONS_AIP and fills this class's own fm field from the activity. loadFtype
 * merges the types the same way as the base class but calls getFtypeLevelChapter. Every child is
 * treated as a Chapter. showChapter adds a FragmentChapter only when the back stack is empty and
 * no chapter fragment is tagged, so repeated taps never stack chapters.
 */
package cz.obmerio.iaip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import cz.obmerio.iaip.R;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.objects.Ftype;
import cz.obmerio.iaip.util.Preferences;

public class FragmentSectionAIP extends FragmentList {


    FragmentManager fm;
    /**
     * Passed under the FileEntity key to each new chapter; it stays 0 in this class.
     */
    int fav = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.section_types = SECTIONS_AIP;
        fm = getActivity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {

        View content = inflater.inflate(R.layout.fragment_expandable, c, false);
        listView = (ExpandableListView) content.findViewById(android.R.id.list);
        // Attaches the AIP listener, which treats every child as a chapter, in place of the base
        // listener.
        listView.setOnChildClickListener(onChildClickListenerAip);

        return content;
    }

    @Override
    protected Ftype loadFtype() {
        for (int i = 0; i < this.section_types.length; i++) {
            if (i == 0) {
                ftype = db.getFtypeLevelChapter(this.section_types[0], Preferences.get(getActivity(), PREFERENCE_LANG));
            } else {
                Ftype additional = db.getFtypeLevelChapter(this.section_types[i], Preferences.get(getActivity(), PREFERENCE_LANG));
                ftype.getSections().addAll(additional.getSections());
            }
        }

        return ftype;

    }

    ExpandableListView.OnChildClickListener onChildClickListenerAip = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            if (adapterExpandable != null) {
                // The cast is not checked, so every child here must be a Chapter, as loaded by
                // getFtypeLevelChapter.
                Chapter c = (Chapter) adapterExpandable.getChild(groupPosition, childPosition);
                if (c != null) {
                    showChapter(c);
                }

            }
            // Returns false even after a chapter opens, so the click is reported as not handled.
            return false;
        }
    };

    @Override
    public void showChapter(Chapter c) {
        int backstack_count = fm.getBackStackEntryCount();
        FragmentChapter fs = (FragmentChapter) fm.findFragmentByTag(FragmentChapter.class.getSimpleName());
        // Example: with one chapter open the back stack count is 1, so a second tap does nothing
        // until the user goes back.
        if (backstack_count == 0 && fs == null) {
            fs = new FragmentChapter();
            Bundle b = new Bundle();
            b.putString(Chapter.class.getSimpleName(), c.getName());
            b.putInt(FileEntity.class.getSimpleName(), fav);
            fs.setArguments(b);

            fm.beginTransaction().add(R.id.container, fs, FragmentChapter.class.getSimpleName())
                    .addToBackStack(FragmentChapter.class.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }


    }
}

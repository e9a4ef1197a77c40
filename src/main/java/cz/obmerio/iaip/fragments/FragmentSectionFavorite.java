/*
 * Shows the favourite files as a flat list instead of the inherited expandable one. It declares
 * its own listView and adapter. The base onResume skips its expandable load for this exact class,
 * so the onResume here fetches the favourites chapter for the saved language and builds or
 * refreshes the AdapterChapter. Tapping a row opens an ERR_OK file in an external PDF viewer; any
 * other file is handed to the activity's prioritize.
 */
package cz.obmerio.iaip.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.obmerio.iaip.ActivityMain;
import cz.obmerio.iaip.R;
import cz.obmerio.iaip.adapters.AdapterChapter;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.util.Preferences;

public class FragmentSectionFavorite extends FragmentList implements AdapterView.OnItemClickListener {
    ListView listView;
    AdapterChapter ac;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {
        View view = inflater.inflate(R.layout.fragment_aip, c, false);
        // Reuses the fragment_aip layout with its navigation view hidden.
        view.findViewById(R.id.navigation).setVisibility(View.GONE);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        int lang = Preferences.get(getActivity(), PREFERENCE_LANG);
        Chapter chapter = db.getFavs(lang);
        if (ac == null) {
            // Gives the adapter this class's star listener, which looks items up in ac rather than
            // in the expandable adapter.
            ac = new AdapterChapter(chapter.getEntities(), getActivity(), lang, onClickListenerStar);
        } else {
            ac.setLang(lang);
            ac.setItems(chapter.getEntities());
        }

        // The adapter is attached only once; later resumes swap its items and language in place.
        if (listView.getAdapter() == null) {
            listView.setAdapter(ac);
        }


    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as the adapter index, because the list has no groups.
        FileEntity fe = (FileEntity) ac.getItem(position);
        if (!(fe == null || fe.getStatus() != ERR_OK)) {
            openPdfExternal(fe);
        } else if (fe != null) {
            am.prioritize(fe);
        }
    }

    /**
     * This shadows the base star listener. The item is looked up by child position alone; the
     * group tag only has to be present. onResume then reloads the favourites, so an unstarred file
     * drops out, and reloadTabs brings the change to the updates tab.
     */
    public View.OnClickListener onClickListenerStar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int group_position = v.getTag(R.id.imageView_star) == null ? -1 : (Integer) v.getTag(R.id.imageView_star);
            int item_position = v.getTag(R.id.textView_file_name) == null ? -1 : (Integer) v.getTag(R.id.textView_file_name);

            if (group_position > -1 && item_position > -1) {
                FileEntity fe = (FileEntity) ac.getItem(item_position);
                db.setFav(fe);

                onResume();
                ((ActivityMain) getActivity()).reloadTabs();
            }
        }
    };


}

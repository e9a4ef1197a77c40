/*
 * Shows the files and chapters of one or more section types in an expandable list, and opens or
 * queues a file when it is tapped. onCreate stores the database connector, the host activity and
 * its fragment manager. A subclass sets section_types before onResume, which uses loadFtype to
 * merge the current sections of each type into one Ftype. onResume then builds or refreshes the
 * adapter with that Ftype and the saved language, and runs any open chapter fragment's onResume
 * again. Tapping a file child whose status is ERR_OK opens it in an external PDF viewer, other
 * files go to the activity's prioritize, and tapping a chapter child adds a FragmentChapter to the
 * container.
 */
package cz.obmerio.iaip.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import cz.obmerio.iaip.ActivityMain;
import cz.obmerio.iaip.R;
import cz.obmerio.iaip.adapters.AdapterExpandableWithSubSections;
import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.objects.Ftype;
import cz.obmerio.iaip.util.CheckForPdfReader;
import cz.obmerio.iaip.util.Preferences;
import cz.obmerio.iaip.util.Provider;

import java.io.File;

public class FragmentList extends Fragment implements Constant {

    public static final String TAG = FragmentList.class.getSimpleName();
    /**
     * Holds the merged result of the last loadFtype call. loadFtype writes this field as well as
     * returning it, so each later section type is appended onto the first type's section list.
     */
    protected Ftype ftype = null;
    protected ExpandableListView listView = null;
    protected AdapterExpandableWithSubSections adapterExpandable = null;
    /**
     * Section type keys that loadFtype merges, in order. It is null here, so a subclass that
     * reaches loadFtype must set it in onCreate, before onResume runs.
     */
    protected String[] section_types = null;
    protected DatabaseConnector db = null;
    protected ActivityMain am = null;
    protected FragmentManager fm = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DatabaseConnector.getInstance(getActivity());
        // The cast requires the host to be ActivityMain, because the click handlers and
        // openPdfExternal call its methods through am.
        am = (ActivityMain) getActivity();
        fm = am.getSupportFragmentManager();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup c, @Nullable Bundle b) {

        View content = inflater.inflate(R.layout.fragment_expandable, c, false);
        listView = (ExpandableListView) content.findViewById(android.R.id.list);
        listView.setOnChildClickListener(onChildClickListener);

        return content;
    }


    AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Each row view carries its group and child indices as tags keyed by the star and
            // file-name view ids. A missing tag becomes -1, and then the open is skipped.
            int group_position = view.getTag(R.id.imageView_star) == null ? -1 : (Integer) view.getTag(R.id.imageView_star);
            int item_position = view.getTag(R.id.textView_file_name) == null ? -1 : (Integer) view.getTag(R.id.textView_file_name);

            if (group_position > -1 && item_position > -1) {
                FileEntity fe = (FileEntity) adapterExpandable.getChild(group_position, item_position);
                openPdfExternal(fe);
            }
            // Returns true in every case, so the long press is consumed even when no file was
            // found.
            return true;
        }
    };

    ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            if (adapterExpandable != null) {
                Object object = adapterExpandable.getChild(groupPosition, childPosition);
                if (object != null) {
                    // Compares the exact class rather than using instanceof, so any other child
                    // type, a FileEntity subclass included, goes to the Chapter cast.
                    if (object.getClass() == FileEntity.class) {
                        FileEntity fe = (FileEntity) object;
                        Log.i(TAG, "click");
                        // A file opens only when its status equals ERR_OK; for any other status
                        // the activity is asked to prioritize the file instead.
                        if (!(fe == null || fe.getStatus() != ERR_OK)) {
                            openPdfExternal(fe);
                        } else if (fe != null) {
                            am.prioritize(fe);
                        }
                        // File clicks report that they were handled, while chapter clicks fall
                        // through to return false.
                        return true;

                    } else {
                        Chapter chapter = (Chapter) object;
                        showChapter(chapter);

                    }
                }
            }
            return false;
        }
    };


    public View.OnClickListener onClickListenerStar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int group_position = v.getTag(R.id.imageView_star) == null ? -1 : (Integer) v.getTag(R.id.imageView_star);
            int item_position = v.getTag(R.id.textView_file_name) == null ? -1 : (Integer) v.getTag(R.id.textView_file_name);
            if (group_position > -1 && item_position > -1) {
                FileEntity fe = (FileEntity) adapterExpandable.getChild(group_position, item_position);
                // After setFav, loadFtype reads the sections again, so the adapter shows the star
                // state now stored in the database.
                db.setFav(fe);
                adapterExpandable.setFtype(loadFtype());
            }
        }
    };


    /**
     * Does nothing for a null file. When a PDF viewer is available, a path under /data/data is
     * sent as a content URI from Provider, and any other path is sent as a plain file URI. When no
     * viewer is available, a warning dialog is shown instead, and its OK button opens a store page
     * for a PDF reader.
     */
    public void openPdfExternal(FileEntity fe) {
        ActivityMain am = (ActivityMain) getActivity();
        if (fe != null) {
            if (CheckForPdfReader.canDisplayPdf(am)) {
                String path = fe.getLocal_path();
                Uri pdf_uri;
                Log.w(TAG, "local_path " + path);
                // Other apps cannot read app-private storage through a file URI, so these paths go
                // through the content provider instead.
                if (path.startsWith("/data/data")) {
                    pdf_uri = null;
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    try {
                        // The second argument is the provider authority. An exception from the
                        // lookup is only logged, and pdf_uri keeps its earlier value.
                        pdf_uri = Provider.getUriForFile(getActivity(), "cz.obmerio.iaip.util.Provider", new File(fe.getLocal_path()));

                        if (pdf_uri != null) {
                            Log.w(TAG, pdf_uri.toString());
                        }

                    } catch (IllegalArgumentException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    i.setDataAndType(pdf_uri, "application/pdf");
                    // This flag on the intent lets whichever app handles it read the content URI.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    am.grantUriPermission("cz.obmerio.iaip", pdf_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    am.startActivity(i);

                } else {
                    Uri uri = Uri.fromFile(new File(path));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    am.grantUriPermission("cz.obmerio.iaip", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Log.w(TAG, "local_path " + uri.toString());
                    am.startActivity(intent);
                }


            } else {
                Log.i(TAG, "can't display pdf");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(am);
                alertDialogBuilder.setTitle(am.getResources().getString(R.string.label_warning));

                alertDialogBuilder.setMessage(am.getResources().getString(R.string.label_pdf_reader_not_installed));
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setNegativeButton(am.getResources().getString(R.string.label_cancel),
                        null);
                alertDialogBuilder.setPositiveButton(am.getResources().getString(R.string.label_ok),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Tries the store app's market: scheme first. An
                                    // ActivityNotFoundException means nothing handles that scheme,
                                    // so the https store page is opened instead.
                                    am.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse("market://details?id=com.adobe.reader")));
                                } catch (ActivityNotFoundException e) {
                                    am.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
                                }

                            }
                        });

                AlertDialog ad = alertDialogBuilder.create();
                ad.show();
            }
        }
    }

    /**
     * Adds a new FragmentChapter to the container, tagged and placed on the back stack under its
     * class name so that onResume can find it later. The arguments carry the chapter name, a
     * dummy-chapter flag set to true, and 0 under the FileEntity key.
     */
    public void showChapter(Chapter c) {
        FragmentChapter fs = new FragmentChapter();
        Bundle b = new Bundle();
        b.putString(Chapter.class.getSimpleName(), c.getName());
        b.putBoolean("IS_DUMMY_CHAPTER", true);
        b.putInt(FileEntity.class.getSimpleName(), 0);
        fs.setArguments(b);

        fm.beginTransaction().add(R.id.container, fs, FragmentChapter.class.getSimpleName())
                .addToBackStack(FragmentChapter.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /***
     * Loads latest revision of aip and vfr charts available
     */
    protected Ftype loadFtype() {
        // For section_types {A, B}, ftype becomes A's current Ftype and B's sections are appended
        // to its list, so the result is A's object holding both. An empty array leaves ftype as it
        // was.
        for (int i = 0; i < this.section_types.length; i++) {
            if (i == 0) {
                // Reads the language preference on each pass and uses it for every type.
                ftype = db.getFtypeCurrent(this.section_types[0], Preferences.get(getActivity(), PREFERENCE_LANG));
            } else {
                Ftype additional = db.getFtypeCurrent(this.section_types[i], Preferences.get(getActivity(), PREFERENCE_LANG));
                ftype.getSections().addAll(additional.getSections());
            }
        }

        return ftype;

    }


    @Override
    public void onResume() {
        super.onResume();
        // FragmentSectionFavorite has its own flat list and adapter. This exact class check skips
        // the expandable-list load for that class only.
        if (getClass() != FragmentSectionFavorite.class) {
            ftype = loadFtype();
            if (adapterExpandable == null) {
                adapterExpandable = new AdapterExpandableWithSubSections(getActivity(), ftype, Preferences.get(getActivity(), PREFERENCE_LANG));
            } else {
                adapterExpandable.setLang(Preferences.get(getActivity(), PREFERENCE_LANG));
                adapterExpandable.setFtype(ftype);
            }

            // The adapter is attached only once. Later resumes refresh the same adapter through
            // setLang and setFtype.
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapterExpandable);
            }



            // A chapter opened by showChapter is found under its class-name tag. Its onResume is
            // called directly, so it runs again each time this list resumes.
            FragmentChapter fs = (FragmentChapter) fm.findFragmentByTag(FragmentChapter.class.getSimpleName());
            if (fs != null) {
                fs.onResume();
            }


        }
    }
}

/*
 * Base list fragment of the chapter browser: it lists a chapter's entries, opens a nested
 * FragmentChapter when a sub-chapter is tapped, and opens a PDF in an external viewer when a file
 * is tapped. Arguments read in onCreate are kept across configuration changes because the fragment
 * is retained. onAttach refreshes the activity and FragmentManager references for each new host.
 * The adapter ac is created in FragmentChapter.onResume, and item taps do nothing until it exists.
 * Files that are not stored locally are handed to the activity's prioritize call instead of being
 * opened.
 */
package cz.obmerio.iaip.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import cz.obmerio.iaip.ActivityMain;
import cz.obmerio.iaip.R;
import cz.obmerio.iaip.adapters.AdapterChapter;
import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.util.CheckForPdfReader;
import cz.obmerio.iaip.util.Provider;

import java.io.File;

public class FragmentChapterList extends Fragment implements Constant, AdapterView.OnItemClickListener {

    protected static final String TAG = FragmentChapterList.class.getSimpleName();
    protected FragmentManager fm;
    protected DatabaseConnector db;
    protected Chapter chapter;
    protected ListView listView;
    /**
     * Chooses the dummy-chapter query in FragmentChapter.onResume; it is set only from the
     * IS_DUMMY_CHAPTER argument.
     */
    protected boolean is_dummy_chapter = false;

    protected TextView textViewChapter;
    /**
     * Starts empty but becomes null when an argument bundle exists without the chapter key,
     * because getString is given null as its default.
     */
    protected String chapter_name = "";
    protected AdapterChapter ac = null;
    protected ActivityMain am = null;

    /**
     * Passed unchanged to the chapter query and to every nested chapter opened by showChapter, so
     * a whole browsing path keeps the same value.
     */
    protected int fav = 0;

    public FragmentChapterList() {
    }


    /**
     * Runs again for each new host of the retained fragment, so am and fm follow the current
     * activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        am = (ActivityMain) getActivity();
        fm = am.getSupportFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the adapter and db fields are kept.
        setRetainInstance(true);
        Bundle b = getArguments();
        // am is already set here because onAttach runs before onCreate.
        db = DatabaseConnector.getInstance(am);
        if (b != null) {
            chapter_name = b.getString(Chapter.class.getSimpleName(), null);
            fav = b.getInt(FileEntity.class.getSimpleName(), 0);
            is_dummy_chapter = b.getBoolean("IS_DUMMY_CHAPTER", false);
        }
    }

    /**
     * toggles the favourite flag of the clicked file and reloads the list
     */
    public View.OnClickListener onClickListenerStar = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Positions come from view tags keyed by R.id.imageView_star and
            // R.id.textView_file_name, and a missing tag becomes -1 so the click is ignored. Only
            // item_position selects the file; group_position is only checked.
            int group_position = (v.getTag(R.id.imageView_star) == null) ? -1 : (int) v.getTag(R.id.imageView_star);
            int item_position = (v.getTag(R.id.textView_file_name) == null) ? -1 : (int) v.getTag(R.id.textView_file_name);
            if (group_position > -1 && item_position > -1) {
                FileEntity fe = (FileEntity) ac.getItem(item_position);
                db.setFav(fe);
                // Calls onResume directly to re-query the chapter and refill the adapter, and
                // reloads the tabs so the favourites tab shows the change.
                onResume();
                ((ActivityMain) getActivity()).reloadTabs();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_aip, container, false);
        listView = (ListView) content.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        textViewChapter = (TextView) content.findViewById(R.id.textView_chapter_label);
        return content;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps made before the subclass has created the adapter or while it is empty.
        if (ac != null && ac.getCount() > 0) {
            Object entity = ac.getItem(position);
            if (entity != null) {

                // Entries are compared by exact class: a FileEntity opens a file, and any other
                // entry is cast to Chapter.
                if (entity.getClass() == FileEntity.class) {

                    FileEntity fe = (FileEntity) ac.getItem(position);
                    // A file opens only when its local path is set and the file exists on disk.
                    // Both a null path and a missing file go to the activity's prioritize instead.
                    if (fe != null && fe.getLocal_path() != null) {
                        File f = new File(fe.getLocal_path());
                        if (f.exists()) {
                            openPdfExternal(fe);
                        } else {
                            am.prioritize(fe);
                        }
                    } else {
                        am.prioritize(fe);
                    }
                } else {  //  chapter
                    Chapter c = (Chapter) entity;
                    showChapter(c);
                }
            }
        }
    }

    public void showChapter(Chapter c) {
        // Each nested chapter is added on top in R.id.container, not replacing the current one,
        // and pushed to the back stack. FragmentChapter's back tap then pops it and uncovers the
        // previous level. The dummy flag is not passed on, so nested chapters use the regular
        // query.
        FragmentChapter fs = new FragmentChapter();
        Bundle b = new Bundle();
        b.putString(Chapter.class.getSimpleName(), c.getName());
        b.putInt(FileEntity.class.getSimpleName(), fav);
        fs.setArguments(b);
        fm.beginTransaction()
                .add(R.id.container, fs, FragmentChapter.class.getSimpleName())
                .addToBackStack(FragmentChapter.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    /**
     * open pdf in external app
     * @param fe
     */
    public void openPdfExternal(FileEntity fe) {
        // just to be sure
        ActivityMain am = (ActivityMain) getActivity();
        if (fe != null) {

            // check if there is an appliation which can open pdf flies
            if (CheckForPdfReader.canDisplayPdf(am)) {
                String path = fe.getLocal_path();
                Uri content_uri = null;
                Log.w(TAG, "local_path " + path);
                // Files under the app's private /data/data directory are shared through a Provider
                // content URI with a read grant, since other apps can't read that path directly.
                // Other paths are sent as plain file URIs.
                if (path.startsWith("/data/data")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    try {
                        // If getUriForFile throws, the exception is only logged and content_uri
                        // stays null when the intent is built.
                        content_uri = Provider.getUriForFile(getActivity(), Provider.class.getCanonicalName(), new File(fe.getLocal_path()));
                    } catch (IllegalArgumentException | NullPointerException e) {
                        e.printStackTrace();
                    } finally {
                        if (content_uri != null) {
                            Log.w(TAG, content_uri.toString());
                        }
                    }

                    intent.setDataAndType(content_uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    am.grantUriPermission("cz.obmerio.iaip", content_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    am.startActivity(intent);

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

                // dialog to install other reader
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(am);

                alertDialogBuilder.setTitle(am.getResources().getString(R.string.label_warning));

                alertDialogBuilder.setMessage(am.getResources().getString(R.string.label_pdf_reader_not_installed));

                alertDialogBuilder.setCancelable(true);

                alertDialogBuilder.setNegativeButton(am.getResources().getString(R.string.label_cancel),
                        null);

                alertDialogBuilder.setPositiveButton(am.getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the market: scheme first and falls back to the store web page
                            // when no app handles that scheme.
                            am.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.adobe.reader")));
                        } catch (ActivityNotFoundException e1) {
                            am.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.adobe.reader")));
                        }
                    }
                });
                AlertDialog ad = alertDialogBuilder.create();
                ad.show();
            }
        }
    }
}

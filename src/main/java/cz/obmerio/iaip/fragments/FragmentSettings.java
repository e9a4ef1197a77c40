/*
 * Settings screen that shows the last data check date, the language and the 7- or 28-day change
 * window, and starts updates or the intro. onCreate loads the language names and the date format.
 * onCreateView binds the views, and onResume calls loadPreferences to fill them from the saved
 * preferences and the database. The switch and the language dialog each save a preference, refresh
 * their own label, and then tell the activity to reload, so what is shown matches what was stored.
 */
package cz.obmerio.iaip.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import cz.obmerio.iaip.ActivityMain;
import cz.obmerio.iaip.ApplicationiAIP;
import cz.obmerio.iaip.R;
import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.tasks.TaskManager;
import cz.obmerio.iaip.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentSettings extends Fragment implements Constant {

    /**
     * Pads day and month to two digits with the day first, for the last check text.
     */
    SimpleDateFormat sd = null;

    Button buttonUpdate, buttonAbout, buttonChooseLang;
    TextView textViewLastDataCheck;
    ProgressBar progressBar;
    DatabaseConnector db;
    /**
     * Language names shown in the dialog. The index of the chosen row is saved as PREFERENCE_LANG
     * and compared with LANG_BOTH and LANG_CZ, so the order of this array must match those
     * constants.
     */
    String[] menu_items;
    Switch aSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        db = DatabaseConnector.getInstance(getActivity());
        sd = new SimpleDateFormat("dd.MM.yyyy");
        menu_items = getActivity().getResources().getStringArray(R.array.langs);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.fragment_settings, container, false);
        textViewLastDataCheck = (TextView) content.findViewById(R.id.textView2);
        buttonUpdate = (Button) content.findViewById(R.id.button);
        buttonChooseLang = (Button) content.findViewById(R.id.button_lang);
        buttonAbout = (Button) content.findViewById(R.id.button_open_about);

        progressBar = (ProgressBar) content.findViewById(R.id.progressBar);
        aSwitch = (Switch) content.findViewById(R.id.switch_days);

        // Starts hidden, and loadPreferences hides it again on every resume.
        progressBar.setVisibility(View.INVISIBLE);
        buttonChooseLang.setOnClickListener(onClickListener);
        buttonAbout.setOnClickListener(onClickListener);
        buttonUpdate.setOnClickListener(onClickListener);
        aSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        return content;
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityMain a = (ActivityMain) getActivity();


            if (v == buttonAbout) {
                // The about button calls setupIntro with true, and the update button calls it with
                // false after tryDownloadPdfs. Both pass whether the task manager reports the XML
                // task as running.
                a.setupIntro(true, TaskManager.getInstance(a, a).isRunningXML());
            } else if (v == buttonChooseLang) {
                showLangDialog();
            } else if (v == buttonUpdate) {
                a.tryDownloadPdfs();
                a.setupIntro(false, TaskManager.getInstance(a, a).isRunningXML());
            }
        }
    };

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // On means 28 days and off means 7. setShowChanges only relabels, because the switch
            // already matches. The tabs reload, so the updates tab follows.
            int days = isChecked ? DAY28 : DAY7;
            Preferences.save(getActivity(), PREFERENCE_DAYS, days);
            setShowChanges(getActivity());
            ((ActivityMain) getActivity()).reloadTabs();
        }
    };

    public void showLangDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getActivity().getResources().getString(R.string.label_select_language));
        alertDialogBuilder
                .setCancelable(true)
                .setSingleChoiceItems(menu_items, Preferences.get(getActivity(), PREFERENCE_LANG), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        // Picking a row applies at once: it saves the index, relabels the button,
                        // reloads the activity's afp when that is set, and closes the dialog.
                        Preferences.save(getActivity(), PREFERENCE_LANG, pos);

                        setLang(getActivity());

                        ActivityMain am = (ActivityMain) getActivity();
                        if (am.afp != null) {

                            am.afp.reload((ApplicationiAIP) am.getApplication(), true, 0, 0);
                        }
                        dialog.cancel();


                    }
                })

                .setPositiveButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The positive button is labelled cancel and only closes the dialog,
                        // because tapping a row has already saved the choice.
                        dialog.cancel();
                    }
                }
                );


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();



        loadPreferences(getActivity());

    }

    public void loadPreferences(Activity activity) {
        setLastUpdate(activity);
        setShowChanges(activity);
        setLang(activity);
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void setShowChanges(Activity activity) {
        String text;

        // Any value other than DAY28 shows the 7-day label and leaves the switch unchecked.
        if (Preferences.get(activity, PREFERENCE_DAYS) == DAY28) {
            text = activity.getResources().getString(R.string.label_last28_days);
            // The switch is flipped only when it disagrees with the preference. A flip fires the
            // change listener, which saves the same value again and reloads the tabs.
            if (!aSwitch.isChecked()) {
                aSwitch.setChecked(true);
            }
        } else {
            text = activity.getResources().getString(R.string.label_last7_days);
            if (aSwitch.isChecked()) {
                aSwitch.setChecked(false);
            }
        }
        aSwitch.setText(text);


    }

    public void setLang(Activity activity) {
        String status;
        long lang = Preferences.get(activity, PREFERENCE_LANG);
        // Any value other than LANG_BOTH or LANG_CZ shows the English label.
        if (lang == LANG_BOTH) {
            status = activity.getResources().getString(R.string.label_both);
        } else if (lang == LANG_CZ) {
            status = activity.getResources().getString(R.string.label_cz);
        } else {
            status = activity.getResources().getString(R.string.label_en);
        }
        buttonChooseLang.setText(status);
    }

    public void setLastUpdate(Activity activity) {
        // A timestamp of 0 or less means no check is recorded, and then only the label is shown.
        // Otherwise the timestamp is read as epoch milliseconds and formatted with sd.
        long timestamp = db.getXmlTime("all");
        String status = activity.getResources().getString(R.string.label_last_check);
        if (timestamp > 0) {
            Date d = new Date(timestamp);
            textViewLastDataCheck.setText(status + " " + sd.format(d));
        } else {
            textViewLastDataCheck.setText(status);
        }
    }
}

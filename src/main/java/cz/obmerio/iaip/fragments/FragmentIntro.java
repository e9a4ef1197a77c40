/*
 * Intro screen showing the app version, a support email link, the terms text with clickable links
 * and the date of the last data update, with two ways to continue into the app. The host passes
 * the number of files to update and whether the XML download is running through the arguments. The
 * host can later refresh both through setButtonUpdateCount. Continuing with the update is refused
 * with a toast while TaskManager reports the XML as running. Otherwise the activity's setupIntro
 * leaves the intro and tryDownloadPdfs starts the downloads.
 */
package cz.obmerio.iaip.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.obmerio.iaip.ActivityMain;
import cz.obmerio.iaip.R;
import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.tasks.TaskManager;
import cz.obmerio.iaip.util.ScrollViewExt;
import cz.obmerio.iaip.util.ScrollViewListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentIntro extends Fragment implements ScrollViewListener {
    protected static final String TAG = FragmentIntro.class.getSimpleName();

    /**
     * Argument keys read in onCreateView and passed to setButtonUpdateCount.
     */
    public static final String KEY_COUNT = "count";
    public static final String KEY_DOWNLOADING_XML = "downloading_xml";


    // ----- animations
    protected Animation slide_down;
    protected Animation slide_up;

    public ProgressBar progressBar;
    TextView textViewVersion = null;
    TextView textViewEmail = null;
    TextView textViewTermsOfUse = null;
    TextView textViewLastDataUpdate = null;
    Button continue_update = null;
    Button continue_no_update = null;
    ScrollViewExt scrollView = null;

    RelativeLayout layout_updates = null;
    TextView textViewDate = null;
    TextView textViewPrompt = null;

    DatabaseConnector db = null;
    SimpleDateFormat sd = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slide_down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        db = DatabaseConnector.getInstance(getActivity());
        // Dot-separated format with a two-digit day and month and a four-digit year, used for the
        // last-update date.
        sd = new SimpleDateFormat("dd.MM.yyyy");
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_intro, container, false);

        textViewEmail = (TextView) content.findViewById(R.id.textView_email);
        textViewLastDataUpdate = (TextView) content.findViewById(R.id.textView_last_update);
        textViewTermsOfUse = (TextView) content.findViewById(R.id.textView_term_content);
        textViewVersion = (TextView) content.findViewById(R.id.textView_app_version);
        continue_no_update = (Button) content.findViewById(R.id.button_continue);
        continue_update = (Button) content.findViewById(R.id.button_update);
        scrollView = (ScrollViewExt) content.findViewById(R.id.scrollView);

        layout_updates = (RelativeLayout) content.findViewById(R.id.relativeLayout_updates);
        progressBar = (ProgressBar) content.findViewById(R.id.progressBar);
        textViewDate = (TextView) content.findViewById(R.id.textView_last_update_date);
        textViewPrompt = (TextView) content.findViewById(R.id.textView_prompt);

        scrollView.setScrollViewListener(this);

        textViewEmail.setOnClickListener(onClickListener);
        continue_no_update.setOnClickListener(onClickListener);
        continue_update.setOnClickListener(onClickListener);

        Bundle b = getArguments();
        if (b != null) {
            // Without arguments the button keeps its layout text and the progress bar its layout
            // visibility. A bundle lacking the downloading flag defaults to true, which shows the
            // bar.
            setButtonUpdateCount(b.getInt(KEY_COUNT, 0), b.getBoolean(KEY_DOWNLOADING_XML, true));
        }

        return content;
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == textViewEmail) {
                sendEmail();
            } else if (v == continue_no_update || v == continue_update) {
                // for ..UPDATE check if xml is still downloading
                ActivityMain am = (ActivityMain) getActivity();


                if (v == continue_update) {
                    // isRunningXML is checked again at click time instead of trusting the flag
                    // passed in earlier through setButtonUpdateCount.
                    if (!TaskManager.getInstance(am, am).isRunningXML()) {
                        am.setupIntro(false, TaskManager.getInstance(am, am).isRunningXML());
                        am.tryDownloadPdfs();
                    } else {
                        // Toast
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.label_still_working_on_xml), Toast.LENGTH_SHORT).show();
                    }
                } else {    // ..NO UPDATE - enter app
                    // Entering without an update still passes the current XML state to setupIntro.
                    am.setupIntro(false, TaskManager.getInstance(am, am).isRunningXML());
                }
            }
        }
    };

    @Override
    public void onResume() {
        // Set on every resume, so the version text is filled in again whenever the view is
        // rebuilt.
        textViewVersion.setText(getVersion());
        textViewTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());
        super.onResume();
    }


    /**
     * Returns an empty string when the package info can't be found.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        }
        return version;
    }


    private void sendEmail() {
        // Opens a mailto: SENDTO intent to the address in R.string.label_support with an empty
        // subject and body, through a chooser of email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getActivity().getApplicationContext().getString(R.string.label_support), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.label_choose_email_client)));
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
    }

    public void setButtonUpdateCount(int count, boolean downloadingXML) {
        // Does nothing until onCreateView has found the button, so calls made before the view
        // exists are dropped.
        if (continue_update != null) {
            // For example, a count of 3 gives the update label followed by " 3", while zero or a
            // negative count shows the label alone.
            if (count > 0) {
                continue_update.setText(getActivity().getResources().getString(R.string.label_update) + " " + count);
            } else {
                continue_update.setText(getActivity().getResources().getString(R.string.label_update));
            }
            progressBar.setVisibility((downloadingXML) ? View.VISIBLE : View.GONE);
            // The stored timestamp is read as milliseconds for Date. A value of zero or less means
            // no known update, and the date text is cleared.
            long timestamp = db.getXmlTimeLast();
            if (timestamp > 0 && textViewDate != null) {
                Date d = new Date(timestamp);
                String date = sd.format(d);
                // The prompt joins the validity label, the formatted date and the before-use label
                // into one sentence.
                String long_prompt = getResources().getString(R.string.label_data_validity) + " " + date + ". " + getResources().getString(R.string.label_before_use);

                Log.v(TAG, date);
                textViewDate.setText(date);

                textViewPrompt.setText(long_prompt);
            } else {
                textViewDate.setText("");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

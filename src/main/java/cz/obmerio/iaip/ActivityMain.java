/*
 * Downloads an XML index and then PDF files into app storage, showing them in a tab pager, an
 * intro screen, a settings screen and a progress dialog. onCreate reads the update candidates from
 * the database and, on first creation only, starts the XML download and shows the intro. The
 * refresh and count menu items start a PDF download if candidates are pending, or an XML download
 * if none are. TaskManager reports back through reload() and progressUpdate(), which tell the
 * tasks apart by caller class. files_to_update, open_intro and open_progress are saved in the
 * bundle and drive which fragments are rebuilt after recreation. Fragments are found by their
 * class simple name, used as their tag.
 */
package cz.obmerio.iaip;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import cz.obmerio.iaip.adapters.AdapterFragmentPager;
import cz.obmerio.iaip.callback.Callback;
import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.customization.SlidingTabLayout;
import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.fragments.FragmentChapter;
import cz.obmerio.iaip.fragments.FragmentDialogProgress;
import cz.obmerio.iaip.fragments.FragmentIntro;
import cz.obmerio.iaip.fragments.FragmentSettings;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.tasks.TaskDownloadPdfs;
import cz.obmerio.iaip.tasks.TaskDownloadXML;
import cz.obmerio.iaip.tasks.TaskManager;

import java.util.ArrayList;

public class ActivityMain extends ActivityNetworkAware implements Callback, Constant {

	// UI elements
	public FragmentIntro						fi;
	FragmentDialogProgress						fdp;
	public AdapterFragmentPager					afp;
	DatabaseConnector							db;
	FragmentManager								fragmentManager;
	ViewPager									viewPager;

	// saved states variables
	protected static final String				KEY_INTRO		= "intro";
	protected static final String				KEY_PROGRESS	= "progress";
	/**
	 * Pending downloads. Null until loaded. Every setupMenuCount call replaces it with a fresh
	 * database query, and a finished PDF download replaces it with the failed files.
	 */
	ArrayList<FileEntity>						files_to_update	= null;
	/**
	 * Whether the intro, and below it the progress dialog, should be showing; both are saved in
	 * the bundle so onRestoreInstanceState can reopen them.
	 */
	boolean										open_intro		= false;
	boolean										open_progress	= false;

	// services
	TaskManager									tm				= null;

	// UI references
	MenuItem									menuItem_count	= null;
	SlidingTabLayout							slidingTabLayout;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		slidingTabLayout = null;
		setContentView(R.layout.activity_main);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		viewPager = (ViewPager) findViewById(R.id.pager);
		fragmentManager = getSupportFragmentManager();
		db = DatabaseConnector.getInstance(this);
		db.cleanLog();
		files_to_update = db.getUpdateCandidates();
		// Sets the static wifiConnected and mobileConnected flags that onOptionsItemSelected reads
		// before starting any download.
		updateConnectedFlags();
		// The activity is passed both as context and as the Callback that receives reload and
		// progressUpdate.
		tm = TaskManager.getInstance(this, this);

		// provide base adapter and its respective functions
		afp = new AdapterFragmentPager(fragmentManager, this);
		viewPager.setAdapter(afp);

		slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		slidingTabLayout.setDistributeEvenly(true);
		slidingTabLayout.setViewPager(viewPager);

		// Only on first creation; after recreation onRestoreInstanceState reopens the intro and
		// progress instead, so the XML download is not restarted.
		if (savedInstanceState == null) {
			open_intro = true;
			tryDownloadXML();
			// Runs after tryDownloadXML, so the intro gets whatever XML running state that call
			// left.
			setupIntro(open_intro, tm.isRunningXML());
		}
	}

	/**
	 * Hides the tabs and toolbar while the intro covers the screen; showing them again also
	 * restores the toolbar elevation.
	 */
	private void setUpperElementsVisible (Boolean visible) {
		slidingTabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible) {
			getSupportActionBar().show();
			getSupportActionBar().setElevation(10);
			slidingTabLayout.setDistributeEvenly(true);
		}
		else
			getSupportActionBar().hide();
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Cached so setupMenuCount can retitle it later; with 3 candidates the title becomes "3",
		// with none it is empty.
		menuItem_count = menu.findItem(R.id.count);
		setupMenuCount(0);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ApplicationiAIP.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ApplicationiAIP.activityPaused();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// An empty list is stored instead of null, so the bundle always holds a list.
		if (files_to_update == null)
			files_to_update = new ArrayList<FileEntity>();
		outState.putParcelableArrayList(PARCEL_KEY_TO_DOWNLOAD, files_to_update);
		outState.putBoolean(KEY_INTRO, open_intro);
		outState.putBoolean(KEY_PROGRESS, open_progress);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		files_to_update = savedInstanceState.getParcelableArrayList(PARCEL_KEY_TO_DOWNLOAD);
		// now open last state Fragments #intro
		setupIntro(savedInstanceState.getBoolean(KEY_INTRO, false), tm.isRunningXML());
		setupProgress(savedInstanceState.getBoolean(KEY_PROGRESS, false));
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// handle action bar item clicks here.
		// the action bar will automatically handle clicks on the home/up button, so long as you specify a
		// parent activity in androidmanifest.xml.
		int id = item.getItemId();
		boolean return_value = false;

		// opens #settings Fragment
		if (id == R.id.action_settings) {
			showOrHideSettings();
			return_value = true;
		}

		// do file update
		else if (id == R.id.action_refresh || id == R.id.count) {
			// With no connection nothing starts; return_value stays false, so both refresh and
			// count also reach super.onOptionsItemSelected.
			if (!wifiConnected && !mobileConnected) {
				// do not connect
			}
			else {
				// Pending files go straight to the PDF download; otherwise the XML is fetched
				// again to rebuild the list.
				if (files_to_update != null && files_to_update.size() > 0)
					tryDownloadPdfs();
				else
					tryDownloadXML();
			}

		}

		if (return_value == true)
			return return_value;
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * checkDataDirectory also creates the pdf folder when it is missing; the return value is false
	 * in every case.
	 */
	public boolean tryDownloadXML () {
		tm.downloadXML(checkDataDirectory());
		return false;
	}

	/**
	 * Starts a PDF download only if none is running. open_progress takes downloadPdfs' result, and
	 * the menu count and progress dialog are updated only when that result is true.
	 */
	public boolean tryDownloadPdfs () {
		if (!tm.isRunningPdfs()) {
			open_progress = tm.downloadPdfs(files_to_update, storage_path, hasExternalStorage);
			if (open_progress) {
				setupMenuCount(0);
				setupProgress(open_progress);
			}
		}
		else
			open_progress = false;
		return open_progress;
	}

	/**
	 * Re-reads the candidates from the database on every call, overwriting files_to_update, then
	 * sets the menu title to their count.
	 */
	public void setupMenuCount (int done) {
		files_to_update = db.getUpdateCandidates();
		if (menuItem_count != null) {
			if (files_to_update.size() > 0)
				menuItem_count.setTitle(String.valueOf(files_to_update.size()));
			else
				menuItem_count.setTitle("");
		}
	}

	public void setupIntro (Boolean show, Boolean isDownloadingXML) {
		open_intro = show;
		// Looked up by tag first, so an intro that survived recreation is reused rather than added
		// twice.
		fi = (FragmentIntro) fragmentManager.findFragmentByTag(FragmentIntro.class.getSimpleName());
		if (show) {
			setUpperElementsVisible(false);
			int i = 0;
			// The intro's update button shows 0 when no list is loaded yet.
			if (files_to_update != null) i = files_to_update.size();
			// I have to add Fragment
			if (fi == null) {
				fi = new FragmentIntro();
				Bundle bundle = new Bundle();
				bundle.putInt(FragmentIntro.KEY_COUNT, i);
				bundle.putBoolean(FragmentIntro.KEY_DOWNLOADING_XML, isDownloadingXML);
				fi.setArguments(bundle);
				// Put on the back stack, so a back press or the popBackStack below removes it.
				fragmentManager.beginTransaction().add(R.id.container, fi, FragmentIntro.class.getSimpleName()).addToBackStack(FragmentIntro.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			}
			fi.setButtonUpdateCount(i, isDownloadingXML);
		}
		else {
			setUpperElementsVisible(true);
			if (fi != null) {
				// Pops the top back-stack entry, whatever fragment it holds.
				fragmentManager.popBackStack();
			}
		}
	}

	public void prioritize (FileEntity e) {
		tm.prioritize(e, storage_path, hasExternalStorage);
	}

	public void setupProgress (Boolean show) {
		open_progress = show;
		fdp = (FragmentDialogProgress) fragmentManager.findFragmentByTag(FragmentDialogProgress.class.getSimpleName());
		if (show) {
			// I have to add Fragment
			if (fdp == null) {
				fdp = new FragmentDialogProgress();
				if (files_to_update != null) {
					Bundle b = new Bundle();
					// The file count is passed under the FileEntity simple name.
					b.putInt(FileEntity.class.getSimpleName(), files_to_update.size());
					fdp.setArguments(b);
				}
				// Shown at once: the task is already running, and its first progress update needs
				// the dialog's views.
				fdp.showNow(fragmentManager, FragmentDialogProgress.class.getSimpleName());
			}
		}
		else if (fdp != null) {
			try {
				fdp.dismiss();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens settings on an empty stack, swaps a chapter on top for settings, and closes settings
	 * if it is on top; any other top entry is left alone.
	 */
	public void showOrHideSettings () {
		int backstack_count = fragmentManager.getBackStackEntryCount();
		FragmentSettings fs = (FragmentSettings) fragmentManager.findFragmentByTag(FragmentSettings.class.getSimpleName());
		if (backstack_count == 0 && fs == null) {
			fs = new FragmentSettings();
			fragmentManager.beginTransaction().add(R.id.container, fs, FragmentSettings.class.getSimpleName()).addToBackStack(FragmentSettings.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
		}
		else if (backstack_count > 0) {
			FragmentManager.BackStackEntry be = fragmentManager.getBackStackEntryAt(backstack_count - 1);
			if (be.getName().equals(FragmentChapter.class.getSimpleName())) {
				fragmentManager.popBackStack();
				fs = new FragmentSettings();
				fragmentManager.beginTransaction().add(R.id.container, fs, FragmentSettings.class.getSimpleName()).addToBackStack(FragmentSettings.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			}
			else if (be.getName().equals(FragmentSettings.class.getSimpleName())) {
				fragmentManager.popBackStack();
			}
		}
	}

	/**
	 * Only while the activity is visible and the adapter and application are set.
	 */
	public void reloadTabs () {
		if (afp != null && application != null && ApplicationiAIP.isActivityVisible()) {
			afp.reload(application, true, 0, 0);
		}
	}

	@Override
	public void reload (String error, Object obj, Class caller) {
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
		if (caller == TaskDownloadXML.class) {
			files_to_update = (ArrayList<FileEntity>) obj;
			// An empty result from the XML task falls back to the candidates already in the
			// database.
			if (files_to_update.size() == 0) {
				files_to_update = db.getUpdateCandidates();
			}
			try {
				// Keeps the current intro choice but marks the XML download as finished; this may
				// run after the state is saved, hence the catch.
				setupIntro(open_intro, false);
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			setupMenuCount(0);
			reloadTabs();
		}
		else if (caller == TaskDownloadPdfs.class) {
			ArrayList<FileEntity> failed;
			if (obj == null) failed = new ArrayList<FileEntity>();
			else
				failed = (ArrayList<FileEntity>) obj;

			// For example, with 5 files and 2 failures the count passed is 5 − 2 = 3.
			if (failed.size() == 0) setupMenuCount(files_to_update.size());
			else
				setupMenuCount(files_to_update.size() - failed.size());

			// The dialog appears only while the activity is visible; for 2 failures the message
			// ends in "2" and the plural files label.
			if (failed.size() > 0 && ApplicationiAIP.isActivityVisible()) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(getResources().getString(R.string.label_error));
				String message = getResources().getString(R.string.label_error_download);
				if (failed.size() > 1) message += " " + failed.size() + " " + getResources().getString(R.string.label_error_files);
				else
					message += " " + failed.size() + " " + getResources().getString(R.string.label_error_file);
				ab.setMessage(message);
				ab.setPositiveButton(getResources().getString(R.string.label_hide), null);
				ab.create().show();
			}
			// Replaces the database list that setupMenuCount just loaded, so until it runs again
			// the list holds only the failed files.
			files_to_update = failed;
			reloadTabs();
			setupProgress(false);
		}
	}

	@Override
	public void progressUpdate (final int done, final int total_count) {
		if (fdp != null) {
			// Only when a progress dialog exists; the dialog, menu count and tabs are updated on
			// the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run () {
					fdp.update(done, total_count);
					setupMenuCount(done);
					if (afp != null) afp.reload(application, false, total_count, done);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Closing by back press marks the intro closed and brings back the toolbar and tabs;
		// popBackStack runs only if an intro fragment is still found.
		setupIntro(false, tm.isRunningXML());
	}
}

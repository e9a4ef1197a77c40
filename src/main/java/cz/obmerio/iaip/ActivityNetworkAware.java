package cz.obmerio.iaip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import cz.obmerio.iaip.util.StorageHelper;

import java.io.File;

/** This class provides ability to check for networks,
 * initialize analytics and track, find right storage path
 * for files to be downloaded */
public class ActivityNetworkAware extends AppCompatActivity {

	protected static final String	ANY							= "Any";
	protected static final String	WIFI						= "Wi-Fi";
	static final int				REQUEST_CODE_RECOVER_PLAY_SERVICES	= 1001;

	protected String				storage_path;
	protected boolean				hasExternalStorage			= false;
	
	protected StorageHelper			sh							= null;
	/**
	 * Static, so the flags are shared by every instance. Both start false.
	 */
	public static boolean			wifiConnected, mobileConnected	= false;
	public static boolean			refreshDisplay				= true;
	/**
	 * Read in onStart from "listPref", defaulting to Wi-Fi. NetworkReceiver compares it with WIFI
	 * and ANY.
	 */
	public static String			sPref						= null;
	private NetworkReceiver			receiver					= new NetworkReceiver();
	protected ApplicationiAIP					application					= null;

	/**
	 * Returns the absolute path of a "pdf" directory, preferring external storage and falling back
	 * to internal storage. It also sets hasExternalStorage as a side effect.
	 */
	protected String checkDataDirectory () {
		File direct;
		// The assignment is deliberate: it records whether external storage is available.
		if (hasExternalStorage = sh.isExternalStorageAvailableAndWriteable()) {
			NoSuchFieldError ex = null;
			try {
				File external = this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
				direct = new File(external.getAbsolutePath() + "/pdf/");
			}
			catch (NoSuchFieldError e) {
				ex = e;
				direct = new File(this.getFilesDir().getAbsolutePath() + "/pdf/");
			}
			if (ex != null) {
				File external = Environment.getExternalStorageDirectory();
				direct = new File(external.getAbsolutePath() + "/pdf/");
			}
		}
		else
			direct = new File(this.getFilesDir().getAbsolutePath() + "/pdf/");

		// mkdir creates only the last segment. If it fails, the path is still returned.
		if (!direct.exists()) direct.mkdir();
		return direct.getAbsolutePath();
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (ApplicationiAIP) getApplication();
		
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			// finally change the color
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// setStatusBarColor needs API 21, hence the version check. The color is opaque black.
			window.setStatusBarColor(0xFF000000);
		}

		// Obtain the shared Tracker instance.
		if (checkPlayServices()) {
			((ApplicationiAIP) getApplication()).getTracker(ApplicationiAIP.TrackerName.APP_TRACKER);
		}
		// Monitor network connection status, and connect if available
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetworkReceiver();
		// Must be created here because onStart calls checkDataDirectory, which uses sh.
		sh = new StorageHelper();
		this.registerReceiver(receiver, filter);

	}

	@Override
	protected void onStart () {
		super.onStart();

		if (checkPlayServices()) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}

		// Checked again on every start, since storage can be mounted or removed while the activity
		// is stopped.
		hasExternalStorage = sh.isExternalStorageAvailableAndWriteable();
		storage_path = checkDataDirectory();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sPref = sharedPrefs.getString("listPref", WIFI);

		updateConnectedFlags();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (checkPlayServices()) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	@Override
	public void onDestroy () {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		if (receiver != null) unregisterReceiver(receiver);
	}

	// Checks the network connection and sets the wifiConnected and mobileConnected
	// variables accordingly.
	protected void updateConnectedFlags () {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isConnected()) {
			// At most one flag is set. Other connection types leave both false, and ActivityMain
			// then skips downloading.
			wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		}
		else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}

	/**
	 * Returns false for any non-success status. A recoverable error shows a dialog; otherwise the
	 * activity finishes.
	 */
	private boolean checkPlayServices () {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				showErrorDialog(status);
			}
			else {
				Toast.makeText(this, getResources().getString(R.string.label_not_supported), Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	void showErrorDialog (int code) {
		GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_RECOVER_PLAY_SERVICES:
				// Cancelling Play Services recovery closes the activity.
				if (resultCode == RESULT_CANCELED) {
					Toast.makeText(this, getResources().getString(R.string.label_google_play_must), Toast.LENGTH_SHORT).show();
					finish();
				}
				return;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Updates only refreshDisplay and shows toasts. The connected flags are not changed here.
	 */
	public class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {

			ConnectivityManager connMgr = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// Checks the user prefs and the network connection. Based on the result, decides whether
			// to refresh the display or keep the current display.
			// If the userpref is Wi-Fi only, checks to see if the device has a Wi-Fi connection.
			if (WIFI.equals(sPref) && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				// If device has its Wi-Fi connection, sets refreshDisplay
				// to true. This causes the display to be refreshed when the user
				// returns to the app.
				refreshDisplay = true;
				Toast.makeText(context, R.string.wifi_connected, Toast.LENGTH_SHORT).show();

				// If the setting is ANY network and there is a network connection
				// (which by process of elimination would be mobile), sets refreshDisplay to true.
			}
			else if (ANY.equals(sPref) && networkInfo != null) {
				refreshDisplay = true;

				// Otherwise, the app can't download content--either because there is no network
				// connection (mobile or Wi-Fi), or because the Userpref is Wi-Fi only and
				// the device has a mobile connection but no Wi-Fi connection. In this case,
				// the app sets the refreshDisplay flag to false.
			}
			else {
				refreshDisplay = false;
				Toast.makeText(context, R.string.lost_connection, Toast.LENGTH_SHORT).show();
			}
		}
	}
}

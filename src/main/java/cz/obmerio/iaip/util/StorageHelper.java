package cz.obmerio.iaip.util;

import android.os.Environment;

/**
 * State of the external storage (sdcard).
 */
public class StorageHelper {

	public boolean isExternalStorageAvailableAndWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

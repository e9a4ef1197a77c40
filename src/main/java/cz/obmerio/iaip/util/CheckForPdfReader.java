/*
 * Asks the package manager for activities that match a VIEW intent of type application/pdf,
 * counting only those that accept default-category intents.
 */
package cz.obmerio.iaip.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Tells whether some installed activity views PDF files.
 */
public class CheckForPdfReader {

	public static boolean canDisplayPdf(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("application/pdf");
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
}

/*
 * Exposes the support-library FileProvider unchanged under this package's own class.
 */
package cz.obmerio.iaip.util;

import android.support.v4.content.FileProvider;

public class Provider extends FileProvider {
	
}

/*
 * Tests whether a string parses as an int or a double by trying the parse and returning false on
 * NumberFormatException.
 */
package cz.obmerio.iaip.util;

public class NumericTest {
    public static boolean isInteger(String string) {
		boolean ret = false;
		try {
			Integer.parseInt(string);
			ret = true;
		} catch (NumberFormatException e) {
			ret = false;
		}
		return ret;
	}
	
	public static boolean isDouble(String string) {
		boolean ret = false;
		try {
			// Double.parseDouble throws NullPointerException rather than NumberFormatException for
			// null, so a null string is not caught here; Integer.parseInt(null) returns false
			// above.
			Double.parseDouble(string);
			ret = true;
		} catch (NumberFormatException e) {
			ret = false;
		}
		return ret;
	}
}

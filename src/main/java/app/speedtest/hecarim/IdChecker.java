/*
 * Validates numeric text from server answers; isValid builds on isNumeric.
 */
package app.speedtest.hecarim;

/**
 * Checks ids and numbers that come back from the servers as text.
 */
public class IdChecker {
	/**
	 * True for digits only: "-1" and "" are not numeric.
	 */
	public static boolean isNumeric(String text) {
		return text != null && text.matches("\\d+");
	}

	/**
	 * A test id the results server gave: a whole number above 0.
	 */
	public static boolean isValid(String id) {
		// "0" and "000" fail; a digit string too long for a long makes parseLong throw
		// NumberFormatException.
		return isNumeric(id) && Long.parseLong(id) > 0;
	}
}

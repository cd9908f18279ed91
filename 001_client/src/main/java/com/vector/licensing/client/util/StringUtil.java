/*
 * Line break constants and a helper that rewrites every line break to the platform separator.
 */
package com.vector.licensing.client.util;

public class StringUtil {
	
	public static final String NL = System.getProperty("line.separator");
	public static final Character NEWLINE_CHAR = '\n';
	public static final Character CARRIAGE_RETURN_CHAR = '\r';

	/**
	 * Replaces line breaks (\r, \n, \r\n) with their platform-dependent line separator.
	 */
	public static String normalizeNl(String input) {
		boolean hasNewLines = false;
		for (int x = 0; x < input.length(); x++) {
			char c = input.charAt(x);
			if ((c == CARRIAGE_RETURN_CHAR) || (c == NEWLINE_CHAR)) { // test for LF and CR
				hasNewLines = true;
				break;
			}
		}

		// Strings without CR or LF are returned as the same object, which skips the copy.
		if (!hasNewLines) {
			return input;
		}

		StringBuilder b = new StringBuilder(input.length());
		int len = input.length();
		String nl = NL;

		for (int i = 0; i < len; i++) {
			char c = input.charAt(i);
			if (c == CARRIAGE_RETURN_CHAR) {
				if (i + 1 < len) {
					char c2 = input.charAt(i + 1);
					if (c2 == NEWLINE_CHAR) {
						// A CR followed by LF counts as one break, so on a platform using "\n",
						// "a\r\nb\rc" becomes "a\nb\nc".
						i++;
					}
				}
				b.append(nl);
			} else if (c == NEWLINE_CHAR) {
				b.append(nl);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}


}

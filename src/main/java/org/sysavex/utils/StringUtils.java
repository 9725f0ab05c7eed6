package org.sysavex.utils;

/**
 * String helpers
 */
public class StringUtils {

	private static final String REGEXP_CHARS = "\\^$.|?*+()[]{}";

	/**
	 * Escapes a text for XML
	 * 
	 * @param s
	 *            the text
	 * @param quot
	 *            the quote char to escape too ('"' or '\''), -1 for none
	 * @return the escaped text
	 */
	public static String writeEscaped(String s, int quot) {
		if (s == null)
			return "";
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&')
				buf.append("&amp;");
			else if (c == '<')
				buf.append("&lt;");
			else if (c == '>')
				buf.append("&gt;");
			else if (c == quot)
				buf.append(c == '"' ? "&quot;" : "&apos;");
			else
				buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Escapes the regular expression characters of a text, so that it
	 * matches literally
	 */
	public static String escapeRegExpChar(String s) {
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (REGEXP_CHARS.indexOf(c) >= 0)
				buf.append('\\');
			buf.append(c);
		}
		return buf.toString();
	}

	public static boolean isNotNullOrEmpty(String s) {
		return s != null && s.length() > 0;
	}
}

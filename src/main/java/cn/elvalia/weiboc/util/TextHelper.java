/*
 * Null-safe emptiness check for strings; whitespace counts as content.
 */
package cn.elvalia.weiboc.util;

public class TextHelper {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}

// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}

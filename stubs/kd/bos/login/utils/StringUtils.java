// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.login.utils;

public class StringUtils {
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}
}

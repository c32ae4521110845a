// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}

// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
	public static String getExceptionStackTraceMessage(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}

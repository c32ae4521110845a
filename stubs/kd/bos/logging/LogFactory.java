// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		return new Log(type.getName());
	}
}

// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.logging;

import java.time.LocalDateTime;

/** Writes log lines to standard error. */
public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void error(String message) {
		write("ERROR", message, null);
	}

	public void error(String message, Throwable e) {
		write("ERROR", message, e);
	}

	private void write(String level, String message, Throwable e) {
		System.err.println(LocalDateTime.now() + " " + level + " " + name + " - " + message);
		if (e != null) {
			e.printStackTrace();
		}
	}
}

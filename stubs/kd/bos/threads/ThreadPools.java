// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.threads;

public class ThreadPools {
	/** Runs the task once on a background (daemon) thread of that name. */
	public static void executeOnce(String name, Runnable task) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}
}

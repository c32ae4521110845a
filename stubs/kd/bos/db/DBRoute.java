// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.db;

/** Names a database; the stand-in keeps one in-memory H2 database per route key. */
public class DBRoute {
	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}

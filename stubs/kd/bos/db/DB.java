// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SQL on an in-memory H2 database per route key. While the current thread has a transaction open
 * (the operation runner's), statements run on that transaction's connections, so a rollback undoes them;
 * otherwise each statement commits on its own.
 */
public class DB {
	private static final AtomicLong IDS = new AtomicLong(100_000_000_000L);
	private static final Set<String> ROUTES = ConcurrentHashMap.newKeySet();
	private static final ThreadLocal<Map<String, Connection>> TX = new ThreadLocal<>();

	public static long[] genGlobalLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = IDS.incrementAndGet();
		}
		return ids;
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, new Object[0], handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(route, sql, ps -> {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		});
	}

	public static boolean execute(DBRoute route, String sql, Object... params) {
		return run(route, sql, ps -> {
			bind(ps, params);
			return ps.execute();
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		return run(route, sql, ps -> {
			for (Object[] params : paramsList) {
				bind(ps, params);
				ps.addBatch();
			}
			return ps.executeBatch();
		});
	}

	/** Opens a transaction on the current thread (stand-in: called by the operation runner). */
	public static void beginTransaction() {
		TX.set(new HashMap<>());
	}

	/** Ends the current thread's transaction, committing or rolling back every connection it used. */
	public static void endTransaction(boolean commit) {
		Map<String, Connection> connections = TX.get();
		TX.remove();
		for (Connection c : connections.values()) {
			try (c) {
				if (commit) {
					c.commit();
				} else {
					c.rollback();
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	/** Empties every database (stand-in: for tests). */
	public static void dropAll() {
		for (String route : ROUTES) {
			try (Connection c = open(route); Statement st = c.createStatement()) {
				st.execute("DROP ALL OBJECTS");
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	private interface Work<T> {
		T run(PreparedStatement ps) throws Exception;
	}

	private static <T> T run(DBRoute route, String sql, Work<T> work) {
		Map<String, Connection> tx = TX.get();
		try {
			if (tx == null) {
				try (Connection c = open(route.getRouteKey()); PreparedStatement ps = c.prepareStatement(sql)) {
					return work.run(ps);
				}
			}
			Connection c = tx.get(route.getRouteKey());
			if (c == null) {
				c = open(route.getRouteKey());
				c.setAutoCommit(false);
				tx.put(route.getRouteKey(), c);
			}
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				return work.run(ps);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Connection open(String route) throws SQLException {
		ROUTES.add(route);
		return DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			Object p = params[i];
			ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
		}
	}
}

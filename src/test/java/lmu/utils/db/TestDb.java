package lmu.utils.db;

import lmu.utils.DbConnection;

/** Settings of the test database: system property, else environment, else the local default. */
final class TestDb {
	static String get(String prop, String env, String def) {
		String v = System.getProperty(prop, System.getenv(env));
		return v == null || v.isEmpty() ? def : v;
	}
	static String host() { return get("lmu.db.host", "LMU_DB_HOST", "127.0.0.1"); }
	static int port() { return Integer.parseInt(get("lmu.db.port", "LMU_DB_PORT", "3306")); }
	static String user() { return get("lmu.db.user", "LMU_DB_USER", "lmu"); }
	static String password() { return get("lmu.db.password", "LMU_DB_PASSWORD", "lmu"); }
	static String name() { return get("lmu.db.name", "LMU_DB_NAME", "lmutest"); }

	static DbConnection connect() {
		return new DbConnection(host(), port(), name(), user(), password());
	}

	/** unique table prefix so parallel or leftover runs don't collide */
	static String prefix(String tag) {
		return "t" + tag + Long.toString(System.nanoTime() % 1000000000L, 36) + "_";
	}

	/** drops all tables starting with the prefix */
	static void dropAll(DbConnection db, String prefix) {
		for (String t : lmu.utils.SQLUtils.map(db.query("show tables like '%s%%'", prefix), rs -> rs.getString(1)))
			db.exec("drop table if exists " + t);
	}
}

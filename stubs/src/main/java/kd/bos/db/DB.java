// Stand-in for the platform's kd.bos.db.DB: raw SQL on an H2 database in memory, one per route, created on first
// use from db/<route>.sql on the class path (statements separated by ";"). kd.bos.stub.Store.clear() drops them.
// genLongId gives a new id from the store's sequence, for a row whose id is needed before it is saved.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.stub.Resources;

public class DB {
    private static final Map<String, Connection> DATABASES = new HashMap<>();

    /** Runs a statement; true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static long genLongId(String table) {
        return kd.bos.stub.Store.newId();
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return handler.handle(ps.executeQuery());
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection(route.getRouteKey()).prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i]);
        }
        return ps;
    }

    private static synchronized Connection connection(String route) throws SQLException {
        Connection c = DATABASES.get(route);
        if (c == null) {
            c = DriverManager.getConnection("jdbc:h2:mem:" + route);
            String schema = Resources.text("db/" + route + ".sql");
            if (schema == null) {
                throw new SQLException("schema db/" + route + ".sql");
            }
            try (Statement st = c.createStatement()) {
                for (String sql : schema.split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
            DATABASES.put(route, c);
        }
        return c;
    }

    /** Host side: drops every database (the last connection of an in-memory H2 database closes it). */
    public static synchronized void reset() {
        for (Connection c : DATABASES.values()) {
            try {
                c.close();
            } catch (SQLException e) {
                // already gone
            }
        }
        DATABASES.clear();
    }
}

// Stand-in for com.byledge.util.database.DBAccess, a third-party JDBC helper that no registry
// serves: it runs a query on a named data source and hands back the rows, disconnected.
package com.byledge.util.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Runs queries on named data sources. A data source NAME is found through the system properties
 * db.NAME.url, db.NAME.user and db.NAME.password; without a url it is the local PostgreSQL
 * database of that name (jdbc:postgresql://localhost:5432/NAME), with the user and password of
 * the PGUSER and PGPASSWORD environment variables.
 */
public final class DBAccess {

    private DBAccess() {
    }

    /** Runs the query and returns all its rows, after the connection has been closed. */
    public static CachedRowSet select(String sql, String dataSourceName) throws SQLException {
        try (Connection conn = connect(dataSourceName);
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
            rows.populate(rs);
            return rows;
        }
    }

    static Connection connect(String name) throws SQLException {
        String key = name == null ? "default" : name.toLowerCase(Locale.ROOT);
        String url = System.getProperty("db." + key + ".url", "jdbc:postgresql://localhost:5432/" + key);
        String user = System.getProperty("db." + key + ".user", System.getenv("PGUSER"));
        String password = System.getProperty("db." + key + ".password", System.getenv("PGPASSWORD"));
        return DriverManager.getConnection(url, user, password);
    }
}

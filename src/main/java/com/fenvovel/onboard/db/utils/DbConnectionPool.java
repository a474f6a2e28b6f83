/*
 * Keeps two DBCP pools per region, built once at class load from a per-region properties file on
 * the classpath: a general pool of up to five active connections and a long-lived pool of one.
 * Callers get connections by region from either pool, or by environment, module, product and
 * region through DataSourceConfig, which does not use these maps. A missing pool or a failed
 * connection logs and terminates the JVM instead of returning null or throwing.
 */
package com.fenvovel.onboard.db.utils;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.db.model.DBConfiguration;
import com.fenvovel.onboard.index.address.utils.DataSourceConfig;
import com.fenvovel.search.commons.types.IndexEnvironment;
import com.fenvovel.search.commons.types.IndexModule;
import com.fenvovel.search.commons.types.Product;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class DbConnectionPool {

    private static final Logger logger = Logger.getLogger(DbConnectionPool.class);

    private static Map<Region, BasicDataSource> dsMap = new HashMap<>();

    private static Map<Region, BasicDataSource> longLiveDsMap = new HashMap<>();

    static {
        // Filling the maps during class initialization makes them ready before any other static
        // method here can run; any exception ends the whole process with status 1.
        try {
            init();
        } catch (Exception e) {
            logger.error("Init DB connection failed. Exit! " + e.getMessage(), e);
            System.exit(1);
        }
    }

    public static synchronized Connection getConnection(IndexEnvironment indexEnvironment, IndexModule indexModule,
            Product product, Region region) {
        DataSource dataSource = DataSourceConfig.getDataSource(indexEnvironment, indexModule, product, region);
        // Null means DataSourceConfig has no source for this combination; exiting here keeps the
        // getConnection call below from throwing a NullPointerException.
        if (dataSource == null) {
            logger.error("Cound not find connection for region " + region);
            System.exit(-1);
        }
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
        } catch (SQLException e) {
            logger.error("Could not get connection for " + dataSource, e);
            System.exit(-1);
        }
        return connection;
    }

    public static synchronized Connection getConnection(Region region) {
        BasicDataSource dataSource = dsMap.get(region);
        // A region has no entry when init found no properties file for it, so asking for that
        // region stops the JVM.
        if (dataSource == null) {
            logger.error("Cound not find connection for region " + region);
            System.exit(1);
        }
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
        } catch (SQLException e) {
            logger.error("Could not get connection for " + dataSource.getUrl(), e);
            System.exit(1);
        }
        return connection;
    }

    public static Connection getLongLiveConnection(Region region) {
        Connection connection = null;
        BasicDataSource dataSource = longLiveDsMap.get(region);
        if (dataSource == null) {
            logger.error("Cound not find connection for region " + region);
            System.exit(1);
        }
        try {
            connection = dataSource.getConnection();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            System.exit(1);
        }
        return connection;
    }

    /**
     * Closes both pools of the region but leaves them in their maps; a region that was never
     * loaded is ignored. If closing the general pool throws, the long-lived pool is not closed.
     */
    public static void close(Region region) {
        BasicDataSource dataSource = dsMap.get(region);
        BasicDataSource longLiveDataSource = longLiveDsMap.get(region);
        try {
            if (dataSource != null) {
                dataSource.close();
            }

            if (longLiveDataSource != null) {
                longLiveDataSource.close();
            }
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void init() throws ClassNotFoundException, SQLException {
        // Each region reads its own resource, e.g. a region named FOO reads
        // db/db-config-foo.properties; Locale.ROOT keeps the lowercasing independent of the
        // default locale. A missing resource skips the region silently, and a read error skips it
        // with a warning.
        for (Region region : Region.values()) {
            Properties properties = new Properties();
            try (InputStream is = DbConnectionPool.class.getClassLoader()
                        .getResourceAsStream("db/db-config-" + region.name().toLowerCase(Locale.ROOT) + ".properties")) {
                if (is == null) {
                    continue;
                }
                properties.load(is);
            } catch (IOException e) {
                logger.warn("Loading db config for " + region.name()
                        + " failed, please check whether the config exists!");
                continue;
            }
            DBConfiguration conf = new DBConfiguration();
            conf.setUrl(properties.getProperty("jdbc.url"));
            conf.setUsername(properties.getProperty("jdbc.username"));
            conf.setPassword(properties.getProperty("jdbc.password"));
            conf.setDriver(properties.getProperty("jdbc.driver"));
            logger.info(region.name() + " set db username: " + conf.getUsername());

            // Both pools use the same URL, user, password and driver; only the size differs, 5 for
            // general use and 1 for the long-lived pool.
            dsMap.put(region, getBasicDataSource(properties, 5));
            longLiveDsMap.put(region, getBasicDataSource(properties, 1));
        }
    }

    /**
     * Builds a pool that opens one connection at start, may drop to zero idle connections, and
     * caps both idle and active connections at size.
     */
    private static BasicDataSource getBasicDataSource(Properties properties, int size) {
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(properties.getProperty("jdbc.driver"));
        ds.setUsername(properties.getProperty("jdbc.username"));
        ds.setPassword(properties.getProperty("jdbc.password"));
        ds.setUrl(properties.getProperty("jdbc.url"));
        ds.setInitialSize(1);
        ds.setMinIdle(0);
        ds.setMaxIdle(size);
        ds.setMaxActive(size);
        // PostgreSQL connections start read-only, without auto-commit, at READ UNCOMMITTED
        // isolation. jdbc.driver must be present, since the driver name is dereferenced here.
        if (ds.getDriverClassName().contains("postgresql")) {
            ds.setDefaultAutoCommit(false);
            ds.setDefaultReadOnly(true);
            ds.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        }

        return ds;
    }
}

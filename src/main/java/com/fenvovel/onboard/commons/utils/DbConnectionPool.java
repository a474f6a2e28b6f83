/*
 * Holds one process-wide DBCP BasicDataSource in a static field. Init must run before
 * getConnection or close, since both use the field directly. Init reads url, driver, user and
 * password from a properties file and limits the pool to two connections. close shuts the pool and
 * clears the field, so later use needs another Init.
 */
package com.fenvovel.onboard.commons.utils;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.dbcp.BasicDataSource;

public class DbConnectionPool {

  private static BasicDataSource ds = null;

  public static Connection getConnection() throws SQLException {
    return ds.getConnection();
  }

  public static void close() {
    try {
      ds.close();
      ds = null;
    } catch (SQLException e) {

      // If closing fails, the trace is printed and the field keeps the old pool, because the reset
      // to null is skipped.
      e.printStackTrace();
    }

  }

  /**
   * An existing pool is closed and replaced by one built from these settings. path is resolved on the
   * classpath.
   */
  public static void Init(String path) throws ClassNotFoundException, SQLException {
    if (ds != null) {
      ds.close();
    }
    ds = new BasicDataSource();

    Configuration config = new PropertiesConfiguration();
    try {
      URL url = LocalConnection.class.getClassLoader().getResource(path);

      ((PropertiesConfiguration) config).load(url);
    } catch (ConfigurationException e) {
      // A properties file that cannot be loaded is turned into an unchecked IllegalStateException
      // that wraps the ConfigurationException.
      throw new IllegalStateException(e);
    }
    String dbUrl = config.getString("url");
    String driver = config.getString("driver");
    String user = config.getString("user");
    String pwd = config.getString("password");

    ds.setDriverClassName(driver);
    ds.setUsername(user);
    ds.setPassword(pwd);
    ds.setUrl(dbUrl);
    ds.setInitialSize(1);// default 0
    ds.setMinIdle(0);// default 0
    ds.setMaxIdle(2);// default 8
    // At most two connections are active at once; one connection is opened when the pool starts.
    ds.setMaxActive(2);// default 8
    // Only for a PostgreSQL driver are connections read-only with autocommit off at READ
    // COMMITTED, so those callers must end each transaction themselves.
    if (driver.contains("postgresql")) {
      ds.setDefaultAutoCommit(false);
      ds.setDefaultReadOnly(true);
      ds.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }

  }

  public static void main(String args[]) {

  }

}

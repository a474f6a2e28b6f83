/*
 * Keeps one JDBC connection in a static field and shares it across all callers. getDBConnection
 * builds it from a properties file on the classpath and reuses it while it stays open.
 * closeConnection closes it and clears the field, so the next getDBConnection call opens a new
 * one.
 */
package com.fenvovel.onboard.commons.utils;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class LocalConnection {

	private static Connection connection;

	public static Connection getDBConnection(String fileName) throws ClassNotFoundException, SQLException {
		// A cached open connection is returned whatever fileName is passed, so a second file is
		// read only after the first connection is closed.
		if (null != connection && !connection.isClosed()) {
			return connection;
		}
		Configuration configuration = new PropertiesConfiguration();
		try {
			URL configFileURL = LocalConnection.class.getClassLoader().getResource(fileName);
			((PropertiesConfiguration) configuration).load(configFileURL);
		} catch (ConfigurationException e) {
			throw new IllegalStateException(e);
		}
		// The properties file must provide the keys url, driver, user and password.
		String url = configuration.getString("url");
		String driver = configuration.getString("driver");
		String username = configuration.getString("user");
		String pwd = configuration.getString("password");
		Class.forName(driver);
		connection = DriverManager.getConnection(url, username, pwd);
		if (driver.contains("postgresql")) {
			connection.setAutoCommit(false);
			connection.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
			connection.setReadOnly(true);
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
		return connection;
	}
	
	public static void closeConnection() {
		if (connection != null){
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				// The field is cleared even when close throws, so the next getDBConnection builds
				// a fresh connection instead of reusing a broken one.
				connection = null;
			}
			
		}
	}

}

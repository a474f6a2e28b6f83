package com.fenvovel.onboard.db.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds one database connection opened from a properties file (jdbc.url, jdbc.username,
 * jdbc.password and, optionally, jdbc.driver). The file is looked up on the file system first and
 * then on the class path. release() closes the connection.
 */
public class DBConnector {

    private static final Logger logger = Logger.getLogger(DBConnector.class);

    private static Connection connection;

    /**
     * Opens the connection described by the file, closing one opened before.
     */
    public static synchronized Connection initConnection(String configPath) throws IOException, SQLException {
        release();
        Properties properties = new Properties();
        File file = new File(configPath);
        InputStream is = file.isFile() ? new FileInputStream(file)
                : DBConnector.class.getClassLoader().getResourceAsStream(configPath);
        if (is == null) {
            throw new IOException("DB config " + configPath + " not found");
        }
        try {
            properties.load(is);
        } finally {
            is.close();
        }
        String driver = properties.getProperty("jdbc.driver");
        if (driver != null && !driver.isEmpty()) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new SQLException("JDBC driver " + driver + " not found", e);
            }
        }
        connection = DriverManager.getConnection(properties.getProperty("jdbc.url"),
                properties.getProperty("jdbc.username"), properties.getProperty("jdbc.password"));
        return connection;
    }

    /**
     * Closes the connection, if one is open. A failure is logged.
     */
    public static synchronized void release() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn(e.getMessage(), e);
            }
            connection = null;
        }
    }
}

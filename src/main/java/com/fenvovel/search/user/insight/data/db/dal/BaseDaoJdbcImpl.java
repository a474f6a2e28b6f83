/*
 * Opens one JDBC connection to a file database, reading its driver and URL from a classpath
 * properties file according to the device platform, and can later close it or delete the database
 * file. The constructor reads the config, fills the path into the URL, registers the driver and
 * connects, so conn is ready for subclasses once construction ends. The same platform value
 * decides which file name closeAndDropDB deletes.
 */
package com.fenvovel.search.user.insight.data.db.dal;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class BaseDaoJdbcImpl {
    protected Connection conn;
    private String connectionUrl = "";
    private String dbDriver = "";
    private String dbName = "";
    private String dbPath;

    /**
     * Keys looked up in the properties file: the H2 pair is used on ANDROID and the SQLite pair on
     * QNX.
     */
    private static String DB_NAME = "dbName";
    private static String DB_PROP_FILE = "userprofile.db.properties";
    private static String H2_DRIVER = "JDBC.Driver.h2";
    private static String H2_URL = "JDBC.ConnectionURL.h2";
    private static String SQLITE_DRIVER = "JDBC.Driver.sqlite";
    private static String SQLITE_URL = "JDBC.ConnectionURL.sqlite";
    private DevicePlatform device;

    public BaseDaoJdbcImpl(String db_path) throws Exception {
        this.dbPath = db_path;
        getDBconfig();

        // Every ${dbpath} placeholder in the configured URL becomes the given directory, so a
        // template ${dbpath}/x with db_path /data/up yields /data/up/x.
        connectionUrl = connectionUrl.replace("${dbpath}",db_path);

        Class.forName(dbDriver);
        conn = DriverManager.getConnection(connectionUrl, "", "");
    }

    private void getDBconfig() throws IOException, ConfigurationException {
        device = DaoUtil.getPlatformFromProduct();

        URL url = BaseDaoJdbcImpl.class.getClassLoader().getResource(DB_PROP_FILE);
        Configuration config = new PropertiesConfiguration(url);
        dbName = config.getString(DB_NAME);

        if (device == DevicePlatform.QNX) {
            dbDriver = config.getString(SQLITE_DRIVER);
            connectionUrl = config.getString(SQLITE_URL);
        } else if (device == DevicePlatform.ANDROID) {
            dbDriver = config.getString(H2_DRIVER);
            connectionUrl = config.getString(H2_URL);
        }
    }

    /**
     * Returns true when there is no connection, when it was already closed, or when closing
     * worked, and false only if isClosed or close threw.
     */
    public boolean close() {
        if (conn != null) {
            try {
                if (!conn.isClosed()) {
                    conn.close();
                }
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return false;
        } else {
            return true;
        }
    }

    public boolean closeAndDropDB() {
        try {
            close();
            if (device == DevicePlatform.ANDROID) {
                // With dbPath /data and dbName profile this deletes /data/profile.h2.db. The
                // result of close() is ignored, so deletion is attempted even if closing failed.
                String dbFile = dbPath + "/" + dbName + ".h2.db";
                File file = new File(dbFile);
                return file.delete();
            } else if (device == DevicePlatform.QNX) {
                String dbFile = dbPath + "/" + dbName + ".db";
                File file = new File(dbFile);
                return file.delete();
            } else {
                return false;
            }
        } catch (Throwable e){
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Opens one JDBC connection per instance, using settings from the classpath resource
 * userprofile.db.properties and putting the caller's database path into the configured URL.
 * Subclasses run their SQL on the protected conn. close releases the connection, and
 * closeAndDropDB also deletes the database file named by the URL.
 */
package com.fenvovel.search.user.insight.data.db.dal;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class BaseDaoJdbcImpl
{
    protected Connection conn;
    private String connectionUrl = "";
    
    public BaseDaoJdbcImpl(String dbPath) throws Exception
    {
        //Load properties
        InputStream input = BaseDaoJdbcImpl.class.getResourceAsStream("/userprofile.db.properties");
        Properties prop = new Properties();
        prop.load(input);
        input.close();
        
        String driver = (String) prop.get("JDBC.Driver");
        connectionUrl = (String) prop.get("JDBC.ConnectionURL");
        // replaceAll treats dbPath as a replacement string, so a $ or a backslash in the path is
        // interpreted rather than copied.
        connectionUrl = connectionUrl.replaceAll("\\$\\{dbpath\\}", dbPath);
        
        Class.forName(driver);
        conn = DriverManager.getConnection(connectionUrl, "", "");
    }

    public boolean close()
    {
        try
        {
            if (conn != null)
            {
                if (!conn.isClosed())
                {
                    conn.close();
                }
            }
            
            return true;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean closeAndDropDB()
    {
        try
        {
            close();
            
            // The file path is the URL with its jdbc:sqlite: prefix removed; delete returns false
            // when no file was removed.
            String dbPath = connectionUrl.replace("jdbc:sqlite:", "");
            
            return new File(dbPath).delete();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
    }
}

/*
 * Sets up the user action database once per process: it opens the DAO through DaoFactory, creates
 * the ACTIONS table if it is missing, trims the table to its newest rows, and then marks itself
 * initialized so later calls do nothing. If any of those steps throws, it drops the database file
 * and rebuilds an empty one at the same path. The path and the initialized flag are static and
 * shared by every caller.
 */
package com.fenvovel.search.user.insight.data.db.dal;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class UserProfileInitUtil
{
    private static volatile boolean isInitialized = false;
    private static volatile String db_path = "";
    
    public static void initializeDatabaseIfNot(String dbPath)
    {
        // The path is stored even when the database is already initialized, so a later
        // reInitializeDatabase call uses the most recent path passed here.
        db_path = dbPath;
        
        if (!isInitialized)
        {
            try
            {
                // Each timer push is paired with a pop in finally, so the pair stays balanced when
                // a step throws.
                STimer.push("Init Action Dao");
                try
                {
                    DaoFactory.getInstance().init(db_path);
                }
                finally
                {
                    STimer.pop();
                }

                STimer.push("Create Table");
                try
                {
                    createActionTableIfNotExist();
                    // Trimming needs the table, so it must follow createActionTableIfNotExist; a
                    // trim error also sends control to the rebuild below.
                    cleanActionTableByRecNumber();
                }
                finally
                {
                    STimer.pop();
                }

                isInitialized = true;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                // Initialization failed, re-initialize the db
                reInitializeDatabase();
            }
        }
    }
    
    /**
     * Catches only SQLException, so a RuntimeException from DaoFactory.init reaches the caller
     * with isInitialized still false. This path creates the table but does not trim it.
     */
    public static void reInitializeDatabase()
    {
        try
        {
            // drop the db
            dropDatabase();
            
            // re-initialize db
            STimer.push("Init Action Dao");
            try
            {
                DaoFactory.getInstance().init(db_path);
            }
            finally
            {
                STimer.pop();
            }

            STimer.push("Create Table");
            try
            {
                createActionTableIfNotExist();
            }
            finally
            {
                STimer.pop();
            }
            
            isInitialized = true;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }
    
    private static void dropDatabase()
    {
        try
        {
            // isInitialized is cleared only when the file was deleted; a null DAO or any other
            // error here is printed and the rebuild continues.
            if (DaoFactory.getInstance().getActionDao().closeAndDropDB())
            {
                isInitialized = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void createActionTableIfNotExist() throws SQLException
    {
        DaoFactory.getInstance().getActionDao().createActionTable();
    }
    
    private static void cleanActionTable()
    {
        try
        {
            // Keep the records within the past 10 days, delete all others
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -10);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateText = dateFormat.format(calendar.getTime());
            DaoFactory.getInstance().getActionDao().cleanActionTable(dateText);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }
    
    private static void cleanActionTableByRecNumber() throws SQLException
    {
       // Keep only the newest 500 records, delete older ones
        DaoFactory.getInstance().getActionDao().cleanActionTable(500);
 
    }
    
}

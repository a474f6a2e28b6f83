/*
 * Brings the action database up once per process. DaoFactory is initialised with a path, the
 * action table is created, and old rows are pruned first by data quarter and then by record count.
 * Progress is shared through the static isInitialized flag, which is set only after every step
 * succeeds. If any step throws, the database is dropped and rebuilt with the table but without
 * pruning. Each stage sits in an STimer push/pop pair, with pop in finally so the timer stack
 * stays balanced on failure.
 */
package com.fenvovel.search.user.insight.data.db.dal;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.user.insight.ActionParams;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

public class UserProfileInitUtil {
    private volatile static boolean isInitialized = false;
    private volatile static String db_path = "";

    /**
     * Make sure database is created.
     */
    public static void initializeDatabaseIfNot(String db_path) {
        // The path is stored even when already initialised, so a later reInitializeDatabase call
        // rebuilds at the most recent path.
        UserProfileInitUtil.db_path = db_path;
        if (!isInitialized) {
            try {
                DaoFactory factory = DaoFactory.getInstance();

                STimer.push("Init Action Dao");
                try {
                    factory.init(db_path);
                } finally {
                    STimer.pop();
                }

                STimer.push("Create Table");
                try {
                    createActionTableIfNotExist();
                    if (ServiceFactory.getIndexMetaInfoService() != null) {
                        // Quarter pruning is skipped when no index meta-info service exists. The
                        // quarter string is upper-cased first, and upperCase passes null through.
                        cleanActionTableByDataQuarter(StringUtils.upperCase(ServiceFactory.getIndexMetaInfoService().getQuarter()));
                    }

                    cleanActionTableByRecNumber();
                } finally {
                    STimer.pop();
                }

                isInitialized = true;
            } catch (Throwable t) {
                t.printStackTrace();
                reInitializeDatabase();
            }
        }
    }

    public static void reInitializeDatabase() {
        try {
            dropDatabase();

            STimer.push("Init Action Dao");
            try {
                DaoFactory factory = DaoFactory.getInstance();
                factory.init(db_path);
            } finally {
                STimer.pop();
            }

            STimer.push("Create Table");
            try {
                createActionTableIfNotExist();
            } finally {
                STimer.pop();
            }

            isInitialized = true;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private static void dropDatabase() {
        try {
            ActionDao actionDao = DaoFactory.getInstance().getActionDao();
            if (actionDao.closeAndDropDB()) {
                // The flag is cleared only when the file was actually deleted; a failed delete
                // leaves it unchanged.
                isInitialized = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createActionTableIfNotExist() throws SQLException {
        ActionDao aDao = DaoFactory.getInstance().getActionDao();
        aDao.createActionTable();
    }

    private static void cleanActionTable() {
        try {
            Calendar thenDate = Calendar.getInstance();
            // The cutoff is the current time moved back ActionParams.MAX_ACTION_DAYS days, passed
            // as a yyyy-MM-dd HH:mm:ss string to the time-based cleanup.
            thenDate.add(Calendar.DATE, -ActionParams.MAX_ACTION_DAYS);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeThendate = df.format(thenDate.getTime());
            ActionDao actionDao = DaoFactory.getInstance().getActionDao();
            actionDao.cleanActionTable(timeThendate);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void cleanActionTableByRecNumber() throws SQLException {
        ActionDao actionDao = DaoFactory.getInstance().getActionDao();
        actionDao.cleanActionTable(ActionParams.MAX_ACTION_RECORDS);
    }

    private static void cleanActionTableByDataQuarter(String dataQuarter) throws SQLException {
        ActionDao actionDao = DaoFactory.getInstance().getActionDao();
        actionDao.cleanActionTableByDataQuarter(dataQuarter);
    }

}

/*
 * Data-access contract for stored action records. It covers searches looked up by query, user,
 * language, administrative area, brand or category, plus table creation, several pruning modes,
 * single inserts, and closing with deletion of the database.
 */
package com.fenvovel.search.user.insight.data.db.dal;

import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.sql.SQLException;
import java.util.List;

public interface ActionDao {
    List<EntityRecord> getSearches(String query) throws SQLException;

    List<EntityRecord> getSearchesForUser(String userId, String query) throws SQLException;

    List<EntityRecord> getSearchesForUser(String userId, String query, String language) throws SQLException;

    List<EntityRecord> getAdminSearchesForUser(String userId, String query, String country, String state, String city, String locality, String language) throws SQLException;

    List<EntityRecord> getPlaceEntityRecords(String userId) throws SQLException;

    List<EntityRecord> getSearchesByBrandForRecent(String userId,List<Integer> brandIds,int max) throws SQLException;

    List<EntityRecord> getSearchesByCategoryForRecent(String userId,List<Integer> categories,int max) throws SQLException;

    int createActionTable() throws SQLException;

    void cleanActionTable(String startTime) throws SQLException;

    /**
     * The init code passes ActionParams.MAX_ACTION_RECORDS to this overload, while the String
     * overload receives a cutoff time formatted as yyyy-MM-dd HH:mm:ss.
     */
    void cleanActionTable(int maxNum) throws SQLException;

    void cleanActionTableByDataQuarter(String dataQuarter) throws SQLException;

    void cleanAllActionTable() throws SQLException;

    void cleanAllActionTable(String userId) throws SQLException;

    void insertAction(EntityRecord entry) throws SQLException;

    /**
     * Reports success as a boolean instead of throwing, unlike every other method here.
     */
    boolean closeAndDropDB();

}

package com.fenvovel.search.user.insight.data.db.dal;

import com.fenvovel.search.user.insight.data.db.model.EntityRecord;

import java.sql.SQLException;
import java.util.List;

/**
 *
 * User profile action DAO interface.
 *
 */
public interface ActionDao
{
	/**
	 * Get searches by entity name.
	 * 
	 * @param entityName	The entity name
	 * @return				The list of entity records
	 * @throws SQLException	SQL exception
	 */
	List<EntityRecord> getSearches(String entityName) throws SQLException;

	/**
	 * Get searches by user ID and entity name.
	 * 
	 * @param userId		The user ID
	 * @param entityName	The entity name
	 * @return				The list of entity records
	 * @throws SQLException	SQL exception
	 */
	List<EntityRecord> getSearchesForUser(String userId, String entityName) throws SQLException;

	/**
	 * Get searches by user ID, entity name, and language.
	 * 
	 * @param userId		The user ID
	 * @param entityName	The entity name
	 * @param language		The language
	 * @return				The list of entity records
	 * @throws SQLException	SQL exception
	 */
	List<EntityRecord> getSearchesForUser(String userId, String entityName, String language) throws SQLException;

	/**
	 * Get the place entity records by user ID.
	 * 
	 * @param userId		The user ID
	 * @return				The list of entity records
	 * @throws SQLException	SQL exception
	 */
	List<EntityRecord> getPlaceEntityRecords(String userId) throws SQLException;

	/**
	 * Get the recent searches by brand IDs, user ID, and limit number.
	 * 
	 * @param userId		The user ID
	 * @param brandIds		The brand IDs
	 * @param limitNum	    The limit number of the records in result
	 * @return				The list of entity records
	 * @throws SQLException	SQL exception
	 */
	List<EntityRecord> getSearchesByBrandForRecent(String userId, List<Integer> brandIds, int limitNum) throws SQLException;

	/**
	 * Get the recent searches by category IDs, user ID, and limit number.
	 *
	 * @param userId		The user ID
	 * @param categoryIds		The category IDs
	 * @param limitNum	    The limit number of the records in result
	 * @return				The list of entity records
	 * @throws SQLException	SQL exception
	 */
	List<EntityRecord> getSearchesByCategoryForRecent(String userId, List<Integer> categoryIds, int limitNum) throws SQLException;

	/**
	 * Create a table for actions.
	 * 
	 * @return				The update count
	 * @throws SQLException	SQL exception
	 */
	int createActionTable() throws SQLException;

	/**
	 * Clean the action table by action time.
	 * 
	 * @param actionTime	The action time
	 * @throws SQLException	SQL exception
	 */
	void cleanActionTable(String actionTime) throws SQLException;
	
	/**
	 * Clean the action table by the limit number of the records.
	 * 
	 * @param recordsLimit	The limit number of the records
	 * @throws SQLException	SQL exception
	 */
	void cleanActionTable(int recordsLimit) throws SQLException;
	
	/**
	 * Clean the action table.
	 * 
	 * @throws SQLException	SQL exception
	 */
	void cleanAllActionTable() throws SQLException;

	/**
	 * Clean the action table by user ID.
	 *
	 * @param userId   The user ID
	 * @throws SQLException	SQL exception
	 */
	void cleanAllActionTable(String userId) throws SQLException;

	/**
	 * Insert an action.
	 * 
	 * @param entityRecord	The entity record
	 * @throws SQLException	SQL exception
	 */
	void insertAction(EntityRecord entityRecord) throws SQLException;
	
	/**
	 * Close connection and drop database.
	 * 
	 * @return	Whether successfully drop the database or not
	 */
	public boolean closeAndDropDB();
}

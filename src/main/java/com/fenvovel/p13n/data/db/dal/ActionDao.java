package com.fenvovel.p13n.data.db.dal;

import com.fenvovel.p13n.data.db.model.ActionDo;
import com.fenvovel.p13n.data.db.model.EntityDo;

import java.sql.SQLException;
import java.util.List;

/**
 * The definition of ActionDao class
 * 
 */
public interface ActionDao {

	/**
	 * Get recent searches
	 * @return
	 */
	public List<EntityDo> getSearches(String startStr) throws SQLException;
	
	
	/**
	 * get recent search for a user
	 * @param userid
	 * @param startStr
	 * @return
	 * @throws SQLException
	 */
	public List<EntityDo> getSearchesForUser(String userid, String startStr) throws SQLException;
	
	/**
   * Get actions
   * @return
   */
  public List<ActionDo> getActions() throws SQLException;

}

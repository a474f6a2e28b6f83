package com.fenvovel.p13n.data.db.dal.impl;

import com.fenvovel.p13n.data.db.dal.ActionDao;
import com.fenvovel.p13n.data.db.dal.BaseDaoImpl;
import com.fenvovel.p13n.data.db.model.ActionDo;
import com.fenvovel.p13n.data.db.model.EntityDo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation for ActionDao
 * 
 */
public class ActionDaoImpl extends BaseDaoImpl implements ActionDao {

	public ActionDaoImpl(String configFile, String dbpath) {
		super(configFile, dbpath);
	}

	/**
	 * Get entity details from DB
	 * 
	 * @param startStr
	 * @return
	 * @throws SQLException
	 */
	public List<EntityDo> getSearches(String startStr) throws SQLException {

		// startStr is the whole parameter object and may be null when no filter is wanted.
		return getSqlMapClient().queryForList("action.getEntityDetails",
				startStr);
	}
	
	/**
	 * get recent search for a user
	 * @param userid
	 * @param startStr
	 * @return
	 * @throws SQLException
	 */
	public List<EntityDo> getSearchesForUser(String userid, String startStr) throws SQLException
  {
    // Keys must match the parameter names used by the action.getEntityDetailsForUser statement.
    Map<String, String> parameterMap = new HashMap<String, String>();
    parameterMap.put("userId", userid);
    parameterMap.put("startStr", startStr);
    
    return getSqlMapClient().queryForList("action.getEntityDetailsForUser", parameterMap);
  }
	
	
	/**
   * Get Action information from DB
   * 
   * @return
   * @throws SQLException
   */
	public List<ActionDo> getActions() throws SQLException {
	  // Rows come back as an unchecked list; the sql map's result mapping decides the element
	  // type.
	  return getSqlMapClient().queryForList("action.getActions");
	}

}

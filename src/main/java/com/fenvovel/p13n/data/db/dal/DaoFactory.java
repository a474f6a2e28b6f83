/*
 * Holds one process-wide ActionDao, built by init from a fixed iBATIS config file and the given
 * database path.
 */
package com.fenvovel.p13n.data.db.dal;

import com.fenvovel.p13n.data.db.dal.impl.ActionDaoImpl;

/**
 * The definition of Dao factory
 * 
 */
public class DaoFactory {
	
	private static DaoFactory instance = new DaoFactory();
	private ActionDao actionDao = null;
	
	private DaoFactory() {
		
	}
	
	public void init(String dbpath) {
		actionDao = new ActionDaoImpl("userprofile.dbconfig.xml", dbpath);
	}
	
	public static DaoFactory getInstance() {
		return instance;
	}
	
	/**
	 * Returns null until init has run; each init call replaces the DAO.
	 */
	public ActionDao getActionDao() {
		return actionDao;
	}

}

/*
 * Holds a single process-wide ActionDao opened on a database path by init; getActionDao returns
 * null until init succeeds, and init prints any construction error and rethrows it as a
 * RuntimeException.
 */
package com.fenvovel.search.user.insight.data.db.dal;

import com.fenvovel.search.user.insight.data.db.dal.impl.ActionDaoJdbcImpl;

/**
 *
 * User profile DAO factory.
 *
 */
public class DaoFactory
{
	private static DaoFactory instance = new DaoFactory();  
	
	private ActionDao actionDao = null;
	
	private DaoFactory()
	{
	}
	
	public void init(String dbPath)
	{
		try
		{
			actionDao = new ActionDaoJdbcImpl(dbPath);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	public static DaoFactory getInstance()
	{
		return instance;
	}
	
	public ActionDao getActionDao()
	{
		return actionDao;
	}
}

package com.fenvovel.p13n.data.db.dal;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.Reader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * The dao base implementation class to provider load sql map client ability for
 * sub class
 *
 */
public class BaseDaoImpl {

	/**
	 * Built once in the constructor and only read afterwards through getSqlMapClient.
	 */
	private SqlMapClient sqlMapClient;

	public BaseDaoImpl(String configFile, String dbpath) {
		Reader reader = null;
		try {
			// Sets the global iBATIS loader so the config file is resolved through this class's
			// class loader.
			Resources.setDefaultClassLoader(BaseDaoImpl.class.getClassLoader());
			reader = Resources.getResourceAsReader(configFile);
	    // user properties replace the value in sql map
	    Properties dbprop = new Properties();
	    // Fills ${dbpath} placeholders in the sql map config, so one config file serves any
	    // database location.
	    dbprop.put("dbpath", dbpath);
			sqlMapClient = SqlMapClientBuilder.buildSqlMapClient(reader, dbprop);
		} catch(Throwable e) {
			// Any failure, parse errors included, leaves the constructor as an unchecked
			// exception.
			throw new RuntimeException("Init Database Failure: sql config file [" + configFile + "] may not exist", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	protected SqlMapClient getSqlMapClient() {
		return sqlMapClient;
	}

}

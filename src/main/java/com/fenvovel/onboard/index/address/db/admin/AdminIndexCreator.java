/*
 * Builds one Lucene admin index in indexFolder/admin covering every country in the list, using one
 * pooled DB connection. For each country, per-type doc creators are fed records from a
 * TnGeoAdminCenterReader of the matching admin type, and all of them write into the same writer.
 * Locality and county are built only when enabled in the admin configuration, while city, salvage
 * city, state and postal code are always built. After the last country the index is merged to one
 * segment, committed and closed, and the connection is then released.
 */
package com.fenvovel.onboard.index.address.db.admin;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.DbConnectionPool;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.db.AbstractIndexCreator;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.index.utils.ThreadOutputHelper;
import com.fenvovel.search.geocoding.db.api.reader.TnGeoAdminCenterReader;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAdminType;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.util.List;

import org.apache.lucene.store.FSDirectory;

public class AdminIndexCreator extends AbstractIndexCreator{
	/**
	 * Set once by the constructor and iterated in order. Every country's documents land in the
	 * same index.
	 */
	private List<ACCountry> countryList = null;

    public AdminIndexCreator(List<ACCountry> countryList) {
    	this.countryList = countryList;
    }

    @Override
    public void create(File indexFolder, String schema) throws Exception{
    	System.out.println(ThreadOutputHelper.getThreadInfoString() + "Start to build admin index");
    	// The connection must be set before any reader is constructed, because each reader
    	// receives dbConnection.
    	setConnection(DbConnectionPool.getConnection());
    	
    	// The index goes to an "admin" subfolder of the same folder that holds the street indexes.
    	UnifiedIndexWriter writer = new UnifiedIndexWriter(FSDirectory.open(new File(indexFolder, "admin")), 
    			AddressSchema.getAdminSchemaName());
    	
    	for (ACCountry country : countryList) {
    		System.out.println(ThreadOutputHelper.getThreadInfoString() + country.getIso3Name());
    		if (AdminConfigurationHelper.getInstance().isEnable(country, "locality"))
    			create(new LocalityDocCreator(country), writer, new TnGeoAdminCenterReader(schema, country, dbConnection, TnGeoAdminType.LOCALITY));
    		if (AdminConfigurationHelper.getInstance().isEnable(country, "county"))
    			create(new CountyDocCreator(country, indexFolder), writer, new TnGeoAdminCenterReader(schema, country, dbConnection, TnGeoAdminType.COUNTY));
    		// The index folder passed here is the root that CityDocCreator searches for street
    		// indexes when adding geohashes.
    		create(new CityDocCreator(country, indexFolder), writer, new TnGeoAdminCenterReader(schema, country, dbConnection, TnGeoAdminType.CITY));
    		create(new SalvageCityDocCreator(country, indexFolder), writer, 
                    new TnGeoAdminCenterReader(schema, country, dbConnection, TnGeoAdminType.SALVAGE_CITY));
    		create(new StateDocCreator(country, indexFolder), writer, new TnGeoAdminCenterReader(schema, country, dbConnection, TnGeoAdminType.STATE));
    		create(new ZipDocCreator(country), writer, new TnGeoAdminCenterReader(schema, country, dbConnection, TnGeoAdminType.POSTAL_CODE));
    	}
    	
    	// The index is merged to a single segment before commit, after every country has been
    	// written.
    	writer.forceMerge(1);
    	writer.commit();
    	writer.close();
    	
    	closeConnection();
	}
}

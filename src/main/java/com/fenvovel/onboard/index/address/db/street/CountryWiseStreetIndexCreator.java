/*
 * Builds the full street index for one country. create borrows a pooled database connection and
 * reads addresses through a TnGeoAddressReader. A CountryWiseStreetDocCreator turns them into
 * documents, and the index is written under the country's folder. The connection is closed in a
 * finally block, so it is released even if indexing throws.
 */
package com.fenvovel.onboard.index.address.db.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.DbConnectionPool;
import com.fenvovel.onboard.index.utils.ThreadOutputHelper;
import com.fenvovel.search.geocoding.db.api.reader.TnGeoAddressReader;

import java.io.File;


public class CountryWiseStreetIndexCreator extends StreetIndexCreator
{

    protected File getIndexFile(File base)
    {
        // Resolves to base/<iso2 lowercased>/street/<iso2 lowercased>, so a country with ISO2 "US"
        // gives base/us/street/us.
        return new File(new File(new File(base, country.getIso2Name().toLowerCase()), "street"),
                country.getIso2Name().toLowerCase());

    }

    @Override
    protected void initialState(String version)
    {

    }

    public CountryWiseStreetIndexCreator(ACCountry country)
    {
        super(country);
    }

    @Override
    public void create(File base, String version) throws Exception
    {
        System.out.println(ThreadOutputHelper.getThreadInfoString()
                + "Start to build street index for " + country.getIso2Name());
        setConnection(DbConnectionPool.getConnection());
        try
        {
            CountryWiseStreetDocCreator creator = new CountryWiseStreetDocCreator(country);
            // The version goes only to the reader, because the document creator was built without
            // one.
            createIndex(getIndexFile(base), creator, new TnGeoAddressReader(version, country, dbConnection));
        }
        finally
        {
            closeConnection();
        }
        System.out.println(ThreadOutputHelper.getThreadInfoString()
                + "Finished to build street index for " + country.getIso2Name());

    }

}

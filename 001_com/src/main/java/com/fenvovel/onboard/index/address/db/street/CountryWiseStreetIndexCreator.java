package com.fenvovel.onboard.index.address.db.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.DbConnectionPool;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.utils.ThreadOutputHelper;
import com.fenvovel.search.geocoding.db.api.reader.TnGeoAddressReader;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;

import org.apache.lucene.store.FSDirectory;

public class CountryWiseStreetIndexCreator extends StreetIndexCreator
{

    /**
     * Lays out base/<iso2>/street/<iso2>, lower-cased; for "US" this gives base/us/street/us.
     */
    protected File getIndexFile(File base)
    {
        return new File(new File(new File(base, country.getIso2Name().toLowerCase()), "street"),
                country.getIso2Name().toLowerCase());

    }

    /**
     * Deliberately empty; this creator does nothing with the version here.
     */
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
        // Must come before the reader is built, since the reader is given the dbConnection field.
        setConnection(DbConnectionPool.getConnection());
        try
        {
            UnifiedIndexWriter out = new UnifiedIndexWriter(FSDirectory.open(getIndexFile(base)),
                    AddressSchema.getStreetSchemaName(country));
            try
            {
                CountryWiseStreetDocCreator creator = new CountryWiseStreetDocCreator(country);
                create(creator, out, new TnGeoAddressReader(version, country, dbConnection));
                // Merges the index down to one segment before the commit.
                out.forceMerge(1);
                out.commit();
            }
            catch (Throwable e)
            {
                // close() would commit the documents added so far; a failed build commits none.
                out.rollback();
                throw e;
            }
            out.close();
        }
        finally
        {
            closeConnection();
        }
        System.out.println(ThreadOutputHelper.getThreadInfoString()
                + "Finished to build street index for " + country.getIso2Name());

    }

}

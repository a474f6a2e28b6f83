/*
 * Builds a street delta index for one country in a folder named after the current state. It clears
 * and recreates that folder and opens a UTF-8 delete list file inside it. It then indexes
 * incremental records, read through a TnGeoAddressReader in INCREMENTAL mode, with a
 * StreetDeltaDocCreator that writes to the same delete list. Nested finally blocks close the
 * database connection first and the delete list writer last, whether or not indexing fails.
 */
package com.fenvovel.onboard.index.address.db.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.DbConnectionPool;
import com.fenvovel.onboard.index.utils.ThreadOutputHelper;
import com.fenvovel.search.geocoding.db.api.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.datatype.tngeo.TnGeoAddressTableMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.io.FileUtils;

public class StreetDeltaIndexCreator extends StreetIndexCreator
{

    /**
     * The state passed to the constructor names the output folder and is given to both the reader
     * and the document creator.
     */
    private String currentState;
    private PrintWriter deleteFileWriter = null;
    private String deleteFileList = "IncrementalDeleteList";

    public StreetDeltaIndexCreator(ACCountry country, String version)
    {
        super(country);
        this.currentState = version;
    }

    public String getCurrentState()
    {
        return currentState;
    }

    @Override
    public void create(File base, String version) throws Exception
    {

        // Wipes any earlier output for this state, so each run starts from an empty folder.
        FileUtils.deleteDirectory(getIndexFile(base));
        getIndexFile(base).mkdirs();
        deleteFileWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                getIndexFile(base) + "/" + deleteFileList), "UTF-8"));
        try
        {
            System.out.println(ThreadOutputHelper.getThreadInfoString()
                    + "Start to build street delta index");
            setConnection(DbConnectionPool.getConnection());
            try
            {
                StreetDeltaDocCreator creator = new StreetDeltaDocCreator(country,
                        currentState, deleteFileWriter);
                TnGeoAddressReader reader = new TnGeoAddressReader(version, country,
                        dbConnection, currentState, TnGeoAddressTableMode.INCREMENTAL);
                createIndex(getIndexFile(base), creator, reader);
            }
            finally
            {
                closeConnection();
            }
        }
        finally
        {
            deleteFileWriter.close();
        }

    }

    /**
     * Uses the same layout as the country-wise index, but the last folder is the lowercased state.
     */
    protected File getIndexFile(File base)
    {
        return new File(new File(new File(base, country.getIso2Name().toLowerCase()), "street"),
                currentState.toLowerCase());
    }

}

/*
 * Builds a Lucene street index for each state of one country, under destDir/<iso2>/street/<state>.
 * The constructor fixes the state list, either the single given state or every state configured
 * for the NT dataset. For each state, create reads address records through a TnGeoAddressReader,
 * turns them into documents with a StreetDocCreator and writes them with a UnifiedIndexWriter via
 * createIndex.
 */
package com.fenvovel.onboard.index.address.db.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.DataSet;
import com.fenvovel.onboard.commons.utils.DbConnectionPool;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.index.address.datatype.StateConfig;
import com.fenvovel.onboard.index.address.db.AbstractDocCreator;
import com.fenvovel.onboard.index.address.db.AbstractIndexCreator;
import com.fenvovel.onboard.index.address.helper.CreatorConfigHelper;
import com.fenvovel.onboard.index.utils.ThreadOutputHelper;
import com.fenvovel.search.geocoding.db.api.reader.TnGeoAddressReader;
import com.fenvovel.search.geocoding.db.api.reader.TnGeoObjectReader;
import com.fenvovel.unifiedsearch.index.UnifiedIndexWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.store.FSDirectory;

public class StreetIndexCreator extends AbstractIndexCreator
{

    /**
     * Filled once at construction; each entry gets its own index directory.
     */
    private List<String> states = new ArrayList<String>();

    protected ACCountry country = null;

    public StreetIndexCreator(ACCountry country)
    {
        this(country, null);
    }

    public StreetIndexCreator(ACCountry country, String state)
    {
        this.country = country;
        initialState(state);
    }

    public List<String> getStates()
    {
        return states;
    }

    public ACCountry getCountry()
    {
        return country;
    }

    /**
     * A blank argument (null, empty or whitespace) loads every state from the NT dataset
     * configuration; a null configuration leaves the list empty, so create builds nothing.
     */
    protected void initialState(String state)
    {
        if (StringUtils.isBlank(state))
        {
            List<StateConfig> stateConfigs = CreatorConfigHelper.getConfig(DataSet.NT, country);
            if (stateConfigs != null)
            {
                for (StateConfig cf : stateConfigs)
                {
                    states.add(cf.getState());
                }
            }
        }
        else
        {
            states.add(state);
        }
    }

    /**
     * Builds the documents into the street index at indexDir, merged to one segment, committed and
     * closed. On failure the writer is rolled back instead: close() would commit the documents
     * added so far, and a failed build commits none.
     *
     * @return the number of documents created
     */
    protected int createIndex(File indexDir, AbstractDocCreator docCreator, TnGeoObjectReader reader) throws Exception
    {
        UnifiedIndexWriter indexWriter = new UnifiedIndexWriter(FSDirectory.open(indexDir),
                AddressSchema.getStreetSchemaName(country));
        int size;
        try
        {
            size = create(docCreator, indexWriter, reader);
            // forceMerge(1) reduces the index to a single segment before the commit.
            indexWriter.forceMerge(1);
            indexWriter.commit();
        }
        catch (Throwable e)
        {
            indexWriter.rollback();
            throw e;
        }
        indexWriter.close();
        return size;
    }

    @Override
    public void create(File destDir, String sourceDir) throws Exception
    {
        System.out.println(ThreadOutputHelper.getThreadInfoString() + "Start to build street index");

        // One pooled connection serves every state's reader and is closed in the finally block
        // even if a state fails; a failure stops the remaining states.
        setConnection(DbConnectionPool.getConnection());
        try
        {

        if (states.size() != 0)
        {
            for (String state : states)
            {
                System.out.println(ThreadOutputHelper.getThreadInfoString() + "state of " + state);
                // The index is closed before the delete below.
                int size = createIndex(getIndexFile(destDir, state), new StreetDocCreator(country, state),
                        new TnGeoAddressReader(sourceDir, country, dbConnection, state));
                // A state that produced no documents has its directory removed, so only non-empty
                // state indexes remain.
                if (size == 0)
                {
                    deleteDir(this.getIndexFile(destDir, state));
                }
            }

        }

        }
        finally
        {
            closeConnection();
        }
    }

    protected File getIndexFile(File destDir, String state)
    {
        return new File(new File(new File(destDir, country.getIso2Name().toLowerCase()), "street"),
                state.toLowerCase());
    }
    
    /**
     * Deletes depth-first, since File.delete removes a directory only once it is empty; the delete
     * results are not checked.
     */
    protected void deleteDir(File dir) {
        if (dir.exists() && dir.isDirectory())
        {
            File[] files = dir.listFiles();
            for(int i=0; i< files.length; i++){
                if(files[i].isFile()){
                    files[i].delete();
                }
                else
                {
                    deleteDir(files[i]);
                }
            }
            dir.delete();
        }
    }
}

/*
 * Loads a country's mining resource, hands each record to a per-type reader, then answers queries
 * by delegating to those readers. The constructor reads a record count, skips the header through
 * its "|", then reads a type index for each record. STREET_COUNT records go to StreetDataReader,
 * PREFIX_COUNT records go to PrefixDataReader, and any other type is skipped to its closing pipe.
 * Each reader must consume its record through that pipe; otherwise the next index is read from the
 * wrong token.
 */
package com.fenvovel.search.knowledge.mining.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.mining.type.MiningType;
import com.fenvovel.search.knowledge.mining.type.PrefixMiningResult;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Locale;

public class BinaryMinedDataReader implements MinedDataReader
{
    private StreetDataReader streetDataReader;
    private PrefixDataReader prefixDataReader;
    
    protected BinaryMinedDataReader(ACCountry countryID) throws IOException
    {
        streetDataReader = new StreetDataReader();
        prefixDataReader = new PrefixDataReader();
        
        InputStream is = null;

        String regionIso2 = KnowledgeUtil.getInstance()
                .getRegionByCountry(countryID.getIso3Name());

        String path = "misc/knowledge-core/mining/" + regionIso2.toUpperCase(Locale.ROOT)
                + "/" + countryID.getIso3Name() + "_mining.ser";

        is = SearchResourceLoader.getResourceAsStream(path);
        // A missing resource leaves both readers empty, so the query methods return null and
        // hasStreetPrefixMiningData returns false.
        if(is != null)
        {
            // Both streams are closed even if parsing throws; IOException and
            // NumberFormatException propagate out of the constructor.
            try (InputStream in = is; ObjectInputStream ois = new ObjectInputStream(in))
            {
            // Header and index tokens are not interned here, while the sub-readers intern their
            // own fields.
            int size = Integer.parseInt(ois.readUTF());
            readUntilPipe(ois);
            while (size-- > 0)
            {
                int typeIndex = Integer.parseInt(ois.readUTF());
                // Indices past the known types are skipped so the stream stays aligned.
                if (typeIndex >= MiningType.getMiningTypeArr().length)
                {
                    readUntilPipe(ois);
                    continue;
                }
    
                MiningType miningType = MiningType.getMiningTypeArr()[typeIndex];
                if (MiningType.STREET_COUNT.equals(miningType))
                {
                    streetDataReader.readData(ois);
                }
                else if(MiningType.PREFIX_COUNT.equals(miningType))
                {
                    prefixDataReader.readData(ois);
                }
                else {
                    readUntilPipe(ois);
                }
            }
            }
        }
        
    }
    
    @Override
    public com.fenvovel.search.knowledge.mining.type.StreetMiningResult getStreetMiningResult(String lowerCaseAlias)
    {
        return streetDataReader.getStreetMiningResult(lowerCaseAlias);
    }
    
    @Override
    public PrefixMiningResult getPrefixMiningResult(String lowerCaseAlias)
    {
        return prefixDataReader.getPrefixMiningResult(lowerCaseAlias);
    }

    /**
     * Performs the same skip through the next "|" as the other readers, but without an intern
     * table.
     */
    private static void readUntilPipe(ObjectInputStream stream) throws IOException
    {
        if (stream == null)
        {
            return;
        }

        String temp = "";
        while (!"|".equals(temp))
        {
            temp = stream.readUTF();
        }
    }

    @Override
    public StreetPrefixMiningResult getStreetPrefixMiningResult(String alias)
    {
        return streetDataReader.getStreetPrefixMiningResult(alias);
    }

    @Override
    public boolean hasStreetPrefixMiningData()
    {
        return streetDataReader.hasData();
    }

}

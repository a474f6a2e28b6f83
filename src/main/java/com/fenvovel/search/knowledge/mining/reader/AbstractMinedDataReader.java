/*
 * Parses a per-country mining resource, a stream of UTF tokens, grouping street-count records by
 * type and summing their counts; subclasses supply the MinedDataReader queries. The stream starts
 * with a record count and header tokens ending in "|". Each record begins with a type index and
 * ends with a "|" token. Only STREET_COUNT records are kept, read as type, language, prefix flag,
 * suffix flag and count; other records are skipped to their closing pipe so the next record starts
 * aligned. Every token passes through a static intern table shared by all instances.
 */
package com.fenvovel.search.knowledge.mining.reader;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.mining.type.MiningType;
import com.fenvovel.search.knowledge.util.InternTable;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractMinedDataReader implements MinedDataReader
{

    /**
     * Maps each type string to its streets, kept in stream order.
     */
    protected Map<String, List<Street>> typeStreetMap = new HashMap<String, List<Street>>();

    protected static InternTable<String> internTable = new InternTable<String>();

    /**
     * Sum of counts over every kept record, across all types.
     */
    protected int total;

    protected AbstractMinedDataReader(ACCountry countryID) throws IOException
    {

        InputStream is = null;

        String regionIso2 = KnowledgeUtil.getInstance()
                .getRegionByCountry(countryID.getIso3Name());

        // For example, region "eu" and country "DEU" give
        // "misc/knowledge-core/mining/EU/DEU_mining.ser"; the ROOT locale keeps the uppercasing
        // independent of the default locale.
        String path = "misc/knowledge-core/mining/" + regionIso2.toUpperCase(Locale.ROOT)
                + "/" + countryID.getIso3Name() + "_mining.ser";

        is = SearchResourceLoader.getResourceAsStream(path);
        // A missing resource leaves the map empty and total at 0.
        if (is == null)
        {
            return;
        }

        try
        {
            ObjectInputStream ois = new ObjectInputStream(is);
            int size = Integer.parseInt(internTable.intern(ois.readUTF()));
            readUntilPipe(ois);
            // The loop runs exactly size times, so a zero or negative count reads no records.
            while (size-- > 0)
            {
                int typeIndex = Integer.parseInt(internTable.intern(ois.readUTF()));
                // Indices past the known types are skipped rather than treated as an error.
                if (typeIndex >= MiningType.getMiningTypeArr().length)
                {
                    readUntilPipe(ois);
                    continue;
                }

                MiningType miningType = MiningType.getMiningTypeArr()[typeIndex];
                if (MiningType.STREET_COUNT.equals(miningType))
                {
                    String type = internTable.intern(ois.readUTF());
                    // Java evaluates the arguments left to right, which matches the stream order;
                    // each flag is true only for the exact token "1".
                    Street street = new Street(internTable.intern(ois.readUTF()),
                            internTable.intern(ois.readUTF()).equals("1"),
                            internTable.intern(ois.readUTF()).equals("1"),
                            Integer.parseInt(internTable.intern(ois.readUTF())));

                    readUntilPipe(ois);
                    List<Street> streetList = typeStreetMap.get(type);
                    if (streetList == null)
                    {
                        streetList = new LinkedList<Street>();
                        typeStreetMap.put(type, streetList);
                    }
                    total += street.count;
                    streetList.add(street);
                }
                else
                {
                    readUntilPipe(ois);
                }
            }
        }
        finally
        {
            // The resource is closed even when parsing throws, and the exception still reaches the
            // caller.
            is.close();
        }
    }

    /**
     * Consumes tokens up to and including the first "|"; if the stream ends first, readUTF throws
     * EOFException.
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
            temp = internTable.intern(stream.readUTF());
        }
    }

    protected class Street
    {
        String language;

        boolean isPrefix;

        boolean isSuffix;

        int count;
        
        public Street(String language, boolean isPrefix, boolean isSuffix, int count)
        {
            this.language = language;
            this.isPrefix = isPrefix;
            this.isSuffix = isSuffix;
            this.count = count;
        }

    }

}

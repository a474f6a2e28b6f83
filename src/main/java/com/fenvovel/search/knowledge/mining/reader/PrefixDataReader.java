/*
 * Collects prefix-count records into a trie keyed by the lowercased name, with each key holding
 * every record of that name, and sums all counts into total. A query gathers every record whose
 * key starts with the alias. It reports how much of the overall total comes from "place" records
 * and how much from "street" records, as percentages rounded to three decimals, together with the
 * matched records.
 */
package com.fenvovel.search.knowledge.mining.reader;

import com.fenvovel.search.knowledge.mining.type.PrefixMiningResult;
import com.fenvovel.search.knowledge.mining.type.PrefixRecord;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class PrefixDataReader extends AbstractMinedDataReaderInternal
{

    /**
     * Denominator of both percentages, summed over every record read.
     */
    private double total = 0D;

    private Map<String, List<PrefixRecord>> aliasPrefixMap = new HashMap<String, List<PrefixRecord>>();
    
    protected PatriciaTrie<List<PrefixRecord>> aliasPrefixTrie = new PatriciaTrie<List<PrefixRecord>>();
    
    public void readData(ObjectInputStream ois) throws IOException
    {
        PrefixRecord prefix  = new PrefixRecord();
        // Record layout is name, type and count, followed by tokens up to the closing "|".
        prefix.setName(internTable.intern(ois.readUTF()));
        prefix.setType(internTable.intern(ois.readUTF()));
        prefix.setCount(Integer.parseInt(internTable.intern(ois.readUTF())));
        total = total + prefix.getCount();
        
        List<PrefixRecord> prefixRecordList = aliasPrefixTrie.get(prefix.getName().toLowerCase(Locale.ROOT));
        if(prefixRecordList == null)
        {
            prefixRecordList = new ArrayList<PrefixRecord>();
            aliasPrefixTrie.put(prefix.getName().toLowerCase(Locale.ROOT), prefixRecordList);
        }
        prefixRecordList.add(prefix);
        readUntilPipe(ois);
    }

    public PrefixMiningResult getPrefixMiningResult(String lowerCaseAlias)
    {
        int placeCount = 0, streetCount = 0;
        // The alias is not lowercased here, so it must already be lowercase to match the stored
        // keys.
        SortedMap<String, List<PrefixRecord>> prefixPatriciaTriMap = aliasPrefixTrie.prefixMap(lowerCaseAlias);
        if(prefixPatriciaTriMap != null && prefixPatriciaTriMap.size() >= 1)
        {             
            //if total count 0, prevent from NumberFormatException
            if(total == 0)
            {
                return null;
            }
    
            List<PrefixRecord> prefixRecordList = new ArrayList<PrefixRecord>();
            Collection<List<PrefixRecord>> prefixRecordListCollection = prefixPatriciaTriMap.values();
            for(List<PrefixRecord> prefixRecList : prefixRecordListCollection)
            {
                for(PrefixRecord prefixRec : prefixRecList)
                {
                    // Type names match ignoring case; records of other types still join the list
                    // but add to neither count.
                    if("place".equalsIgnoreCase(prefixRec.getType()))
                    {
                        placeCount += prefixRec.getCount();
                    }
                    if("street".equalsIgnoreCase(prefixRec.getType()))
                    {
                        streetCount += prefixRec.getCount();
                    }
                }
                prefixRecordList.addAll(prefixRecList);
            }
            
            // For example, placeCount 3 and total 7 give 42.857142..., which is formatted as
            // "42.857" and parsed back to 42.857; the US symbols keep "." as the decimal separator
            // that parseDouble needs.
            DecimalFormat sf = new DecimalFormat( "##.###", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US) );
            
            PrefixMiningResult result = new PrefixMiningResult(
                    Double.parseDouble(sf.format((double)placeCount / total * 100)),
                    Double.parseDouble(sf.format((double)streetCount / total * 100)));
            result.setPrefixRecordList(prefixRecordList);
            return result;
        }
       
        // Reached when no stored name starts with the alias.
        return null;
         
    }
}

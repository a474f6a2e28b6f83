/*
 * Collects street-count records into both a hash map and a trie, keyed by the type token as read,
 * with the same Street object in each, and sums all counts into total. getStreetMiningResult looks
 * up one type exactly, while getStreetPrefixMiningResult gathers every type that starts with the
 * alias. Both lowercase the alias first, so only types stored in lowercase can match. Results are
 * percentages rounded to three decimals, and null is returned when nothing matches or the counts
 * are zero.
 */
package com.fenvovel.search.knowledge.mining.reader;

import com.fenvovel.search.knowledge.util.InternTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class StreetDataReader extends AbstractMinedDataReaderInternal
{
    protected Map<String, List<Street>> typeStreetMap = new HashMap<String, List<Street>>();
    protected PatriciaTrie<List<Street>> typeStreetTrie = new PatriciaTrie<List<Street>>();

    /**
     * Hides the inherited table: readData interns through this one, while the inherited
     * readUntilPipe uses the parent's.
     */
    protected static InternTable<String> internTable = new InternTable<String>();

    protected int total;
    
    /**
     * True only when both structures hold at least one type; readData always fills them together.
     */
    public boolean hasData()
    {
        return !(typeStreetMap.isEmpty() || typeStreetTrie.isEmpty());
    }
    
    @Override
    public void readData(ObjectInputStream ois) throws IOException
    {
        String type = internTable.intern(ois.readUTF());
        // Record layout is type, language, prefix flag, attached flag and count; each flag is true
        // only for the token "1".
        Street street = new Street(internTable.intern(ois.readUTF()),
                internTable.intern(ois.readUTF()).equals("1"),
                internTable.intern(ois.readUTF()).equals("1"),
                Integer.parseInt(internTable.intern(ois.readUTF())));

        readUntilPipe(ois);
        List<Street> streetList = typeStreetTrie.get(type);
        if (streetList == null)
        {
            streetList = new LinkedList<Street>();
            typeStreetTrie.put(type, streetList);
        }
        streetList.add(street);
        
        
        List<Street> list = typeStreetMap.get(type);
        if (list == null)
        {
            list = new LinkedList<Street>();
            typeStreetMap.put(type, list);
        }
        total += street.count;
        list.add(street);                        

    }

    public com.fenvovel.search.knowledge.mining.type.StreetMiningResult getStreetMiningResult(String lowerCaseAlias)
    {

        // For example, a type with streets counted 10 (prefix) and 20, against a total of 120,
        // gives an occurrence of 30/120*100 = 25.0 and a prefix share of 10/30*100 = 33.333.
        List<Street> list = typeStreetMap.get(lowerCaseAlias.toLowerCase(Locale.ROOT));
        if (list == null || list.isEmpty())
        {
            return null;
        }
        double prefixCount = 0;
        double totalstreetCount = 0;

        for (Street street : list)
        {
            if (street.isPrefix)
            {
                prefixCount += street.count;
            }
            totalstreetCount += street.count;
        }
        // Dividing by zero would give NaN or infinity, and the formatted result would not be a
        // number that parseDouble accepts.
        if (total == 0 || totalstreetCount == 0)
        {
            return null;
        }
        DecimalFormat sf = new DecimalFormat( "##.###", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US) );
        return new com.fenvovel.search.knowledge.mining.type.StreetMiningResult( Double.parseDouble(sf.format (totalstreetCount / total * 100)),
                Double.parseDouble( sf.format (prefixCount / totalstreetCount * 100)));
    }

    public StreetPrefixMiningResult getStreetPrefixMiningResult(String lowerCaseAlias)
    {
        // For example, alias "St" becomes "st" and matches the types "st" and "str".
        SortedMap<String, List<Street>> typeStreetTrieMap = typeStreetTrie.prefixMap(lowerCaseAlias.toLowerCase(Locale.ROOT));
        if(typeStreetTrieMap == null || typeStreetTrieMap.isEmpty())
        {
            return null;
        }
        
        double prefixCount = 0;
        double totalstreetCount = 0;

        for (List<Street> strList : typeStreetTrieMap.values())
        {
            for(Street street : strList)
            {
                if (street.isPrefix)
                {
                    prefixCount += street.count;
                }
                totalstreetCount += street.count;
            }
        }
        if (total == 0 || totalstreetCount == 0)
        {
            return null;
        }
        DecimalFormat sf = new DecimalFormat( "##.###", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US) );
        // Divides by the overall total, not by the matched count: 10 prefix streets against a
        // total of 200 give 5.0.
        return new StreetPrefixMiningResult( Double.parseDouble(sf.format (prefixCount / total * 100)));
    }
    
    protected class Street
    {
        String language;

        boolean isPrefix;

        boolean isAttached;

        int count;

        public Street(String language, boolean isPrefix, boolean isAttached, int count)
        {
            this.language = language;
            this.isPrefix = isPrefix;
            this.isAttached = isAttached;
            this.count = count;
        }

    }
}

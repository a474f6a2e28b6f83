/*
 * Parses a raw suggestion query once, when it is constructed, into one of two forms. The text is
 * first decoded as a tag query. Tagged input fills a WSMultiBoxQuery with its ADMIN, STREET,
 * XSTREET and BRAND values. Untagged input goes through the name-normalizing analyzer, loses
 * door-number and zip-code tokens when a country is known, and is split into tokens. getTokenList
 * then cuts those tokens into every ordered grouping of n phrases, using static scratch storage
 * guarded by the class lock.
 */
package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.search.wordsuggestion.analyzer.WSNameNormalizeAnalyzer;
import com.fenvovel.onboard.search.wordsuggestion.util.WSUtil;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberPattern;
import com.fenvovel.query.knowledge.address.zipcode.ZipCodeIdentifier;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Class for Search Suggestion query.
 *
 */
public class WSQuery
{
    // Delimiter for composite word
    private static final String SPACE = " ";
    
    // original query text
    private String originalQuery;
    // Query object for last word in original query
    private WSEntityQuery oneBoxQuery;
    // Token list
    private List<String> tokens;
    // country to which query belongs
    private ACCountry country;
    // is multi-box query or not
    private boolean isMultiBoxQuery = false;
    // Query object for last word in tagged query
    private WSMultiBoxQuery multiBoxQuery;
    // query without door and zip tokens
    private WSEntityQuery queryWithoutDoorAndZip;
    // ignored token in query
    private WSIgnoredToken door;
    private WSIgnoredToken zip;
    
    /**
     * Default constructor
     */
    public WSQuery()
    {
        // Leaves the query unparsed: tokens stay empty, country is null and isMultiBoxQuery stays
        // false, so isOneBoxQuery reports true.
        originalQuery = "";
        oneBoxQuery = new WSEntityQuery();
        tokens = new ArrayList<String>();
        country = null;
        multiBoxQuery = new WSMultiBoxQuery();
        door = new WSIgnoredToken();
        zip = new WSIgnoredToken();
    }
    
    /**
     * Constructor
     * 
     * @param originalQuery
     *            original query text
     */
    public WSQuery(String originalQuery)
    {
        // A null country makes parseOneBoxQuery skip removeUnknownToken, so door and zip tokens
        // stay in the token list.
        this(originalQuery, null);
    }
    
    /**
     * Constructor
     * 
     * @param originalQuery
     *            original query text
     * @param country
     *            country from user query
     */
    public WSQuery(String originalQuery, ACCountry country)
    {
        this.originalQuery = originalQuery;
        this.country = country;
        tokens = new ArrayList<String>();
        oneBoxQuery = new WSEntityQuery();
        multiBoxQuery = new WSMultiBoxQuery();
        door = new WSIgnoredToken();
        zip = new WSIgnoredToken();
        // parse writes into oneBoxQuery, multiBoxQuery, door and zip, so it must run after they
        // are created above.
        parse();
    }
    
    public boolean isMultiBoxQuery()
    {
        return isMultiBoxQuery;
    }
    
    public boolean isOneBoxQuery()
    {
        // Also true when TagQ.decode returned null, since parse then returns without setting
        // isMultiBoxQuery.
        return !isMultiBoxQuery;
    }
    
    public boolean hasDoorInQuery()
    {
        return door.isValid();
    }
    
    public boolean hasZipInQuery()
    {
        return zip.isValid();
    }
    
    public boolean hasDoorOrZipInQuery()
    {
        return hasDoorInQuery() || hasZipInQuery();
    }
    
    public boolean isEmptyQuery()
    {
        return oneBoxQuery.isEmpty();
    }
    
    public String getOriginalQuery()
    {
        return originalQuery;
    }
    
    public WSEntityQuery getOneBoxQuery()
    {
        return oneBoxQuery;
    }
    
    public WSMultiBoxQuery getMultiBoxQuery()
    {
        return multiBoxQuery;
    }
    
    /**
     * @return the queryWithoutDoorAndZip
     */
    public WSEntityQuery getQueryWithoutDoorAndZip()
    {
        return queryWithoutDoorAndZip;
    }
    
    public ACCountry getCountry()
    {
        return country;
    }
    
    public List<String> getTokens()
    {
        // Returns the live list, not a copy. It is empty for multi-box queries, and it ends with
        // an empty string when the normalized query ended with a space.
        return tokens;
    }
    
    /**
     * Returns every way to cut the tokens, in order, into n non-empty runs of consecutive tokens,
     * with each run joined by spaces. For tokens [a, b, c] and n = 2, the compositions of 3 into
     * two parts are (1,2) and (2,1), which give [a, b c] and [a b, c]. An n larger than the token
     * count yields an empty list. n is expected to be between 1 and ARRAY_LENGTH, since each part
     * takes one slot of STATIC_ARRAY.
     */
    public List<WSTokenList> getTokenList(int n)
    {
        
        List<WSTokenList> list = new ArrayList<WSTokenList>();
        
        if (n > tokens.size())
        {
            return list;
        }
        
        // STATIC_ARRAY and LIST_OF_INDEX_LIST are static, so resetting, generating and reading
        // them must all happen under one class lock. Otherwise a concurrent call could clear or
        // overwrite the results mid-read.
        synchronized (WSQuery.class)
        {
            resetStaticArray();
            generateIndexList(tokens.size(), n, 0);
            
            for (List<Integer> lengthList : LIST_OF_INDEX_LIST)
            {
                
                list.add(getTList(lengthList));
            }
        }
        
        return list;
    }
    
    private WSTokenList getTList(List<Integer> lengthList)
    {
        
        // index walks the tokens left to right across all lengths; the lengths sum to
        // tokens.size(), so each token is used exactly once. trim drops the trailing separator and
        // also absorbs a trailing empty token, so a run [st, ""] becomes "st".
        int index = 0;
        StringBuilder builder = null;
        
        WSTokenList list = new WSTokenList();
        
        for (Integer l : lengthList)
        {
            
            int i = l;
            builder = new StringBuilder();
            
            while (i-- > 0)
            {
                
                builder.append(tokens.get(index++)).append(SPACE);
            }
            
            list.add(builder.toString().trim());
        }
        
        return list;
    }
    
    /**
     * Function to parse Multibox query
     */
    private void parseMultiBoxQuery(TagQ tagQ)
    {
        
        // Each tagged value is stored both raw and normalized by WSUtil. Tags other than the four
        // handled are dropped, and BRAND fills the place slot. tokens and oneBoxQuery are left
        // untouched.
        for (Tag tag : tagQ.getTagValues().keySet())
        {
            
            String subQueryStr = tagQ.getValue(tag);
            String subQueryStrNorm = WSUtil.normalize(subQueryStr);
            
            switch (tag)
            {
                case ADMIN:
                    multiBoxQuery.setAdmin(new WSEntityQuery(subQueryStr, subQueryStrNorm));
                    break;
                
                case STREET:
                    multiBoxQuery.setStreet(new WSEntityQuery(subQueryStr, subQueryStrNorm));
                    break;
                
                case XSTREET:
                    multiBoxQuery.setXStreet(new WSEntityQuery(subQueryStr, subQueryStrNorm));
                    break;
                case BRAND:
                    multiBoxQuery.setPlace(new WSEntityQuery(subQueryStr, subQueryStrNorm));
                    break;
                
                default:
                    break;
            }
        } // for each entity in multi box query
    }
    
    /**
     * Function to parse Onebox query
     */
    private void parseOneBoxQuery()
    {
        
        // normalizeQuery can return null when the analyzer emits nothing or throws IOException;
        // defaultString maps that to "" so the empty check below ends parsing.
        String normalizedQuery = StringUtils.defaultString(normalizeQuery(originalQuery));
        
        // Remove all unknown tokens when there is a known country in query
        if (null != country)
        {
            // Door and zip patterns are checked per country, so without one no tokens are removed.
            normalizedQuery = removeUnknownToken(normalizedQuery);
        }
        
        tokens = new ArrayList<String>();
        
        // An empty query returns before oneBoxQuery receives its strings, so oneBoxQuery keeps the
        // state from its no-argument constructor.
        if (normalizedQuery.isEmpty())
        {
            return;
        }
        
        String[] parts = StringUtils.split(normalizedQuery.trim(),
                SPACE);
        for (String str : parts)
        {
            tokens.add(str);
        }
        
        // all prefix have sub-prefix "", add it manually
        if (normalizedQuery.endsWith(SPACE))
        {
            // For "main st " the tokens become [main, st, ""].
            tokens.add("");
        }
        
        oneBoxQuery.setOriginalQuery(originalQuery);
        // The normalized query stored here may already have had door and zip tokens removed, while
        // the original text is kept as typed.
        oneBoxQuery.setNormalizedQuery(normalizedQuery);
    }
    
    /**
     * Removes door number and zip code tokens from the normalized query.
     */
    private String removeUnknownToken(String normalizedQuery)
    {
        // one word: do not remove it
        if (!normalizedQuery.contains(SPACE))
        {
            return normalizedQuery;
        }
        
        // With no separator, StringUtils.split splits on whitespace and drops empty pieces, so
        // repeated spaces leave no empty tokens.
        String[] tmpStrings = StringUtils.split(normalizedQuery);
        StringBuilder builder = new StringBuilder();
        for (String str : tmpStrings)
        {
            // The door-number check comes first, so a token matching both patterns is treated as a
            // door number.
            if (DoorNumberPattern.isDoorNumber(str, country))
            {
                door.setToken(str);
            }
            else if (ZipCodeIdentifier.isZipCode(str, country))
            {
                zip.setToken(str);
            }
            else
            {
                // Each kept token gets a trailing space, which leaves one extra space at the end
                // of the builder.
                builder.append(str).append(SPACE);
            }
        }
        
        // The stripped string is returned only when zip is not valid. Otherwise the whole
        // normalized query comes back unchanged, door and zip tokens included, although door and
        // zip still hold what was found.
        if (!zip.isValid())
        {
            // The trailing space is kept only if the input had one, so parseOneBoxQuery still adds
            // its empty last token. For example, "12 main st" with 12 as a door number becomes
            // "main st", and "12 main st " becomes "main st ".
            if (!normalizedQuery.endsWith(SPACE))
            {
                return builder.toString().trim();
            }
            else
            {
                return builder.toString();
            }
        }
        
        return normalizedQuery;
    }
    
    /**
     * Function to parse query
     */
    private void parse()
    {
        // A null decode ends parsing with neither tokens nor tags set, and the query then reports
        // itself as one-box.
        TagQ tagQuery = new TagQ().decode(originalQuery);
        if (null == tagQuery)
        {
            return;
        }
        
        // Parse query in multibox
        if (tagQuery.isTaggedQuery())
        {
            parseMultiBoxQuery(tagQuery);
            isMultiBoxQuery = true;
        }
        else
        {
            parseOneBoxQuery();
        }
    }
    
    /**
     * Function to do normalization for query string with the name normalize analyzer
     */
    private String normalizeQuery(String queryStr)
    {
        // Only the last term the analyzer emits survives the loop, so the result is that term, or
        // null when the stream yields none.
        StringReader stringReader = new StringReader(queryStr);
        String normalizedQuery = null;
        
        try
        {
            WSNameNormalizeAnalyzer nameNormalizeAnalyzer = new WSNameNormalizeAnalyzer();
            TokenStream ts = nameNormalizeAnalyzer.tokenStream("", stringReader);
            CharTermAttribute charTermAttribute = ts.addAttribute(CharTermAttribute.class);
            // Lucene requires reset before the first incrementToken call.
            ts.reset();
            while (ts.incrementToken())
            {
                normalizedQuery = charTermAttribute.toString();
            }
            nameNormalizeAnalyzer.close();
        }
        catch (IOException exception)
        {
            // On IOException, the term reached so far (possibly null) is returned.
            return normalizedQuery;
        }
        
        return normalizedQuery;
    }
    
    /**
     * Scratch state for getTokenList. STATIC_ARRAY holds the part sizes of the composition being
     * built, one slot per part, and LIST_OF_INDEX_LIST collects each finished composition.
     */
    private static int ARRAY_LENGTH = 10;
    private static int[] STATIC_ARRAY = new int[WSQuery.ARRAY_LENGTH];
    private static List<List<Integer>> LIST_OF_INDEX_LIST = new ArrayList<List<Integer>>();
    
    /**
     * STATIC_ARRAY and LIST_OF_INDEX_LIST are shared by all threads, so callers hold the WSQuery class lock.
     */
    private static void resetStaticArray()
    {
        // Zeroing matters because getIndexList keeps only non-zero slots. Otherwise, sizes left by
        // an earlier call with a larger n would leak into the new lists.
        for (int i = 0; i < ARRAY_LENGTH; i++)
        {
            STATIC_ARRAY[i] = 0;
        }
        LIST_OF_INDEX_LIST.clear();
    }
    
    /**
     * For each array, get the list of non-zero values
     * for example, if array = 4 0 0 2 1,
     * the list is [4, 2, 1]
     */
    private static void getIndexList()
    {
        // Every slot below the part count holds at least 1, so dropping zeros yields exactly the
        // current part sizes in order.
        List<Integer> indexList = new ArrayList<Integer>();
        
        for (int i = 0; i < ARRAY_LENGTH; i++)
        {
            if (STATIC_ARRAY[i] != 0)
            {
                indexList.add(STATIC_ARRAY[i]);
            }
        }
        
        LIST_OF_INDEX_LIST.add(indexList);
    }
    

    /**
     * Fills STATIC_ARRAY from index onward with every composition of sum into partNum positive
     * parts, recording each one. k stops at sum - partNum + 1 so that each of the remaining
     * partNum - 1 parts can still get at least 1. For sum 4 and partNum 3, this records (1,1,2),
     * (1,2,1) and (2,1,1).
     */
    private static void generateIndexList(int sum, int partNum, int index)
    {
        // base case
        
        if (partNum == 1)
        {

            // The last part takes whatever is left, which the loop bound keeps at 1 or more.
            STATIC_ARRAY[index] = sum;
            getIndexList();
            return;
        }
        
        // recursive case
        for (int k = 1; k <= sum - partNum + 1; k++)
        {
            STATIC_ARRAY[index] = k;
            generateIndexList(sum - k, partNum - 1, index + 1);
            
        }
    }

}

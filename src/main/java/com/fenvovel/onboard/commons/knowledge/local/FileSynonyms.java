/*
 * Builds a symmetric synonym map from the region's synonym.txt, where every comma-separated term
 * on a line maps to all the other terms of that line. onChange does the loading and is run by the
 * constructor; calling it again merges lines into the existing map without clearing it.
 * getSynonyms looks up a trimmed, lower-cased key and, in the CN region only, falls back to
 * substring substitution for text with ideographs.
 */
package com.fenvovel.onboard.commons.knowledge.local;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.knowledge.Synonyms;
import com.fenvovel.onboard.commons.utils.AcronymHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FileSynonyms implements Synonyms
{
    private static final char SYNONYM_DELIMITER = ',';
    private static final char LANGUAGE_DELIMITER = '%';
    /**
     * Keys are lower-cased terms, and sets accumulate across lines, so a term on two lines gets
     * the synonyms of both.
     */
    private Map<String, Set<String>> synonymsMap = new HashMap<String, Set<String>>();

    public FileSynonyms()
    {
        onChange();
    }

    @Override
    public Collection<String> getSynonyms(String key)
    {
        // A null or empty key yields an empty set.
        if (StringUtils.isEmpty(key))
        {
            return Collections.emptySet();
        }

        Set<String> synsSet = synonymsMap.get(key.trim().toLowerCase(Locale.ROOT));
        // The fallback runs only on a miss while the region is CN; elsewhere a miss returns an
        // empty set.
        if (synsSet == null && Region.is(Region.CN))
        {
            // try ideograph
            if (AcronymHelper.containsIdeoGraphs(key))
            {
                synsSet = new HashSet<String>();
                for (Map.Entry<String, Set<String>> entry : synonymsMap.entrySet())
                {
                    // Matching uses the original key, not its trimmed lower-cased form; e.g. key
                    // "XY" with entry "X" -> {"Z"} yields "ZY", every matching entry contributes,
                    // and the result may be empty.
                    if (key.indexOf(entry.getKey()) >= 0)
                    {
                        for (String value : entry.getValue())
                        {
                            synsSet.add(key.replace(entry.getKey(), value));
                        }
                    }
                }
            } else
            {
                synsSet = Collections.emptySet();
            }
        }
        return synsSet == null ? Collections.<String> emptySet() : synsSet;
    }

    public void onChange()
    {
        BufferedReader reader = null;
        try
        {
            // Strict decoding: malformed or unmappable bytes throw instead of being replaced, the
            // exception is caught below, and lines read before it stay in the map.
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);

            InputStream is = FileSynonyms.class.getClassLoader().getResourceAsStream("search/" + Region.getCurrentRegion() + "/knowledge/synonym.txt");

            InputStreamReader isReader = new InputStreamReader(is, decoder);
            reader = new BufferedReader(isReader);
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                parseSynonymLine(line, synonymsMap);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseSynonymLine(String line, Map<String, Set<String>> _synonymsMap)
    {
        // Only the text before the first '%' is used; anything after it is ignored.
        String[] langsynlist = StringUtils.split(line, LANGUAGE_DELIMITER);
        if (langsynlist != null && langsynlist.length > 0)
        {
            // StringUtils.split drops empty tokens, so ",," adds nothing; tokens are not trimmed,
            // so "a, b" stores " b" with its leading space.
            String[] synonymList = StringUtils.split(langsynlist[0].toLowerCase(Locale.ROOT), SYNONYM_DELIMITER);
            if (synonymList != null)
            {
                List<String> synonyms = Arrays.asList(synonymList);
                for (String sa : synonymList)
                {
                    Set<String> synsSet = _synonymsMap.get(sa);
                    if (synsSet == null)
                    {
                        synsSet = new HashSet<String>();
                        _synonymsMap.put(sa, synsSet);
                    }
                    // Adding the whole line and then removing sa leaves each term's set without
                    // itself; e.g. "car,auto,vehicle" gives car -> {auto, vehicle}.
                    synsSet.addAll(synonyms);
                    synsSet.remove(sa);
                }
            }
        }
    }

}

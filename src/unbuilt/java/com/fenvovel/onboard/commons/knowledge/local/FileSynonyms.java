/*
 * Builds an in-memory map from each lowercased term to the other terms listed with it in the
 * region's synonym file. The map is loaded by onChange, which the constructor calls. Lookups are
 * exact. In the CN region, a term containing ideographs that has no exact entry is rewritten by
 * substituting synonyms for any known key found inside it.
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
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FileSynonyms implements Synonyms {

    /**
     * Only the text before the first '%' on a line is used.
     */
    private static final char LANGUAGE_DELIMITER = '%';
    private static final char SYNONYM_DELIMITER = ',';
    private Map<String, Set<String>> synonymsMap = new HashMap<String, Set<String>>();
    /**
     * get all the synonyms for a input term,
     *
     * @param term
     * @return empty collection when no any synonyms found for the synonyms input term
     */
    @Override
    public Collection<String> getSynonyms(String term) {
        if(StringUtils.isEmpty(term)) {
            return Collections.emptySet();
        }
        // Lookup keys are trimmed and lowercased, matching how parseSynonymLine lowercases terms.
        Set<String> result = synonymsMap.get(term.trim().toLowerCase());
        if (result == null) {
            if (Region.is(Region.CN)) {
                // The fallback works on the original, untrimmed term. If the map holds
                // "ab"→{"cd"}, then the term "xaby" yields "xcdy". Each matching key adds one
                // variant per synonym, and keys are not combined.
                if(AcronymHelper.containsIdeoGraphs(term)) {
                    int index;
                    Set<String> synonymsSet = new HashSet<>();
                    for (Map.Entry<String, Set<String>> entry : synonymsMap.entrySet()) {
                        index = term.indexOf(entry.getKey());
                        if (index >= 0) {
                            for (String v : entry.getValue()) {
                                // String.replace changes every occurrence of the key, not just the
                                // first.
                                synonymsSet.add(term.replace(entry.getKey(), v));
                            }
                        }
                    }
                    return synonymsSet;
                } else {
                    return Collections.emptySet();
                }
            } else {
                return Collections.emptySet();
            }
        } else {
            // This is the set stored in the map itself, so changing it changes later lookups.
            return result;
        }
    }

    public FileSynonyms() {
        // onChange never clears the map, so calling it again merges the file's entries into what
        // is already loaded.
        onChange();
    }

    /*
    The synonym file of the current region is line based:
    the first '%'-separated part of a line lists terms, separated by commas,
    that are all synonyms of each other.
     */
    public void onChange() {
        BufferedReader reader = null;
        try {
            // REPORT makes malformed UTF-8 throw. The catch below then stops reading, keeping the
            // lines parsed so far.
            CharsetDecoder decoder = Charset.forName("UTF-8").
                    newDecoder().
                    onMalformedInput(CodingErrorAction.REPORT).
                    onUnmappableCharacter(CodingErrorAction.REPORT);
            InputStream is = FileSynonyms.class.getClassLoader().
                    getResourceAsStream("search/" + Region.getCurrentRegion() + "/knowledge/synonym.txt");
            InputStreamReader r = new InputStreamReader(is, decoder);
            reader = new BufferedReader(r);
            String line;

            while ((line = reader.readLine()) != null) {
                parseSynonymLine(line, synonymsMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseSynonymLine(String l, Map<String, Set<String>> data) {
        // StringUtils.split drops empty tokens, so a blank line or a line of only '%' produces an
        // empty array and is skipped.
        String[] contents = StringUtils.split(l, LANGUAGE_DELIMITER);
        if (contents == null || contents.length <= 0) {
            return;
        }

        // Terms are not trimmed, so spaces around commas become part of the stored keys.
        String[] terms = StringUtils.split(contents[0].toLowerCase(), SYNONYM_DELIMITER);
        if (terms == null) {
            return;
        }

        List<String> list = Arrays.asList(terms);

        // The line "car,auto,van" maps car→{auto,van}, auto→{car,van} and van→{car,auto}.
        for (String s : list) {
            Set<String> set = data.get(s);
            if (set == null) {
                set = new HashSet<String>();
                data.put(s, set);
            }
            // Adding to an existing set means a term listed on several lines collects the union of
            // all its groups.
            set.addAll(list);
            // a term is not its own synonym
            set.remove(s);
        }
    }
}

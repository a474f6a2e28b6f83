/*
 * Loads a tab-separated resource of within-entity prepositions once, into three maps keyed by
 * language code: one for admin, one for street and one for POI usage. The single instance is
 * created eagerly at class load, and its constructor reads the whole file, so the maps are
 * complete before getInstance returns. Lookups return the stored set for a language or an empty
 * set, never null.
 */
package com.fenvovel.query.knowledge.address.preposition;

import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

public class WithinEntityPrepositionRepository {

    /**
     * Keys are the upper-cased codes from LanguageCode for the file's language column; values are
     * the words flagged for that usage.
     */
    private Map<String, Set<String>> poiWithinPrepositionMap = new HashMap();
    private Map<String, Set<String>> streetWithinPrepositionMap = new HashMap();
    private Map<String, Set<String>> adminWithinPrepositionMap = new HashMap();

    private static WithinEntityPrepositionRepository instance = new WithinEntityPrepositionRepository();

    public static WithinEntityPrepositionRepository getInstance() {
        return instance;

    }

    private WithinEntityPrepositionRepository() {
        loadFromFile();
    }

    private void loadFromFile() {
        InputStream input = SearchResourceLoader
                .getResourceAsStream("search/within_entity_preposition.txt");
        try {
            @SuppressWarnings("unchecked")
            LineIterator iterator = IOUtils.lineIterator(input, "UTF-8");
            while (iterator.hasNext()) {
                String line = iterator.nextLine();
                // Blank lines split into a single field and are dropped by the length check below.
                if (line.startsWith("#")) {
                    continue;
                }
                String[] propArr = line.split("\t");
                //Word	Language Code	admin	street	poi
                if (propArr.length == 5) {
                    try {
                    String languageCode = LanguageCode.getISO6392BLanguageCode(propArr[1]).toUpperCase();
                    // A non-numeric flag or an unresolvable language code skips only that row.
                    boolean isWithinAdminPreposition = Integer.parseInt(propArr[2]) == 0 ? false : true;
                    // Any nonzero value counts as set; for example, flags 1, 0, 2 put the word in
                    // admin and POI but not in street.
                    boolean isWithinStreetPreposition = Integer.parseInt(propArr[3]) == 0 ? false : true;
                    boolean isWithinPoiPreposition = Integer.parseInt(propArr[4]) == 0 ? false : true;
                    if(isWithinAdminPreposition){
                        insertInMap(propArr[0],languageCode,adminWithinPrepositionMap);
                    }
                    if (isWithinStreetPreposition){
                        insertInMap(propArr[0],languageCode,streetWithinPrepositionMap);
                    }

                    if (isWithinPoiPreposition) {
                        insertInMap(propArr[0],languageCode,poiWithinPrepositionMap);
                    }
                    } catch (RuntimeException e) {
                        // malformed row: skip it and keep reading the rest of the file
                    }

                }
            }
        } catch (Exception e) {
            // A read error ends loading, and rows read before it stay in the maps.
            return;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    public Set<String> getWithinAdminPrepostion(String languageCode) {
        // The stored set itself is returned, so callers share it with the repository; the empty
        // fallback cannot be modified.
        if(adminWithinPrepositionMap.containsKey(languageCode)){
            return adminWithinPrepositionMap.get(languageCode);
        }
        return Collections.emptySet();
    }

    public Set<String> getWithinStreetPrepostion(String languageCode) {
        if(streetWithinPrepositionMap.containsKey(languageCode)){
            return streetWithinPrepositionMap.get(languageCode);
        }
        return Collections.emptySet();
    }

    public Set<String> getWithinPOIPrepostion(String languageCode) {
        if(poiWithinPrepositionMap.containsKey(languageCode)){
            return poiWithinPrepositionMap.get(languageCode);
        }
        return Collections.emptySet();
    }

    /**
     * Creates the language's set on first use; a duplicate word for the same language and map is
     * kept once.
     */
    private static void insertInMap(String withinPre,String languageCode,Map<String, Set<String>> wputMap){
        Set<String> temp=wputMap.get(languageCode);
        if(temp==null){
            temp= new HashSet<String>();
            wputMap.put(languageCode, temp);
        }
        temp.add(withinPre);
    }
}

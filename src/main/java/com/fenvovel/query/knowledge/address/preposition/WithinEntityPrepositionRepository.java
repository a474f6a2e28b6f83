/*
 * Reads a tab-separated resource of within-entity prepositions once, when the class is
 * initialized, and files each entry under its language in up to three maps by kind: admin, street
 * and POI. The eager static instance runs loadFromFile from its constructor, and after that the
 * getters only read the maps.
 */
package com.fenvovel.query.knowledge.address.preposition;

import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

public class WithinEntityPrepositionRepository {
    private Map<String,Set<String>> poiWithinPrepositionMap = new HashMap<String, Set<String>>();
    private Map<String,Set<String>> streetWithinPrepositionMap = new HashMap<String, Set<String>>();
    private Map<String,Set<String>> adminWithinPrepositionMap = new HashMap<String, Set<String>>();
    private static WithinEntityPrepositionRepository instance = new  WithinEntityPrepositionRepository();
     
    public static WithinEntityPrepositionRepository getInstance(){
        return instance;
    }
    
    private WithinEntityPrepositionRepository(){
        loadFromFile();
    }
    
    private void loadFromFile(){
        InputStream file = SearchResourceLoader.getResourceAsStream("search/within_entity_preposition.txt");
        String cvsSplitBy = "\t";
        try{
            LineIterator it = IOUtils.lineIterator(file,"UTF-8");
            while(it.hasNext()){
                String aLine = it.nextLine();
                // Comment lines must start with # in the first column; a blank line splits into
                // one field and is then dropped by the length check below.
                if(aLine.startsWith("#")){
                    continue;
                }
                // String.split drops trailing empty fields, so a row whose last flag column is
                // empty has four fields and is skipped.
                String[] entryArray = aLine.split(cvsSplitBy);
                //format: preposition, language, admin flag, street flag, poi flag (tab separated)
                if(entryArray.length == 5){
                    try {
                    String prep = entryArray[0];
                    // Keys are uppercased here, so callers of the getters must pass the uppercase
                    // ISO 639-2/B code, because the map lookup is case-sensitive.
                    String lang = LanguageCode.getISO6392BLanguageCode(entryArray[1]).toUpperCase(Locale.ROOT);
                    // Any nonzero integer counts as set. A non-numeric flag or an unresolvable
                    // language code skips only that row.
                    boolean isAdmin = Integer.parseInt(entryArray[2])!=0;
                    boolean isStreet = Integer.parseInt(entryArray[3])!=0;
                    boolean ispoi = Integer.parseInt(entryArray[4])!=0;
                    
                    // The three flags are independent: a row with flags 1, 0, 1 lands in the admin
                    // and POI maps for its language but not in the street map.
                    if (isAdmin){
                        insertInMap(prep, lang, adminWithinPrepositionMap);
                    }
                    if (isStreet){
                        insertInMap(prep, lang, streetWithinPrepositionMap);
                    }
                    if (ispoi){
                        insertInMap(prep, lang, poiWithinPrepositionMap);
                    }
                    } catch (RuntimeException e) {
                        // malformed row: skip it and keep reading the rest of the file
                    }
                }
                
            }
            
        }catch(Exception e){
            // stop loading; entries read so far are kept
        }finally{
            IOUtils.closeQuietly(file);
        }
    }

    /**
     * Returns the stored set itself, or an immutable empty set for an unknown language, so callers
     * always get a non-null set.
     */
    public Set<String> getWithinAdminPrepostion(String lang){
        if(adminWithinPrepositionMap.containsKey(lang)){
            return adminWithinPrepositionMap.get(lang);
        }
        return Collections.emptySet();
    }
    
    public Set<String> getWithinStreetPrepostion(String lang){
        if(streetWithinPrepositionMap.containsKey(lang)){
            return streetWithinPrepositionMap.get(lang);
        }
        return Collections.emptySet();
    }
    
    public Set<String> getWithinPOIPrepostion(String lang){
        if(poiWithinPrepositionMap.containsKey(lang)){
            return poiWithinPrepositionMap.get(lang);
        }
        return Collections.emptySet();
    }
    
    /**
     * Creates the language's set on first use; adding the same preposition twice for one language
     * leaves a single entry.
     */
    private static void insertInMap(String prep,String lang, Map<String, Set<String>> map) {
        Set<String> adminWithinEntityPositionSet = map.get(lang);
        if (adminWithinEntityPositionSet == null) {
            adminWithinEntityPositionSet = new HashSet<String>();
            map.put(lang,adminWithinEntityPositionSet);
        }
        adminWithinEntityPositionSet.add(prep);
    }

}

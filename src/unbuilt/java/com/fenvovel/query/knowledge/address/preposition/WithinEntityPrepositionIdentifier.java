/*
 * Decides whether a word is a preposition that places one entity inside another, such as "of" in a
 * name. A word goes through three tiers and stops at the first hit: a shared set for any country,
 * a per-country set built once at class load, and the resource-backed repository queried for each
 * official language of the country. With a null country, only the shared tier applies.
 */
package com.fenvovel.query.knowledge.address.preposition;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class WithinEntityPrepositionIdentifier {
    /**
     * Filled once in the static block and only read afterwards; a country without an entry falls
     * through to the language-based tier.
     */
    private static Map<ACCountry,Set<String>> withinPrepositionByCountry=new HashMap<ACCountry,Set<String>>();
    private static Set<String> commonWithinPreposition=new HashSet<String>(Arrays.asList("of","de","de la","de las","di"));
    static{
        HashSet<String> enWPSet=new HashSet<String>(Arrays.asList("of"));
        HashSet<String> frWPSet=new HashSet<String>(Arrays.asList("de","des","du","d'","de la","de l'"));
        HashSet<String> esWPSet=new HashSet<String>(Arrays.asList("de","del","de la","de las","de los"));
        HashSet<String> itWPSet=new HashSet<String>(Arrays.asList("dei","di","del","d'"));
        HashSet<String> ptWPSet=new HashSet<String>(Arrays.asList("do","da","de","d'"));
        withinPrepositionByCountry.put(ACCountry.US, enWPSet);
        withinPrepositionByCountry.put(ACCountry.MEXICO, esWPSet);
        Set<String> caWPSet=new HashSet<String>();
        caWPSet.addAll(enWPSet);
        caWPSet.addAll(frWPSet);
        // Canada gets the union of the English and French sets, so both "of" and "de l'" match
        // there. GB and US share one set object, and so do Mexico and Spain.
        withinPrepositionByCountry.put(ACCountry.CANADA, caWPSet);
        withinPrepositionByCountry.put(ACCountry.GB, enWPSet);
        withinPrepositionByCountry.put(ACCountry.ITALY, itWPSet);
        withinPrepositionByCountry.put(ACCountry.SPAIN, esWPSet);
        withinPrepositionByCountry.put(ACCountry.FRANCE, frWPSet);
        withinPrepositionByCountry.put(ACCountry.PORTUGAL, ptWPSet);
    }
    
    public static boolean isWithinPreposition(String word,ACCountry country){
        if(commonWithinPreposition.contains(word)){
            return true;
        }
        if(country!=null&&withinPrepositionByCountry.containsKey(country)&&withinPrepositionByCountry.get(country).contains(word)){
            return true;
        }
        if(country!=null){
            // Each returned language is passed unchanged as the repository key, and the repository
            // stores its keys upper-cased, so a language matches only in that form.
            Collection<String> languages=PoiMultilangHelper.getOfficialLanguageByCountry(country.getIso3Name().toUpperCase());
            if(CollectionUtils.isNotEmpty(languages)){
                for(String language:languages){
                    // The admin, POI and street sets are checked in turn, and a word in any of
                    // them is enough.
                    if(WithinEntityPrepositionRepository.getInstance().getWithinAdminPrepostion(language).contains(word)){
                        return true;
                    }
                    if(WithinEntityPrepositionRepository.getInstance().getWithinPOIPrepostion(language).contains(word)){
                        return true;
                    }
                    if(WithinEntityPrepositionRepository.getInstance().getWithinStreetPrepostion(language).contains(word)){
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

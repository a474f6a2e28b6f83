/*
 * Decides whether a word is a within-entity preposition for a country, checking in order a
 * built-in list that applies to every country, a hard-coded per-country list, and the sets that
 * WithinEntityPrepositionRepository loaded for each of the country's official languages. The first
 * hit returns true, and matching is exact and case-sensitive throughout.
 */
package com.fenvovel.query.knowledge.address.preposition;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class WithinEntityPrepositionIdentifier {
    private static Map<ACCountry,Set<String>> withinPrepositionByCountry = new HashMap<ACCountry,Set<String>>();
    private static Set<String> commonWithinPreposition = new HashSet<String>();
    
    static{
        // Checked for every country, including null, so "de" is accepted even for US, whose own
        // set holds only "of".
        commonWithinPreposition = new HashSet<String>(Arrays.asList("of","de","de la","de las","di"));
        Set<String> ofSet = new HashSet<String>(Arrays.asList("of"));
        Set<String> frenchSet = new HashSet<String>(Arrays.asList("de","des","du","d\'","de la","de l\'"));
        Set<String> spanishSet = new HashSet<String>(Arrays.asList("de","del","de la","de las","de los"));
        Set<String> italianSet = new HashSet<String>(Arrays.asList("dei","di","del","d\'"));
        Set<String> portugueseSet = new HashSet<String>(Arrays.asList("do","da","de","d\'"));
        // Several countries share one set instance: US and GB use ofSet, Mexico and Spain use
        // spanishSet, while Canada gets its own merged copy of the English and French entries.
        withinPrepositionByCountry.put(ACCountry.US, ofSet);
        withinPrepositionByCountry.put(ACCountry.MEXICO, spanishSet);
        Set<String> canadaSet = new HashSet<String>();
        canadaSet.addAll(ofSet);
        canadaSet.addAll(frenchSet);
        withinPrepositionByCountry.put(ACCountry.CANADA, canadaSet);
        withinPrepositionByCountry.put(ACCountry.GB, ofSet);
        withinPrepositionByCountry.put(ACCountry.ITALY, italianSet);
        withinPrepositionByCountry.put(ACCountry.SPAIN, spanishSet);
        withinPrepositionByCountry.put(ACCountry.FRANCE, frenchSet);
        withinPrepositionByCountry.put(ACCountry.PORTUGAL, portugueseSet);
        
    }
    
    public static boolean isWithinPreposition(String value, ACCountry country) {
        if(commonWithinPreposition.contains(value)){
            return true;
        }
        if (country != null && withinPrepositionByCountry.containsKey(country)) {
            if (withinPrepositionByCountry.get(country).contains(value)) {
                return true;
            }
        }

        // otherwise check the repository prepositions of the country's official languages
        if (country != null) {
            // Language codes from the helper are passed straight to the repository, whose keys are
            // uppercase ISO 639-2/B codes, so a hit needs the helper to return that same form. The
            // admin, POI and street sets are each tried for every language.
            Collection<String> languages = PoiMultilangHelper.getOfficialLanguageByCountry(country.getIso3Name()
                .toUpperCase(Locale.ROOT));
            if (CollectionUtils.isNotEmpty(languages)) {
                for (String language : languages) {
                    if (WithinEntityPrepositionRepository.getInstance().getWithinAdminPrepostion(language).contains(value)) {
                        return true;
                    }

                    if (WithinEntityPrepositionRepository.getInstance().getWithinPOIPrepostion(language).contains(value)) {
                        return true;
                    }
                    if (WithinEntityPrepositionRepository.getInstance().getWithinStreetPrepostion(language).contains(value)) {

                        return true;
                    }
                }

            }

        }

        return false;
    }


}

/*
 * Turns a stored entity preference into suggestion sentences. The preference's entity type is
 * first mapped to a base tag, and the config supplies the prediction patterns for that tag. For
 * each pattern, the preference fields named by the pattern's tags are gathered into a tagged name
 * map, which SentenceUtils turns into sentences.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.Sentence;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap;
import com.fenvovel.search.personalization.data.preference.EntityPreference;

import java.util.ArrayList;
import java.util.List;

public class PersonalizationUtils {
    private PersonalizationUtils() {
    }

    /**
     * Personalized and plain forms of a type map to the same base tag. POI becomes BRAND, which
     * matches getNameMap filing the entity name under BRAND. A null type, UNKNOWN, or any other
     * type yields UNKNOWN.
     */
    public static Tag convertPersonalizationType(EntityPreference entityPreference) {
        Tag t = entityPreference.getEntityType();

        if (null == t || t.equals(Tag.UNKNOWN)) {
            return Tag.UNKNOWN;
        }

        if (t.equals(Tag.P13N_POI) || t.equals(Tag.POI)) {
            return Tag.BRAND;
        } else if (t.equals(Tag.P13N_ADDRESS) || t.equals(Tag.ADDRESS)) {
            return Tag.ADDRESS;
        } else if (t.equals(Tag.P13N_STREET) || t.equals(Tag.STREET)) {
            return Tag.STREET;
        } else if (t.equals(Tag.P13N_CITY) || t.equals(Tag.CITY)) {
            return Tag.CITY;
        } else if (t.equals(Tag.P13N_LOCALITY) || t.equals(Tag.LOCALITY)) {
            return Tag.LOCALITY;
        } else if (t.equals(Tag.P13N_ZIP) || t.equals(Tag.ZIP)) {
            return Tag.ZIP;
        }

        return Tag.UNKNOWN;
    }

    /**
     * Sentences from all patterns are concatenated in the order the config returns the patterns,
     * with no deduplication.
     */
    public static List<Sentence> buildSentences(EntityPreference entityPreference) {
        List<Sentence> list = new ArrayList<Sentence>();

        Tag entityType = convertPersonalizationType(entityPreference);

        List<PredictionPattern> patterns = WordSuggestionConfig.getPersonalizationPatterns(entityType);
        for (PredictionPattern pattern : patterns) {
            TaggedNameMap map = getNameMap(pattern, entityPreference);

            List<Sentence> sentences = SentenceUtils.buildSentences(map, pattern);
            list.addAll(sentences);
        }

        return list;
    }

    /**
     * A null preference yields an empty map.
     */
    public static TaggedNameMap getNameMap(PredictionPattern pattern, EntityPreference entityPreference) {
        TaggedNameMap nameMap = new TaggedNameMap();

        if (null == entityPreference) {
            return nameMap;
        }

        // For each tag of the pattern, the matching field is copied only when it is non-null. DOOR
        // takes the house number, ZIP the postal code, BRAND the entity name, and each other
        // listed tag takes the field of the same name. Tags outside these nine add nothing.
        for (Tag tag : pattern.getTags()) {
            if (tag.equals(Tag.DOOR)) {
                if (null != entityPreference.getHouseNumber()) {
                    nameMap.add(Tag.DOOR, entityPreference.getHouseNumber());
                }
            } else if (tag.equals(Tag.STREET)) {
                if (null != entityPreference.getStreet()) {
                    nameMap.add(Tag.STREET, entityPreference.getStreet());
                }
            } else if (tag.equals(Tag.ZIP)) {
                if (null != entityPreference.getPostalcode()) {
                    nameMap.add(Tag.ZIP, entityPreference.getPostalcode());
                }
            } else if (tag.equals(Tag.CITY)) {
                if (null != entityPreference.getCity()) {
                    nameMap.add(Tag.CITY, entityPreference.getCity());
                }
            } else if (tag.equals(Tag.LOCALITY)) {
                if (null != entityPreference.getLocality()) {
                    nameMap.add(Tag.LOCALITY, entityPreference.getLocality());
                }
            } else if (tag.equals(Tag.COUNTY)) {
                if (null != entityPreference.getCounty()) {
                    nameMap.add(Tag.COUNTY, entityPreference.getCounty());
                }
            } else if (tag.equals(Tag.STATE)) {
                if (null != entityPreference.getState()) {
                    nameMap.add(Tag.STATE, entityPreference.getState());
                }
            } else if (tag.equals(Tag.COUNTRY)) {
                if (null != entityPreference.getCountry()) {
                    nameMap.add(Tag.COUNTRY, entityPreference.getCountry());
                }
            } else if (tag.equals(Tag.BRAND)) {
                if (null != entityPreference.getEntityName()) {
                    nameMap.add(Tag.BRAND, entityPreference.getEntityName());
                }
            }
        }

        return nameMap;
    }
}

/*
 * Answers abbreviation queries against the shared table loaded by CountyAbbreviation. Both methods
 * build the same country@name key as getUniqueKey, from the country's ISO3 name and the trimmed,
 * lowercased county name. One method returns the single abbreviation of the matched row when its
 * language fits. The other follows the matched row's id to collect the official abbreviations for
 * that county in all its languages.
 */
package com.fenvovel.query.knowledge.address.county;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.datatype.Name;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public final class CountyAbbreviationUtil {

    /**
     * Joins country and county name in map keys; the loader splits records on the tab.
     */
    public static final String SPLITER_AT = "@";
    public static final String SPLITER_TAB = "\t";
    public static List<String> getCountyAbbreviationNames(ACCountry country,
                                                          String countyName,
                                                          String languageCode) {
        Map<String, CountyAbbreviationEntity> map = CountyAbbreviation.getInstance().getCountyAbbreviationMapper();
        if (map == null) {
            return null;
        }

        // The converted code only rejects languages that the converter maps to empty; the match
        // below compares the caller's original code with the row's.
        String transferedLanguageCode = LanguageCode.getISO6392BLanguageCode(languageCode);
        if (StringUtils.isEmpty(transferedLanguageCode)) {
            return null;
        }

        CountyAbbreviationEntity countyAbbreviationEntity =
                map.get(country.getIso3Name() + SPLITER_AT
                        + StringUtils.lowerCase(StringUtils.trim(countyName)));
        // Returns a one-element list only when a row exists, has an abbreviation and its language
        // equals the given code ignoring case; otherwise the method returns null.
        if (countyAbbreviationEntity != null
                && StringUtils.isNotEmpty(countyAbbreviationEntity.getCountyAbbr())
                && languageCode.equalsIgnoreCase(countyAbbreviationEntity
                .getLanguageCode())) {
            return Arrays.asList(countyAbbreviationEntity.getCountyAbbr());
        }
        return null;
    }

    public static List<Name> getOfficalCountyAbbreviationNames(ACCountry country, String countyName) {
        Map<String, CountyAbbreviationEntity> map = CountyAbbreviation.getInstance().getCountyAbbreviationMapper();
        if (map == null) {
            return null;
        }
       String id = "";
       List<Name> validAbbrs = new ArrayList<Name>();
       CountyAbbreviationEntity countyAbbreviationEntity =
               map.get(country.getIso3Name() + SPLITER_AT
                       + StringUtils.lowerCase(StringUtils.trim(countyName)));

       if (countyAbbreviationEntity != null ) {
           id = countyAbbreviationEntity.getId();
       }

       Map<String, List<CountyAbbreviationEntity>> idMapper = CountyAbbreviation.getInstance().getIDMapper();
       if (idMapper != null) {
           // Each row sharing the id is a name of the same county, so the result can hold
           // abbreviations in several languages.
           List<CountyAbbreviationEntity> countyAbbreviationEntityList = idMapper.get(id);
           if (CollectionUtils.isNotEmpty(countyAbbreviationEntityList)) {
               for (CountyAbbreviationEntity entity : countyAbbreviationEntityList) {
                   // Keeps only rows that have an abbreviation and whose name type is ON, ignoring
                   // case.
                   if (StringUtils.isEmpty(entity.getCountyAbbr())
                           || !"ON".equalsIgnoreCase(entity.getNameType())) {
                       continue;
                   }
                   validAbbrs.add(new Name(entity.getCountyAbbr(), entity.getLanguageCode()));
               }
           }
       }
       // Returns an empty list rather than null when no row qualifies.
       return validAbbrs;
    }
}

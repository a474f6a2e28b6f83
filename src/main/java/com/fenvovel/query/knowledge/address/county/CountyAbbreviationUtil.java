/*
 * Answers abbreviation queries against the maps loaded by CountyAbbreviation, rebuilding the same
 * ISO3 "@" trimmed lower-cased name key that the loader uses. One lookup lists the abbreviations
 * recorded for a county name in one language. The other resolves a name to a row id and gathers
 * every entry of that id whose name type is ON.
 */
package com.fenvovel.query.knowledge.address.county;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.datatype.Name;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Lookups of county abbreviations.
 */
public final class CountyAbbreviationUtil {

    public static final String SPLITER_AT = "@";
    public static final String SPLITER_TAB = "\t";

    public static List<String> getCountyAbbreviationNames(ACCountry country, String countyName, String languageCode){
        Map<String, List<CountyAbbreviationEntity>> abbrs = CountyAbbreviation.getInstance().getCountyAbbreviationMapper();
        if(abbrs == null){
            return null;
        }

        List<String> abbrCountyNames = new ArrayList<String>();
        // The converted code is used only to reject unknown languages; the filter below compares
        // each entity's language code with the caller's original code, ignoring case.
        String lang =  LanguageCode.getISO6392BLanguageCode(languageCode);
        if(StringUtils.isEmpty(lang)){
            return null;
        }
        // An unknown county yields an empty list, which differs from the null returned for an
        // unconvertible language.
        List<CountyAbbreviationEntity> entities = abbrs.get(country.getIso3Name() + SPLITER_AT + StringUtils.lowerCase(StringUtils.trim(countyName)));
        if (CollectionUtils.isNotEmpty(entities)) {
            for(CountyAbbreviationEntity entity : entities){
                if(entity != null && StringUtils.isNotEmpty(entity.getCountyAbbr()) && languageCode.equalsIgnoreCase(entity.getLanguageCode())){
                    abbrCountyNames.add(entity.getCountyAbbr());
                }
            }
        }

        return abbrCountyNames;
    }

    public static List<Name> getOfficalCountyAbbreviationNames(ACCountry country, String countyAbbrName){
        Map<String, List<CountyAbbreviationEntity>> abbrMapper = CountyAbbreviation.getInstance().getCountyAbbreviationMapper();
        Map<String, List<CountyAbbreviationEntity>> idMapper = null;
        if(abbrMapper == null){
            return null;
        }
        // Stays empty when nothing matches; because the loader's split never yields an empty id,
        // the id lookup then finds nothing and an empty list is returned.
        String id = "";
        List<Name> entityList = new ArrayList<Name>();
        // The given name is matched against the county-name column; when several rows share the
        // key, only the first row's id is used.
        List<CountyAbbreviationEntity> entities = abbrMapper.get(country.getIso3Name() + SPLITER_AT + StringUtils.lowerCase(StringUtils.trim(countyAbbrName)));
        if (CollectionUtils.isNotEmpty(entities)) {
            id = entities.get(0).getId();
        }
        idMapper = CountyAbbreviation.getInstance().getIDMapper();
        if(idMapper != null){
            entities = idMapper.get(id);
            if(CollectionUtils.isNotEmpty(entities)){
                for(CountyAbbreviationEntity entity : entities){
                    // Each qualifying row becomes a Name pairing its abbreviation with that row's
                    // language code, in file order.
                    if(!StringUtils.isEmpty(entity.getCountyAbbr()) && "ON".equalsIgnoreCase(entity.getNameType())){
                        entityList.add(new Name(entity.getCountyAbbr(), entity.getLanguageCode()));
                    }
                }
            }
        }
        return entityList;
    }
}

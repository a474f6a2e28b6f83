/*
 * Answers abbreviation queries against the tables that StateAbbreviation loads at class load. One
 * method returns the abbreviations of a state in a given language. The other follows the state's
 * id to collect abbreviations of name type "ON" in every language.
 */
package com.fenvovel.query.knowledge.address.state;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.datatype.Name;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * A utility class for looking up abbreviations of state names.
 * </p>
 */
public final class StateAbbreviationUtil {
    public static final String SPLITER_AT = "@";
    public static final String SPLITER_TAB = "\t";

    /**
     * Builds the key the same way as StateAbbreviation.getUniqueKey. It returns null when the
     * language code cannot be converted and an empty list when the state is unknown.
     */
    public static List<String> getStateAbbreviationNames(ACCountry country, String stateName, String
            languageCode) {
        Map<String, List<StateAbbreviationEntity>> map = StateAbbreviation.getInstance()
                .getStateAbbreviationMapper();

        if (map == null) {
            return null;
        }

        List<String> abbrs = new ArrayList<String>();
        // The converted code only gates the call. Matching below compares each entity's language
        // code with the caller's languageCode, ignoring case.
        String transferedLanguageCode = LanguageCode.getISO6392BLanguageCode(languageCode);
        if(StringUtils.isEmpty(transferedLanguageCode)) {
            return null;
        }

        List<StateAbbreviationEntity> stateAbbreviationEntities = map.get(country.getIso3Name() + "@" + StringUtils.lowerCase
                (StringUtils.trim(stateName)));
        if(CollectionUtils.isNotEmpty(stateAbbreviationEntities)){
            for(StateAbbreviationEntity entity : stateAbbreviationEntities){
                if(entity != null && StringUtils.isNotEmpty(entity.getStateAbbr())
                        && languageCode.equalsIgnoreCase(entity.getLanguageCode())){
                    abbrs.add(entity.getStateAbbr());
                }
            }
        }

        return abbrs;
    }

    /**
     * Takes the id of the first entity stored for the state, then gathers abbreviations from every
     * entity that shares that id. A match through one name therefore also yields abbreviations
     * recorded on sibling rows, each paired with its own row's language code.
     */
    public static List<Name> getOfficalStateAbbreviationNames(ACCountry country, String stateName) {
        Map<String, List<StateAbbreviationEntity>> map = StateAbbreviation.getInstance()
                .getStateAbbreviationMapper();

        if (map == null) {
            return null;
        }
        String id = "";
        List<Name> validAbbrs = new ArrayList<Name>();
        List<StateAbbreviationEntity> stateAbbreviationEntities = map.get(country.getIso3Name() + "@" + StringUtils
                .lowerCase(StringUtils.trim(stateName)));
        if (CollectionUtils.isNotEmpty(stateAbbreviationEntities)) {
            id = stateAbbreviationEntities.get(0).getId();
        }

        Map<String, List<StateAbbreviationEntity>> idMapper =
                StateAbbreviation.getInstance().getIDMapper();

        if (idMapper != null) {
            List<StateAbbreviationEntity> stateAbbreviationEntityList =
                    idMapper.get(id);
            if (CollectionUtils.isNotEmpty(stateAbbreviationEntityList))
            {
                for (StateAbbreviationEntity entity : stateAbbreviationEntityList) {
                    if(!StringUtils.isEmpty(entity.getStateAbbr())
                            && "ON".equalsIgnoreCase(entity.getNameType())) {
                        validAbbrs.add(new Name(entity.getStateAbbr(), entity
                                .getLanguageCode()));
                    }
                }
            }
        }

        return validAbbrs;
    }

}

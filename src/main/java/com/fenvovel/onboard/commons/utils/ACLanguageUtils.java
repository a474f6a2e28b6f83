package com.fenvovel.onboard.commons.utils;

import com.fenvovel.address.common.datatype.ACLanguage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * The type ac language utils
 *
 **/
public class ACLanguageUtils {

    /**
     * Parse list.
     *
     * @param names the names
     * @return the list
     */
    public static List<String> parse(List<ACLanguage> names) {
        List<String> languageList = new ArrayList<>();
        // Null or empty input gives a new empty list, never null; otherwise languages come out in
        // input order with duplicates kept.
        if (CollectionUtils.isEmpty(names)) {
            return languageList;
        }

        for (ACLanguage acLanguage : names) {
            languageList.add(acLanguage.getLanguage());
        }

        return languageList;
    }
}

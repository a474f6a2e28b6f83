/*
 * Reuses the KR standardize and composeAdmin flow unchanged and only recompiles the patterns: the
 * parent builds its own first, then both fields are replaced here.
 */
package com.fenvovel.address.common.standardization.command.admin;

import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;

import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

public class KRENGAdminStandardizer extends KRAdminStandardizer {
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.KR_ENG_ADMIN;

    @Override
    protected boolean initializePattern() {
        if (!super.initializePattern()) {
            return false;
        }

        String citySuffix = "()";
        if (CollectionUtils.isNotEmpty(knowledgeRepository.getCitySuffixList())) {
            citySuffix = createPatternFromAliasContainers(knowledgeRepository.getCitySuffixList());
        }

        PATTERN_BODY_SUFFIX = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]?)" + citySuffix + "$");
        // Every separator in the two-part pattern needs at least one character, so "gyeonggi do
        // suwon si" splits but "gyeonggido suwonsi" falls through to the single pattern.
        PATTERN_BODY_SUFFIX_BODY_SUFFIX = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]+)" + citySuffix + "([\\s-,]+)"
                                                          + PATTERN_CITY_NAME + "([\\s-,]+)" + citySuffix + "$");
        return true;
    }
}

/*
 * Standardizes Canadian state names by handing each one to a single wrapped USStateStandardizer
 * after resetting its locale. Text with any non-ASCII character uses Locale.CANADA_FRENCH, and
 * pure ASCII text uses Locale.CANADA.
 */
package com.fenvovel.address.common.standardization.CA;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.address.common.standardization.US.USStateStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.Locale;

/**
 * Canadian State Standardizer implementation.
 * 
 */
public class CAStateStandardizer extends ComponentStandardizer {
    /**
     * One instance serves every call, so its locale is whatever the latest standardize call set.
     */
    private final USStateStandardizer instance = new USStateStandardizer();
    
    /**
     * Skipped once init is set; otherwise it returns false only when the wrapped standardizer
     * fails to initialize.
     */
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        if (init == true) {
            return true;
        }
        super.initialize(knowledgeRepository);
        if (instance.initialize(knowledgeRepository) == false) {
            return false;
        }
        return true;
    }
    
    @Override
    public NormalizeName standardize(String origName, boolean isCleanUp) {
        // here we separate two different state rules for English and French
        if (StringHelper.isPureAscii(origName) == false) {
            instance.resetLocale(Locale.CANADA_FRENCH);
        } else {
            instance.resetLocale(Locale.CANADA);
        }
        return instance.standardize(origName, isCleanUp);
    }
}

/*
 * Standardizes Canadian admin names by handing each one to a single wrapped USAdminStandardizer
 * after resetting its locale. Text containing any non-ASCII character is handled under
 * Locale.CANADA_FRENCH, and pure ASCII text under Locale.CANADA.
 */
package com.fenvovel.address.common.standardization.CA;

import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.address.common.standardization.US.USAdminStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.Locale;

public class CAAdminStandardizer extends ComponentStandardizer {
    /**
     * One instance serves every call, so the locale it holds is whatever the latest standardize
     * call set.
     */
    private USAdminStandardizer instance = new USAdminStandardizer();
    /**
     * Returns true at once when init is already set. Otherwise it runs the base setup and returns
     * false only if the wrapped standardizer fails to initialize.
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

    public Admin standardize(
        String origAdmin,
        boolean isCleanUp) {
        // here we separate two different admin rules for English and French
        if (StringHelper.isPureAscii(origAdmin) == false) {
            instance.resetLocale(Locale.CANADA_FRENCH);
        } else {
            instance.resetLocale(Locale.CANADA);
        }
        return instance.standardize(origAdmin, isCleanUp);
    }
}

/*
 * Standardizes Canadian unit names by handing them to a USUnitNameStandardizer after choosing its
 * locale from the input: Canadian French when any character is non-ASCII, otherwise Canadian
 * English.
 */
package com.fenvovel.address.common.standardization.CA;

import com.fenvovel.address.common.datatype.address.UnitName;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.address.common.standardization.US.USUnitNameStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.Locale;

public class CAUnitNameStandardizer extends ComponentStandardizer {
    
    private USUnitNameStandardizer unitNameStandardizer = new USUnitNameStandardizer();
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        if (init) {
            return true;
        }
        // The base class is set up before the delegate, and a false result from the delegate is
        // passed back to the caller.
        super.initialize(knowledgeRepository);
        if (!unitNameStandardizer.initialize(knowledgeRepository)) {
            return false;
        }
        return true;
    }
    
    @Override
    public UnitName standardize(String nameString, boolean needCleanUp) {
        // The locale lives on the shared delegate, so it is reset on every call before
        // standardizing.
        if (!StringHelper.isPureAscii(nameString)) {
            unitNameStandardizer.resetLocale(Locale.CANADA_FRENCH);
        } else {
            unitNameStandardizer.resetLocale(Locale.CANADA);
        }
        return unitNameStandardizer.standardize(nameString, needCleanUp);
    }

}

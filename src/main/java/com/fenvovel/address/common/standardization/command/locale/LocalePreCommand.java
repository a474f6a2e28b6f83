/*
 * Sets the locale on a StandardizeObject from its country and text: Canadian text gets either
 * Canadian French or Canadian English, and every other country is left as it is. No patterns or
 * knowledge are needed, so the setup methods do nothing and initialize always reports success.
 */
package com.fenvovel.address.common.standardization.command.locale;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class LocalePreCommand extends AbstractStandardizer {
    public final static StandardizerName STANDARDIZER_NAME = StandardizerName.LOCALE;

    @Override
    public void generatePatterns(String baseFolder, boolean isFromLocal) {}

    @Override
    public Map<String, Pattern> getPatterns(boolean useLocalMode) {
        // Returns a fresh empty map on each call, since this step uses no patterns.
        return new HashMap<String,Pattern>();
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository kry, String pattern_local_path) {
        return true;
    }

    @Override
    public void standardize(StandardizeObject normalizeObject) {
        ACCountry country = normalizeObject.getCountry();
        // With no country there is nothing to choose from, so the object's locale stays unchanged.
        if(country==null){
            return;
        }
        if (country.equals(ACCountry.CANADA)) {
            // Text that StringHelper.isPureAscii does not accept gets CANADA_FRENCH, and all other
            // Canadian text gets CANADA.
            if (!StringHelper.isPureAscii(normalizeObject.getStandardizeString())) {
                normalizeObject.setLocale(Locale.CANADA_FRENCH);
            } else {
                normalizeObject.setLocale(Locale.CANADA);
            }
            return;
        }
    }

}

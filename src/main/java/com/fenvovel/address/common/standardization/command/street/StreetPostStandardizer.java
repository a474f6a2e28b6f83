/*
 * Records the context's raw input as the original name on whatever normalized result the context
 * holds. When the list flag is set, it does this for each entry of the normalized-name list;
 * otherwise it does it for the single normalized name. It uses no patterns, so generatePatterns
 * does nothing and getPatterns returns a new empty map on each call.
 */
package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StreetPostStandardizer extends AbstractStreetStandardizer {
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.STREET_POST;

    @Override
    public void standardize(StandardizeObject context) {
        if (context.getNormalizedNameListFlag()) {
            List<NormalizeName> nameList = context.getNormalizedNameList();
            for (NormalizeName normalizeName : nameList) {
                normalizeName.setOriginalName(context.getInput());
            }
        } else {
            // When the list flag is off, the context must already hold a single normalized name,
            // because it is updated in place and never created here.
            NormalizeName normalizeName = context.getNormalizeName();
            normalizeName.setOriginalName(context.getInput());
        }
    }

    @Override
    public void generatePatterns(String path, boolean isPrePattern) {

    }

    @Override
    public Map<String, Pattern> getPatterns(boolean isPrePattern) {
        return new HashMap<String, Pattern>();
    }
}

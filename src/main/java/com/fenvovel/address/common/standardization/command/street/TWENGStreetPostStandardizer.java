/*
 * Cleans the body of the normalized name already held in the context: commas become spaces and
 * runs of whitespace shrink to one space, then the body is marked as raw. It builds no patterns,
 * so generatePatterns does nothing and getPatterns returns a new empty map on each call.
 */
package com.fenvovel.address.common.standardization.command.street;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.standardization.command.AbstractStreetStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class TWENGStreetPostStandardizer extends AbstractStreetStandardizer {
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.TW_STREET_POST;

    @Override
    public void standardize(StandardizeObject context) {
        // The context must already hold a normalized name; it is changed in place, so nothing is
        // set back on the context.
        NormalizeName name = context.getNormalizeName();
        String body = name.getBody();

        body = ignoreSymbol(body);
        name.setBody(body);
        name.setRawBody(true);
    }

    @Override
    public void generatePatterns(String path, boolean isPrePattern) {

    }

    @Override
    public Map<String, Pattern> getPatterns(boolean isPrePattern) {
        return new HashMap<String, Pattern>();
    }

    // Replaces commas with spaces and collapses repeated whitespace.
    private String ignoreSymbol(String body) {
        String bodyNew = body;
        // A null or empty body is returned as it is. For example, "a,,b" becomes "a  b" and then
        // "a b".
        if (StringUtils.isNotEmpty(bodyNew)) {
            bodyNew = bodyNew.replaceAll(",", " ");
            bodyNew = bodyNew.replaceAll("\\s{2,}", " ");
        }
        return bodyNew;
    }
}

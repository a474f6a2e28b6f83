/*
 * Runs after the other KR admin stages and only copies the raw input onto the already built
 * normalize name as its original name. It needs an earlier stage to have set that normalize name.
 * It has no patterns, so generatePatterns writes nothing and getPatterns returns an empty map.
 */
package com.fenvovel.address.common.standardization.command.admin;

import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class KRAdminPostStandardizer extends AbstractStandardizer {

    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.KR_ADMIN_POST;

    @Override
    public void standardize(StandardizeObject object) {
        //当前暂不需要任何标准化处理
        object.getNormalizeName().setOriginalName(object.getInput());
    }

    @Override
    public void generatePatterns(String outputPath, boolean needVendor) {
        return;

    }

    @Override
    public Map<String, Pattern> getPatterns(boolean needVendor) {
        return new HashMap<String, Pattern>();
    }
}

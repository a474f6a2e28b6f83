/*
 * Runs after an earlier step has stored an Admin on the object and overwrites that Admin's
 * original name with the raw input, so any text conversion done earlier does not show there.
 * getNormalizeName must already be set, or the call throws a NullPointerException.
 */
package com.fenvovel.address.common.standardization.command.admin;

import com.fenvovel.address.common.standardization.command.AbstractStandardizer;
import com.fenvovel.address.common.standardization.command.enumeration.StandardizerName;
import com.fenvovel.address.common.standardization.model.StandardizeObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * TW standardizer post standardizer used for admin.
 */

public class TWAdminPostStandardizer extends AbstractStandardizer {
    public static final StandardizerName STANDARDIZER_NAME = StandardizerName.TW_ADMIN_POST;
    private CNAdminStandardizer adminStandardizer;

    public TWAdminPostStandardizer() {
        adminStandardizer = new CNAdminStandardizer();
    }

    @Override
    public void standardize(StandardizeObject obj) {
        obj.getNormalizeName().setOriginalName(obj.getInput());
    }

    /**
     * Has no patterns, so nothing is generated and getPatterns returns an empty map.
     */
    @Override
    public void generatePatterns(String dir, boolean kr) {

    }

    @Override
    public Map<String, Pattern> getPatterns(boolean kr) {
        return new HashMap<String, Pattern>();
    }
}

/*
 * Standardizes Taiwan admin names through the CN admin standardizer. Input is converted to
 * Simplified Chinese before delegating, and the body of the result is converted again. initialize
 * forwards to the delegate and marks this wrapper ready only after the delegate succeeds.
 */
package com.fenvovel.address.common.standardization.TW;

import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.standardization.CN.CNAdminStandardizer;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.commons.language.LanguageConverter;
import com.fenvovel.search.knowledge.KnowledgeRepository;

import org.apache.commons.lang.StringUtils;

/**
 * more information to see CNAdminStandardizer
 */
public class TWAdminStandardizer extends ComponentStandardizer {
    private CNAdminStandardizer adminStandardizer;

    public TWAdminStandardizer() {
        adminStandardizer = new CNAdminStandardizer();
    }

    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        // The init flag stays false when the delegate fails, so a later call retries.
        // Synchronization keeps two threads from initializing at the same time.
        if (init) {
            return true;
        }

        System.out.println("[TWAdminStandardizer] Start initialize");

        if (!adminStandardizer.initialize(knowledgeRepository)) {
            return false;
        }

        System.out.println("[TWAdminStandardizer] End initialize");
        init = true;

        return true;
    }

    @Override
    public Admin standardize(String input, boolean doCleanUp) {
        String convert = input;
        // Null or empty input goes to the delegate unconverted.
        if (StringUtils.isNotEmpty(input)) {
            convert = LanguageConverter.convertToSimplifiedChinese(input);
        }
        Admin admin = adminStandardizer.standardize(convert, doCleanUp);
        if (admin == null) {
            return null;
        } else {
            // The returned body is converted as well. originalName is then set to the caller's
            // unconverted input rather than the converted text given to the delegate.
            admin.setBody(LanguageConverter.convertToSimplifiedChinese(admin.getBody()));
            admin.setOriginalName(input);
            return admin;
        }
    }
}

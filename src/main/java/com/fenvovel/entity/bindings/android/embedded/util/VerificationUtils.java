/*
 * Rejects missing request fields by throwing EntityInvalidRequestException with a message that
 * names the field.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.bindings.android.embedded.exception.EntityInvalidRequestException;

import org.apache.commons.lang.StringUtils;

public class VerificationUtils {

    /**
     * StringUtils.isEmpty treats both null and "" as missing, while a blank string such as " "
     * passes.
     */
    public static void verify(String field, String fieldName) throws EntityException {
        if (StringUtils.isEmpty(field)) {
            throw new EntityInvalidRequestException("field <" + fieldName + "> is expected");
        }
    }
    
    /**
     * Only null fails here. A String argument with a String static type binds to the overload
     * above instead.
     */
    public static void verify(Object field, String fieldName) throws EntityException {
        if (field == null) {
            throw new EntityInvalidRequestException("field <" + fieldName + "> is expected");
        }
    }
}

/*
 * Unchecked error whose fixed message names the schema properties resource as absent from the
 * classpath.
 */
package com.fenvovel.unifiedsearch.exception;

import com.fenvovel.unifiedsearch.common.Constants;

public class SchemaPropertiesNotFoundException extends RuntimeException
{

    private static final long serialVersionUID = 1L;

    private static final String ERROR_MESSAGE = Constants.SCHEMA_PROPERTIES + " can't be found in classpath";

    public SchemaPropertiesNotFoundException()
    {
        super(ERROR_MESSAGE);
    }

}

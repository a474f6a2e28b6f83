/*
 * Unchecked error for a requested schema name that neither properties resource declares; the
 * message is that name.
 */
package com.fenvovel.unifiedsearch.exception;

public class SchemaNotDefinedException extends RuntimeException
{

    private static final long serialVersionUID = 6012726912906733776L;

    public SchemaNotDefinedException(String schemaName)
    {
        super(schemaName);
    }
}

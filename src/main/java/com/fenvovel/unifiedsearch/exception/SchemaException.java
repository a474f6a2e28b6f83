/*
 * Unchecked wrapper for failures while reading schema properties or building a schema.
 */
package com.fenvovel.unifiedsearch.exception;

public class SchemaException extends RuntimeException
{
    private static final long serialVersionUID = -8786127418254633538L;

    public SchemaException(Exception e)
    {
        super(e);
    }
}

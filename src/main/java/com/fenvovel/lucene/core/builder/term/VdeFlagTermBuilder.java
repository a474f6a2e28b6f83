package com.fenvovel.lucene.core.builder.term;

import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.List;

import org.apache.lucene.index.Term;

/**
 * Term for the flag that the index sets ("true") on admins that are VDE admins.
 */
public class VdeFlagTermBuilder extends TermBuilder
{
    private static final AddressSchema vdeFlagField = AddressSchema.STR_INDEXED_VDE_FLAG;

    private static final String FLAG_VALUE = String.valueOf(true);

    /**
     * The analyzed flag value as the term; the plain value when the analyzer gives no token.
     */
    public static Term build(String queryString)
    {
        List<String> tokens = analyze(vdeFlagField.getField(), FLAG_VALUE, queryString);
        if (tokens.isEmpty())
        {
            return new Term(vdeFlagField.getField(), FLAG_VALUE);
        }
        return new Term(vdeFlagField.getField(), tokens.get(0));
    }
}

/*
 * Creates a USStreetBodyOnlyFilter around each input stream; the argument map goes only to the
 * base factory and no options are read here.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

/**
 * Factory for {@link USStreetBodyOnlyFilter}.
 */
public final class USStreetBodyOnlyFilterFactory extends TokenFilterFactory {

    public USStreetBodyOnlyFilterFactory(Map<String, String> args) {
        super(args);
    }

    @Override
    public TokenStream create(TokenStream input) {
        return new USStreetBodyOnlyFilter(input);
    }
}

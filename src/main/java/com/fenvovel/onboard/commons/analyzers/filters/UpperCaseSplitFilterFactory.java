/*
 * Builds an UpperCaseSplitFilter around the given stream for analyzer configurations that name
 * this factory, passing the configuration arguments to the base factory unchanged.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class UpperCaseSplitFilterFactory extends TokenFilterFactory {

    public UpperCaseSplitFilterFactory(Map<String, String> args) {
        super(args);
    }

    @Override
    public TokenStream create(TokenStream input) {
        return new UpperCaseSplitFilter(input);
    }
}

/*
 * Wraps a Lucene token stream in a ChineseCityBodyFilter for analysis chains built from factories;
 * the factory takes no configuration.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

/**
 * Factory for {@link ChineseCityBodyFilter}. It takes no parameters.
 */
public class ChineseCityBodyFilterFactory extends TokenFilterFactory
{
    public ChineseCityBodyFilterFactory(Map<String, String> args)
    {
        super(args);
        // Any entry still in args after the base constructor has run is a parameter that no code
        // here reads, so construction fails.
        if (!args.isEmpty())
        {
            throw new IllegalArgumentException("Unknown parameters: " + args);
        }
    }

    @Override
    public TokenStream create(TokenStream input)
    {
        return new ChineseCityBodyFilter(input);
    }
}

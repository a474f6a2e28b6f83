package com.fenvovel.onboard.commons.analyzers.filters;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

/**
 * Factory for {@link TraditionalFilter}.
 *
 * <pre class="prettyprint">
 * &lt;fieldType name="text_full_lower_case" class="solr.TextField" positionIncrementGap="100"&gt;
 *   &lt;analyzer&gt;
 *     &lt;tokenizer class="solr.KeywordTokenizerFactory"/&gt;
 *     &lt;filter class="com.fenvovel.onboard.commons.analyzers.filters.TraditionalFilterFactory"/&gt;
 *   &lt;/analyzer&gt;
 * &lt;/fieldType&gt;</pre>
 *
 */
public class TraditionalFilterFactory extends TokenFilterFactory
{
    /** Creates a new TraditionalFilterFactory */
    public TraditionalFilterFactory(Map<String, String> args)
    {
        // No parameters are read here; the map only goes to the base class.
        super(args);


    }

    @Override
    public TokenStream create(TokenStream input)
    {
        // Each call wraps the given stream in a new TraditionalFilter.
        return new TraditionalFilter(input);
    }
}

package com.fenvovel.onboard.commons.analyzers;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.icu.ICUNormalizer2Filter;
import org.apache.lucene.analysis.icu.segmentation.ICUTokenizer;
import org.apache.lucene.analysis.icu.segmentation.ICUTokenizerConfig;
import org.apache.lucene.analysis.snowball.SnowballPorterFilterFactory;
import org.apache.lucene.analysis.util.ClasspathResourceLoader;

/**
 * Builds the ICU and Snowball pieces the language analyzers share.
 */
public class AnalyzerUtil
{
    /**
     * One ready factory per Snowball language name, e.g. "Danish".
     */
    private static final Map<String, SnowballPorterFilterFactory> snowballFactories = new ConcurrentHashMap<String, SnowballPorterFilterFactory>();

    private AnalyzerUtil()
    {
    }

    /**
     * Folds case, accents and other character differences (Unicode TR #30).
     */
    public static TokenStream getICUFoldingFilter(TokenStream input)
    {
        return new ICUFoldingFilter(input);
    }

    /**
     * Normalizes each token to NFKC with case folding.
     */
    public static TokenStream getICUNormalizer2Filter(TokenStream input)
    {
        return new ICUNormalizer2Filter(input);
    }

    /**
     * Segments the text into words with the given ICU configuration.
     */
    public static Tokenizer getICUTokenizer(Reader reader, ICUTokenizerConfig config)
    {
        return new ICUTokenizer(reader, config);
    }

    /**
     * The Snowball stemmer factory of a language, named as Snowball names its stemmers (e.g.
     * "Danish", "Turkish").
     */
    public static SnowballPorterFilterFactory getSnowballPorterFilterFactory(String language)
    {
        SnowballPorterFilterFactory factory = snowballFactories.get(language);
        if (factory == null)
        {
            Map<String, String> args = new HashMap<String, String>();
            args.put("language", language);
            factory = new SnowballPorterFilterFactory(args);
            try
            {
                // loads the stemmer class of the language
                factory.inform(new ClasspathResourceLoader(AnalyzerUtil.class));
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("No Snowball stemmer for " + language, e);
            }
            snowballFactories.put(language, factory);
        }
        return factory;
    }
}

/*
 * Builds and caches one Lucene analyzer per country: the indexed city and street fields go through
 * a country-specific BodyOnlyAnalyzer, and every other field is split on whitespace.
 */
package com.fenvovel.onboard.index.address.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.util.Version;

public final class AnalyzerFactory
{

    /**
     * Filled on the first request per country by getAnalyzer; later calls return the same analyzer
     * object.
     */
    private static Map<ACCountry, Analyzer> analyzers = new HashMap<ACCountry, Analyzer>();

    public static Analyzer getAnalyzer(ACCountry country)
    {
        if(analyzers.containsKey(country))
        {
            return analyzers.get(country);
        }
        else
        {
            Analyzer analyzer = createDefaultAnalyzer(country);
            analyzers.put(country, analyzer);
            return analyzer;
        }
    }

    private static Analyzer createDefaultAnalyzer(ACCountry country)
    {
        Map<String, Analyzer> fieldAnalyzers = new HashMap<String, Analyzer>();
        WhitespaceAnalyzer defaultAnalyzer = new WhitespaceAnalyzer(Version.LUCENE_45);

        // One BodyOnlyAnalyzer serves both fields; its tokenizer branches on the field name it is
        // given.
        BodyOnlyAnalyzer bodyOnlyAnalyzer = new BodyOnlyAnalyzer(country);
        fieldAnalyzers.put(AddressSchema.STR_INDEXED_CITY.getField(), bodyOnlyAnalyzer);
        fieldAnalyzers.put(AddressSchema.STR_INDEXED_STREET.getField(), bodyOnlyAnalyzer);

        return new PerFieldAnalyzerWrapper(defaultAnalyzer, fieldAnalyzers);
    }
}

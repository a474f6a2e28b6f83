/*
 * Builds a Lucene tokenizer that reads the whole field text, standardizes it for one address level
 * with the region cache picked by country and language, and emits at most one token holding the
 * cleaned body of the standardized name. The factory parses its "attr", "country" and "language"
 * arguments once, and each create call looks up the cache and hands it to a new tokenizer. The
 * tokenizer fills its token set on the first incrementToken after construction or reset, and reset
 * empties the set so the next call reads the input again.
 */
package com.fenvovel.address.common.tokenizer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeSource;

public class BodyOnlyFactory extends TokenizerFactory {

    private Properties props = new Properties();

    private final String PROPERTIES_FILE = "region.properties";

    private String attribute;

    private ACCountry country;
    private ACLanguage language;

    /**
     * "attr" selects the standardization branch inside the tokenizer, while "country" and
     * "language" are resolved here and only used in create to pick the region cache.
     */
    public BodyOnlyFactory(Map<String, String> args) {
        super(args);
        assureMatchVersion();
        attribute = get(args, "attr");
        country = KnowledgeUtil.getInstance().parseACCountry(get(args, "country"));
        language = ACLanguage.parse(get(args, "language"));
    }

    @Override
    public Tokenizer create(AttributeSource.AttributeFactory factory, Reader input) {
        // A country/language pair with no region cache stops tokenizer creation with an
        // IllegalArgumentException instead of producing a tokenizer with no cache.
        RegionStdCache instance = StdCacheManager.getRegionCache(country, language);
        if (instance == null) {
            throw new IllegalArgumentException("Input country is not supported !!");
        }

        return new BodyOnlyTokenizer(input, attribute, instance);
    }

    private static class BodyOnlyTokenizer extends Tokenizer {

        private String attribute;
        private RegionStdCache cacheItem;
        /**
         * Holds at most one term; an empty set marks that the input has not been read and
         * standardized yet.
         */
        Set<String> tokens = new HashSet<String>();
        private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
        private Iterator<String> it = tokens.iterator();

        protected BodyOnlyTokenizer(Reader input, String attribute, RegionStdCache cacheItem) {
            super(input);

            this.attribute = attribute;
            this.cacheItem = cacheItem;
        }

        @Override
        public boolean incrementToken() throws IOException {
            clearAttributes();

            // Runs on the first call after construction or reset.
            if (tokens.isEmpty()) {
                // The whole input forms the field text.
                String src = IOUtils.toString(input);
                if (src.isEmpty()) {
                    return false;
                }

                String output = "";
                // For L2 the text is standardized as a state; when no standardized state is found
                // the raw text is emitted unchanged.
                if (this.attribute.equalsIgnoreCase("L2")) {
                    NormalizeName stdSate = cacheItem.getStdSate(src);
                    if (stdSate == null) {
                        output = src;
                    } else {
                        output = cacheItem.getCleanBody(stdSate.getBody());
                    }
                } else if (this.attribute.equalsIgnoreCase("L3") || this.attribute.equalsIgnoreCase("L4")
                           || this.attribute.equalsIgnoreCase("L5") || this.attribute.equalsIgnoreCase("L6")
                           || this.attribute.equalsIgnoreCase("L7")) {
                    // Levels L3 through L7 all share the same admin-area standardization and
                    // differ only in which field the factory is configured for.
                    output = cacheItem.getCleanBody(cacheItem.getStdAdmin(src).getBody());
                } else if (this.attribute.equalsIgnoreCase("postal_code")) {
                    // Same pattern as L2: a postal code without a standardized form is emitted as
                    // typed.
                    NormalizeName stdPostalCode = cacheItem.getStdPostalCode(src);
                    if (stdPostalCode == null) {
                        output = src;
                    } else {
                        output = cacheItem.getCleanBody(stdPostalCode.getBody());
                    }
                } else if (this.attribute.equalsIgnoreCase("street")) {
                    // The street is standardized first, then its real body is extracted and
                    // cleaned like the other levels.
                    Street street = cacheItem.getStdStreet(src, true);
                    String body = cacheItem.getRealStreetBody(street);
                    output = cacheItem.getCleanBody(body);
                }

                // Any other attr value leaves output as the empty string, and an empty or null
                // cleaned body is treated the same, so the stream ends with no token.
                if (StringUtils.isEmpty(output)) {
                    return false;
                }
                tokens.add(output);
                // A fresh iterator is needed because the previous one is null after reset or was
                // created over the empty set before this add.
                it = tokens.iterator();
            }

            // After the single term is returned, later calls find the set non-empty and the
            // iterator exhausted, so the stream ends without reading input again.
            if (it.hasNext()) {
                termAtt.append(it.next());
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void reset() {
            // Clearing the set makes the next incrementToken read the input afresh; the null
            // iterator is only replaced once a term has been added, and it is never read while the
            // set is empty.
            it = null;
            tokens.clear();
        }

    }
}

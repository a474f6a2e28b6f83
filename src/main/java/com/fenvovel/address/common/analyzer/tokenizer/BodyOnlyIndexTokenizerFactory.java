/*
 * Builds a tokenizer that turns a whole field value into the body of a standardized city or street
 * for one configured country and language. The factory reads the "attr", "country" and "language"
 * arguments once and rejects a missing country or language. Each create call fetches the region
 * cache for that pair. The tokenizer reads its entire input as one query and lowercases it. It
 * asks the cache for the admin body or the real street body, splits that body on whitespace, and
 * emits the pieces one per call from a queue.
 */
package com.fenvovel.address.common.analyzer.tokenizer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeSource;

/**
 * To extract admin or street body from query/doc depend on different country
 */
public class BodyOnlyIndexTokenizerFactory extends TokenizerFactory {

    private ACCountry country;
    private ACLanguage language;
    private String attribute;

    /**
     * Creates a new BodyOnlyIndexTokenizerFactory
     */

    public BodyOnlyIndexTokenizerFactory(Map<String, String> args) {
        super(args);
        assureMatchVersion();
        // Only "city" or "street" (any case) yield tokens; any other value makes every tokenizer
        // from this factory emit nothing.
        attribute = get(args, "attr");
        String country = get(args, "country");
        String language = get(args, "language");

        System.out.println(" In BodyOnlyIndexTokenizer -- attribute = " + attribute + " country = "+ country+ " Language = "+ language);

        this.country = KnowledgeUtil.getInstance().parseACCountry(country);
        this.language = ACLanguage.parse(language);
        // ACLanguage.parse returns null only for a null name, so the language half of this check
        // fires only when the "language" argument is absent.
        if(this.country == null || this.language == null) {
            throw new IllegalArgumentException("No country or language found in config !!");
        }
    }

    @Override
    public Tokenizer create(AttributeSource.AttributeFactory attributeFactory, Reader input) {
        // The cache is looked up on every create call, so an unsupported country/language pair
        // fails when a tokenizer is requested, not at construction.
        RegionStdCache cacheItem = StdCacheManager.getRegionCache(country, language);
        if(null == cacheItem) {
            throw new IllegalArgumentException("Input country is not supported !!");
        }
        return new BodyOnlyIndexTokenizer(input, this.attribute, cacheItem);
    }

    private static class BodyOnlyIndexTokenizer extends Tokenizer {
        private String attribute;
        private RegionStdCache cacheItem;
        /**
         * Holds the body words not yet emitted. Each call takes one word from the head, so words
         * come out in their original order.
         */
        LinkedList<String> tokens = new LinkedList<>();
        private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

        protected BodyOnlyIndexTokenizer(Reader input, String attribute, RegionStdCache cacheItem) {
            super(input);
            this.attribute = attribute;
            this.cacheItem = cacheItem;
        }

        @Override
        public boolean incrementToken() throws IOException {
            clearAttributes();
            String val = "";
            // Drains words left from an earlier standardization before reading any more input.
            if(!tokens.isEmpty()) {
                termAtt.setEmpty();
                termAtt.append(tokens.removeFirst());
                return true;
            }
            // The whole input is standardized as a single query.
            String query = IOUtils.toString(this.input);
            // After the first call has consumed the reader, a later call reads an empty string
            // here, so the stream ends once the queue is empty.
            if(query.isEmpty()) {
                return false;
            }
            query = query.toLowerCase(Locale.ROOT);
            if(this.attribute.equalsIgnoreCase("city")) {
                val = cacheItem.getStdAdmin(query).getBody();
            } else if(this.attribute.equalsIgnoreCase("street")) {
                Street std = cacheItem.getStdStreet(query, true);
                val = cacheItem.getRealStreetBody(std);
            }
            if(StringUtils.isEmpty(val)) {
                return false;
            }

            // For example, a street body of "main st" becomes "main" on this call and "st" on the
            // next.
            if(val.contains(" ")) {
                Collections.addAll(tokens, StringUtils.split(val));
            } else {
                tokens.add(val);
            }
            termAtt.setEmpty();
            termAtt.append(tokens.removeFirst());
            return true;
        }

        @Override
        public void reset() {
            this.tokens.clear();
        }
    }
}

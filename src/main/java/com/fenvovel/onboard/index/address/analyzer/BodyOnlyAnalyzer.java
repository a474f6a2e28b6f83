/*
 * Turns an address field's full text into index tokens: the whole name plus the standardized body
 * of a city or street name, all lower-cased. The analyzer looks up the country's standardization
 * cache and hands it, with the field name, to a tokenizer. reset reads the entire input into one
 * string, and the first incrementToken call after it builds the token set, which later calls then
 * walk one by one.
 */
package com.fenvovel.onboard.index.address.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.helper.StemHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class BodyOnlyAnalyzer extends Analyzer
{

    protected ACCountry country;

    public BodyOnlyAnalyzer(ACCountry country)
    {
        this.country = country;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName, Reader reader)
    {

        // Uses the country's first listed language; an unsupported country fails here, when
        // components are created, not in the constructor.
        RegionStdCache regionCache = StdCacheManager
                .getRegionCache(country, country.getLanguages().get(0));

        if(regionCache == null)
        {
            throw new IllegalArgumentException("Input country is not supported !!");
        }

        return new TokenStreamComponents(new BodyOnlyTokenizer(reader, fieldName, regionCache));
    }

    private static class BodyOnlyTokenizer extends Tokenizer
    {
        /**
         * Holds the tokens for the current input; a HashSet, so duplicates collapse and the
         * emission order is unspecified.
         */
        Set<String> tokens = new HashSet<String>();
        private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
        private String fullName;
        private Iterator<String> it = tokens.iterator();
        private String attribute;
        private RegionStdCache cacheItem;

        protected BodyOnlyTokenizer(Reader reader, String Attribute, RegionStdCache cacheItem)
        {
            super(reader);
            this.attribute = Attribute;
            this.cacheItem = cacheItem;
        }

        /**
         * Reads to the end one char at a time and upper-cases the result; on an IOException the
         * trace is printed and the text read so far is returned.
         */
        protected String getString(Reader reader)
        {
            StringBuilder sb = new StringBuilder();
            int s;

            try
            {
                while ((s = reader.read()) != -1)
                {
                    sb.append((char) s);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return sb.toString().toUpperCase(Locale.ROOT);
        }

        @Override
        public final boolean incrementToken() throws IOException
        {
            clearAttributes();
            // The set is empty only on the first call after reset, so it is built once per input;
            // after all tokens are emitted it stays non-empty and the method returns false.
            if(tokens.isEmpty())
            {
                if(StringUtils.isNotBlank(fullName))
                {
                    fullName = fullName.toLowerCase(Locale.ROOT);
                    tokens.add(fullName);

                    String realName = "";

                    if(this.attribute.equalsIgnoreCase(AddressSchema.STR_INDEXED_CITY.getField()))
                    {
                        String realBody = this.cacheItem.getStdAdmin(fullName).getBody();

                        realName = StemHelper.stem(
                                StringHelper.removeConditionPunctuation(StringUtils.remove(this.cacheItem.getStandardizer()
                                        .removePrefixArticleWords(realBody), "'"))).trim();

                    }

                    if(this.attribute.equalsIgnoreCase(AddressSchema.STR_INDEXED_STREET.getField()))
                    {
                        Street street = this.cacheItem.getStdStreet(fullName, true);
                        String streetBody = this.cacheItem.getRealStreetBody(street);
                        realName = StemHelper.stem(StringHelper.removeConditionPunctuation(
                                StringUtils.remove(this.cacheItem.getStandardizer().removePrefixArticleWords(streetBody),
                                        "'"))).trim();
                    }

                    // A body with spaces yields each word plus the words joined without spaces,
                    // e.g. "north park" gives "north", "park" and "northpark", beside the full
                    // name.
                    if(realName.contains(" "))
                    {
                        String[] subRealName = StringUtils.split(realName);
                        Collections.addAll(tokens, subRealName);
                        tokens.add(StringUtils.remove(realName, ' '));
                    }
                    else
                    {
                        tokens.add(realName);
                    }
                    it = tokens.iterator();
                }
            }
            // it is still null when reset found a blank input, so no token is emitted.
            if(it == null || !it.hasNext())
                return false;
            termAtt.append(it.next());
            return true;
        }

        @Override
        public void reset() throws IOException
        {
            super.reset();
            // Reading here captures the whole input once per document; clearing tokens and the
            // iterator makes the next incrementToken rebuild the set.
            fullName = getString(input);
            it = null;
            tokens.clear();
        }
    }
}

/*
 * Collapses the entire input stream into a single token holding a standardized street body.
 * getTokens joins all upstream tokens with single spaces and standardizes the result through a
 * RegionStdCache into a Street. It then takes that Street's real body string and buffers it with
 * offsets from 0 to the last token's end. incrementToken emits that token once and returns false
 * after that. The constructor decides where the region comes from: a language selects countries
 * through ContextualModelConfig, while a country list uses its first country and that country's
 * first language.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onebox.utils.ContextualModelConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

public final class StreetBodyFilter extends TokenFilter {

    /**
     * Only one of lang and countries is set, depending on the constructor, and getTokens checks
     * lang first.
     */
    private ACLanguage lang;
    private List<ACCountry> countries;

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    protected StreetBodyFilter(TokenStream input, List<ACCountry> countries) {
        super(input);
        this.countries = countries;
    }

    public StreetBodyFilter(TokenStream input, ACLanguage lang){
        super(input);
        this.lang = lang;
    }

    @Override
    public boolean incrementToken() throws IOException {
        // After the first call the input is exhausted, so later calls add nothing and only drain
        // the buffer.
        getTokens();

        if (!tokenBuffer.isEmpty()){
            String currentToken = tokenBuffer.removeFirst();
            termAtt.setEmpty().append(currentToken);
            OffsetAttribute offAtt = offsetBuffer.removeFirst();
            offsetAtt.setOffset(offAtt.startOffset(), offAtt.endOffset());
            return true;
        }

        if (tokenBuffer.isEmpty()){
            offsetBuffer.clear();
        }

        return false;
    }

    @Override
    public void reset() throws IOException {
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }

    private void getTokens() throws IOException {
        StringBuilder buf = new StringBuilder();
        // End offset of the last upstream token; it stays 0 when the stream is empty.
        int len = 0;

        try {
            while ( input.incrementToken()){
                char[] tokenArr = termAtt.buffer();
                int tokenLen = termAtt.length();
                String tokenStr = new String(tokenArr, 0, tokenLen);
                // Tokens are rejoined with single spaces whatever separated them, e.g. tokens
                // "main" and "st" become "main st".
                buf.append(tokenStr).append(" ");
                len = offsetAtt.endOffset();
            }

            String origStr = buf.toString().trim();
            // An empty stream leaves both buffers empty, so incrementToken returns false.
            if (StringUtils.isEmpty(origStr)){
                return;
            }

            if(lang != null){
                List<ACCountry> cons = ContextualModelConfig.getModelCountries(lang.getLanguage());
                // A language that maps to no countries falls back to the US region, after a
                // message on standard error.
                if(CollectionUtils.isEmpty(cons)){
                    System.err.println("StreetBodyFilter.getTokens -- countries is empty");
                    cons = Arrays.asList(ACCountry.US);

                }
                // Only the first country in the list selects the standardization cache.
                RegionStdCache stdCache = StdCacheManager.getRegionCache(cons.get(0),lang);
                Street stdStreetStr = stdCache.getStdStreet(origStr);
                String realStreetStr = stdCache.getRealStreetBody(stdStreetStr);
                tokenBuffer.add(realStreetStr);
            }else{
            	RegionStdCache stdCache = StdCacheManager.getRegionCache(countries.get(0), countries.get(0).getLanguages().get(0));
                Street stdStreetStr = stdCache.getStdStreet(origStr);
                String realStreetStr = stdCache.getRealStreetBody(stdStreetStr);
                tokenBuffer.add(realStreetStr);
            }
            OffsetAttributeImpl offAtt = new OffsetAttributeImpl();
            // The single output token spans from offset 0 to the end offset of the last input
            // token.
            offAtt.setOffset(0, len);
            offsetBuffer.add(offAtt);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}

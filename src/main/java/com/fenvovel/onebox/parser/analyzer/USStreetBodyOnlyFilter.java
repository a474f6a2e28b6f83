/*
 * Replaces the whole input stream with a single token holding the street body taken from the
 * US-standardized form of all input words joined by spaces. getTokens consumes the input and
 * buffers at most one result, and incrementToken emits it. On the following call the input is
 * already exhausted, nothing is buffered, and incrementToken returns false.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

/**
 * Joins all input tokens and emits only the US street body of the standardized street.
 */
public final class USStreetBodyOnlyFilter extends TokenFilter {

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    protected USStreetBodyOnlyFilter(TokenStream in) {
        super(in);
    }

    @Override
    final public boolean incrementToken() throws IOException {
        getTokens();
        if (!tokenBuffer.isEmpty()) {
            termAtt.setEmpty().append(tokenBuffer.removeFirst());
            OffsetAttribute tempOffset = offsetBuffer.removeFirst();
            offsetAtt.setOffset(tempOffset.startOffset(), tempOffset.endOffset());
            return true;
        }
        // Clearing the offsets here keeps the two buffers in step once no term is pending.
        if(tokenBuffer.isEmpty()){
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

    private  void getTokens() throws IOException {
        // Input words are joined with single spaces, so tokens main and st become main st once the
        // trailing space is trimmed.
        StringBuilder sb = new StringBuilder();
        try {
            while (input.incrementToken()) {
                // Tokenization stage
                char[] termBuffer = termAtt.buffer();
                int termBufferLen = termAtt.length();
                String str = new String(termBuffer, 0, termBufferLen);
                sb.append(str).append(" ");
            }

            String streetBodyOnly = sb.toString().trim();
            // An empty or all-blank input leaves both buffers empty, which makes incrementToken
            // return false.
            if (StringUtils.isEmpty(streetBodyOnly)) {
                return;
            }
            // Standardization always uses the US region cache with the first language listed for
            // the US, whatever the input.
            RegionStdCache usStdCache = StdCacheManager.getRegionCache(ACCountry.US,
                    ACCountry.US.getLanguages().get(0));
            String enStreetBodyOnly = usStdCache.getRealStreetBody(usStdCache.getStdStreet(streetBodyOnly));

            tokenBuffer.add(enStreetBodyOnly);

            // The offsets recorded are whatever offsetAtt holds after the input reported it had no
            // more tokens, not a span built from the individual words.
            OffsetAttributeImpl tempOffset = new OffsetAttributeImpl();
            tempOffset.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            offsetBuffer.add(tempOffset);
        } catch (IOException e) {
            throw e;
        }

    }



}

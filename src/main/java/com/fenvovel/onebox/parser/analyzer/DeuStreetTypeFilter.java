/*
 * Splits any incoming token that ends in one of a few short street-type suffixes into a body token
 * and a suffix token. On its first call, incrementToken reads the whole upstream stream into two
 * index-aligned buffers, one for term text and one for offsets. Each call then emits the buffer
 * head. Pieces from a split go back to the front of the buffers, so they come out in order on the
 * following calls. reset clears both buffers along with the input, so a reused filter starts
 * empty.
 */
package com.fenvovel.onebox.parser.analyzer;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttributeImpl;

public final class DeuStreetTypeFilter extends TokenFilter {

    /**
     * A token found in this set is passed through whole, even if it ends with a street type.
     */
    private Set<String> ambiguousSet = new HashSet<String>();

    /**
     * Suffixes are tried in array order and the first match wins, e.g. "hauptstr" becomes "haupt"
     * and "str".
     */
    private String[] streetTypes = new String[] {"str", "bd", "ch", "pl"};

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);

    private LinkedList<String> tokenBuffer = new LinkedList<String>();
    /**
     * Holds copies of each token's offsets, because the shared offsetAtt is overwritten as soon as
     * the next upstream token is read.
     */
    private LinkedList<OffsetAttribute> offsetBuffer = new LinkedList<OffsetAttribute>();

    protected DeuStreetTypeFilter(TokenStream input) {
        super(input);
    }

    @Override
    public boolean incrementToken() throws IOException {
        // The term is copied into a String because termAtt's buffer is reused by the next upstream
        // token.
        while (input.incrementToken()){
            char[] tokenArr = termAtt.buffer();
            int tokenLen = termAtt.length();
            String tokenStr = new String(tokenArr, 0, tokenLen);
            tokenBuffer.add(tokenStr);

            OffsetAttributeImpl offAtt = new OffsetAttributeImpl();
            offAtt.setOffset(offsetAtt.startOffset(), offsetAtt.endOffset());
            offsetBuffer.add(offAtt);
        }

        if (tokenBuffer.isEmpty()){
            return false;
        }

        String currentToken = tokenBuffer.removeFirst();
        String[] splits = splitStreet(currentToken);
        if (splits.length == 1){
            termAtt.setEmpty().append(currentToken);
            OffsetAttribute offAtt = offsetBuffer.removeFirst();
            offsetAtt.setOffset(offAtt.startOffset(), offAtt.endOffset());
        } else {
            // The body keeps the source token's offsets, and each suffix piece is queued with the
            // same start and end, so both pieces point at the whole source word.
            termAtt.setEmpty().append(splits[0]);
            OffsetAttribute offAtt = offsetBuffer.removeFirst();
            offsetAtt.setOffset(offAtt.startOffset(), offAtt.endOffset());

            // Walking from the last piece down with addFirst leaves the pieces in their original
            // order at the head of the buffer, ahead of tokens not yet emitted.
            for (int i = splits.length - 1; i >= 1; i--) {
                OffsetAttribute offAtt2 = new OffsetAttributeImpl();
                offAtt2.setOffset(offAtt.startOffset(), offAtt.endOffset());
                offsetBuffer.addFirst(offAtt2);
                tokenBuffer.addFirst(splits[i]);
            }
        }

        return true;
    }

    private String[] splitStreet(String streetName) {
        if (ambiguousSet.contains(streetName)){
            return new String[] {streetName};
        }
        for (String streetType : streetTypes){
            // The length check keeps a token that is exactly a street type, such as "str", from
            // splitting into an empty body and itself.
            if (streetName.endsWith(streetType) && streetName.length() > streetType.length()){
                return new String[] {streetName.substring(0, streetName.length() - streetType.length()), streetName.substring(streetName.length() - streetType.length())};
            }
        }

        return new String[] {streetName};
    }

    @Override
    public void reset() throws IOException {
        input.reset();
        tokenBuffer.clear();
        offsetBuffer.clear();
    }
}

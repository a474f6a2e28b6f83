/*
 * Runs text through a Lucene analyzer and collects the emitted terms, either as plain strings or
 * with the character offsets each came from; getTokens(List) strips a list of the latter back to
 * strings.
 */
package com.fenvovel.onebox.parser.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class TokenUtility {

    @Deprecated
    public static List<String> getTokens(String fieldName, String text, Analyzer analyzer) throws IOException {
        TokenStream source = analyzer.tokenStream(fieldName, new StringReader(text));
        List<String> list = getTokens(source);
        source.close();
        return list;
    }

    @Deprecated
    public static List<String> getTokens(TokenStream source) throws IOException {
        List<String> tokens = new ArrayList<String>();
        CharTermAttribute cta = source.getAttribute(CharTermAttribute.class);
        source.reset();
        while (source.incrementToken()) {
            tokens.add(cta.toString());
        }
        return tokens;
    }

    public static List<TokenOffset> getTokenOffsetList(String fieldName, String text, Analyzer analyzer){
        List<TokenOffset> tokenOffsetList = new ArrayList<TokenOffset>();
        // try-with-resources closes the stream even on failure; end runs after the last token, as
        // Lucene's stream contract asks.
        try (TokenStream source = analyzer.tokenStream(fieldName, new StringReader(text))) {
            CharTermAttribute cta = source.getAttribute(CharTermAttribute.class);
            OffsetAttribute oa = source.getAttribute(OffsetAttribute.class);
            source.reset();
            while (source.incrementToken()) {
                // The end offset is exclusive, so text.substring(start, end) recovers the source
                // span even if the analyzer changed the term.
                tokenOffsetList.add(new TokenOffset(cta.toString(), oa.startOffset(), oa.endOffset()));
            }
            source.end();
        } catch (IOException ioe){
            ioe.printStackTrace();
        }
        return tokenOffsetList;
    }

    /**
     * Null or empty input gives a zero-length array, not null.
     */
    public static String[] getTokens(List<TokenOffset> tokenOffsetList){
        if(tokenOffsetList == null || tokenOffsetList.isEmpty()) return new String[0];
        String[] ret = new String[tokenOffsetList.size()];
        for(int i = 0; i < ret.length; i++){
            ret[i] = tokenOffsetList.get(i).getToken();
        }
        return ret;
    }

    public static class TokenOffset {
        private String token;
        private int startOff;
        private int endOff;
        public TokenOffset(String token, int startOffset, int endOffset){
            this.token = token;
            this.startOff = startOffset;
            this.endOff = endOffset;
        }
        public String getToken(){
            return this.token;
        }
        public int getStartOff(){
            return this.startOff;
        }
        public int getEndOff(){
            return this.endOff;
        }
    }
}

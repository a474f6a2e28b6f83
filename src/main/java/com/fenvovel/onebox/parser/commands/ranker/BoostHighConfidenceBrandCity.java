/*
 * Multiplies by 0.1 the score of each path that meets three tests: it comes from a module whose
 * name contains both "admin" and "cose", it passes a confidence test on its brand type, and it has
 * a brand whose text splits into enough words. doExecute applies the tests to every path; the word
 * count uses a Lucene StandardAnalyzer and a threshold chosen by the request locale's language.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

/**
 * Boost the path with brand city and is high confidence
 */
public class BoostHighConfidenceBrandCity extends RankerSubCommand {
    
    private static final double HIGH_CONFIDENCE_BRAND_NAME_BOOST = 0.1d;
    @Override
    protected void doExecute(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper
    ) throws SearchFlowException {
        for (ParsedPath path : contextWrapper.getContext().getPathList()){
            if (isHighConfidencePlaceAdminPath(path)
                && hasLongBrandName(path, requestWrapper.getRequest().getLocale())){

                path.setScore(path.getScore() * HIGH_CONFIDENCE_BRAND_NAME_BOOST);
                path.getScoreLog().multiply(getClass().getSimpleName(), HIGH_CONFIDENCE_BRAND_NAME_BOOST);
            }
        }
    }
    
    
    private boolean isHighConfidencePlaceAdminPath(ParsedPath path){
        
        if(!StringUtils.contains(path.getModule(), "admin")
            || !StringUtils.contains(path.getModule(), "cose")) {
            return false;
        }
        
        TokenType tokenType = getCoseType(path);
        
        // A path is high confidence unless its first BRAND token has subtype POI_NAME with a
        // knowledge POI score under 0.06; a path with no BRAND token passes here but fails the
        // brand-length test.
        return (tokenType != TokenType.POI_NAME
            || path.getKnowledgeContext().getKnowledgePoiScore() >= 0.06d);
    }
    
    private TokenType getCoseType(ParsedPath path){
        
        for(ParsedToken token : path.getParsedTokenList()){
            // Only the first BRAND token's subtype is used.
            if(token.getTag() == Tag.BRAND){
                return token.getSubTagType();
            }
        }
        
        return null;
    }
    
    private boolean hasLongBrandName(ParsedPath path, Locale locale){
    
        // Any one long BRAND token is enough.
        for(ParsedToken token : path.getParsedTokenList()){
            if(token.getTag().equals(Tag.BRAND)
                && hasLongBrandName(token, locale) ){
                return true;
            }
        }
        return false;
    }
    
    private boolean hasLongBrandName(ParsedToken token, Locale locale){
        
        // Chinese needs four analyzed tokens, and any other language or a null locale needs three.
        // Example: an English brand "grand central station" yields three tokens and qualifies,
        // while "central station" does not.
        int longNameSize = locale != null && locale.getLanguage().equalsIgnoreCase("zh") ? 4 : 3;
        
        return TokenUtility.getTokenOffsetList("", token.getToken(), new
                StandardAnalyzer(Version.LUCENE_45)).size() >= longNameSize;
    }
}

/*
 * Decides whether a search term the tagger could not classify should still be accepted, by looking
 * at what follows it in the query, and supplies per-country caps on how many grams a state, county
 * or admin candidate may span. The gram getters read three static country maps, filled once at
 * class load, and add a fixed buffer to mapped values. unknownSearchTermRecognized runs up to
 * three checks in order: street-type context when scanning from the end, street-type patterns for
 * Chinese requests, and a space-bounded street-type lookahead for Korean requests. The private
 * helpers rebuild the token tail after the term and either re-tokenize it or search the POI index
 * with it.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.address.city.CityIdentifier;
import com.fenvovel.query.knowledge.address.exception.StreetAdminTaggingException;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator.IdentifyContext;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator.TermContext;
import com.fenvovel.query.knowledge.address.street.StreetTypeIdentifier;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;

public class SearchTermRoleIdentifyHelper
{
    /**
     * Per-country gram caps; a country absent from a map falls back to the matching default
     * constant. The maps are public and mutable, and the getters below read them on every call.
     */
    public static Map<ACCountry, Integer> GRAM_STATE_MAX_CNT_MAPPER = new HashMap<ACCountry, Integer>();
    public static Map<ACCountry, Integer> GRAM_COUNTY_MAX_CNT_MAPPER = new HashMap<ACCountry, Integer>();
    public static Map<ACCountry, Integer> GRAM_TOKEN_MAX_CNT_MAPPER = new HashMap<ACCountry, Integer>();
    /**
     * buffer for check gram
     */
    public static final int BUFFER = 2;
    /**
     * These fallbacks are returned as they are, without BUFFER added, when a country has no entry
     * or is null.
     */
    public static final int DEFAUL_TOKEN_MAX_GRAM = 8;

    public static final int DEFAUL_STATE_MAX_GRAM = 6;
    public static final int DEFAUL_COUNTY_MAX_GRAM = 5;

    static
    {
        GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.CHINA, 8);
        GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.CHILE, 7);
        GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.SOUTH_KOREA, 7);

        GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.MEXICO, 5);
        GRAM_STATE_MAX_CNT_MAPPER.put(ACCountry.ARGENTINA, 5);

        GRAM_COUNTY_MAX_CNT_MAPPER.put(ACCountry.PORTUGAL, 4);
        GRAM_COUNTY_MAX_CNT_MAPPER.put(ACCountry.NETHERLANDS, 5);
        GRAM_COUNTY_MAX_CNT_MAPPER.put(ACCountry.SOUTH_KOREA, 9);

        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.CANADA, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.MEXICO, 9);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.PUERTORICO, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.CZECH_REPUBLIC, 7);

        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.SPAIN, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.ITALY, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.FRANCE, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.PORTUGAL, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.RUSSIA, 8);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.SLOVENIA, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.CHINA, 13);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.ARGENTINA, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.BRAZIL, 7);

        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.EGYPT, 8);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.ISRAEL, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.JORDAN, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.KUWAIT, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.LEBANON, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.SAUDI_ARABIA, 7);
        GRAM_TOKEN_MAX_CNT_MAPPER.put(ACCountry.GB, 8);
    }

    public static int getStateMaxGramCount(ACCountry country)
    {
        if ((country != null) && GRAM_STATE_MAX_CNT_MAPPER.containsKey(country))
        {
            // Only mapped values get BUFFER added: CHINA maps to 8, so the result is 10, while an
            // unmapped or null country gets 6 unchanged.
            return GRAM_STATE_MAX_CNT_MAPPER.get(country) + BUFFER;
        }

        return DEFAUL_STATE_MAX_GRAM;
    }

    public static int getCountyMaxGramCount(ACCountry country)
    {
        if ((country != null) && GRAM_COUNTY_MAX_CNT_MAPPER.containsKey(country))
        {
            // For example, SOUTH_KOREA gives 9 + 2 = 11 and PORTUGAL gives 4 + 2 = 6; any other
            // country gives 5.
            return GRAM_COUNTY_MAX_CNT_MAPPER.get(country) + BUFFER;
        }

        return DEFAUL_COUNTY_MAX_GRAM;
    }

    public static int getAdminMaxGramCount(ACCountry country)
    {
        if ((country != null) && GRAM_TOKEN_MAX_CNT_MAPPER.containsKey(country))
        {
            // For example, CHINA gives 13 + 2 = 15 and CANADA gives 7 + 2 = 9; an unlisted country
            // gets 8.
            return GRAM_TOKEN_MAX_CNT_MAPPER.get(country) + BUFFER;
        }

        return DEFAUL_TOKEN_MAX_GRAM;
    }
    
    /**
     * Filter out these unknown SearchTerms which could not be confirmed as admin or NE
     */
    public static boolean unknownSearchTermRecognized(ACCountry country, SearchTerm term, TermContext context, IdentifyContext identifyContext)
    {
    	// Index position + gram addresses the token right after the term, and the checks in this
    	// block look at that next token; any true result ends the method.
    	if (context.fromEnd)
        {
            if (StreetTypeIdentifier.isPrefixStreetTypeContext(country, term.getPosition() + term.getGram(), context, identifyContext))
            {
                // A next token that starts at offset 0 of the query accepts the term outright;
                // otherwise the term itself must be listed as street/admin ambiguous.
                if (context.tokens.get(term.getPosition() + term.getGram()).start == 0)
                {
                    return true;
                }

                if (StreetAdminTaggingException.isStreetAdminAmbiguous(country, term.getTerm()))
                {
                    return true;
                }
            }
            
            //$city tacoma $streettype 'nw' is x street
            if (StreetTypeIdentifier.isXStreet(country, term.getPosition()+ term.getGram(), context))
            {
            	return true;
            }
        }
    	
    	// Runs only for scans not from the end, with the config switch on and the request language
    	// Chinese ("zh"). Any false returned inside this block also skips the Korean check below,
    	// which could not match a Chinese request anyway.
    	if(!context.fromEnd && KnowledgeConfig.supportUnknownTermRecognized() && Locale.CHINESE.getLanguage().equalsIgnoreCase(identifyContext.queryTaggingContext.getRequestLanguage()))
    	{
    		// A city suffix on the term's own last token (position + gram - 1) rejects the term
    		// before any street-type test.
    		if(CityIdentifier.isCitySuffix(country,term.getPosition() + term.getGram()-1 ,context))
    		{
    			return false;
    		}
    		
    		if(country == null)
    		{
    			return false;
    		}
    		
    		// The ISO 639-2/B code is needed to parse an ACLanguage for the language-aware
    		// isStreetType calls; without a country or a code the term is rejected.
    		String langCode = LanguageCode.getISO6392BLanguageCode(identifyContext.queryTaggingContext.getRequestLanguage(), country.getIso2Name());
    		
    		if(StringUtils.isEmpty(langCode))
    		{
    			return false;
    		}
    		
    		// Pattern 1: the next token is a street type, the rest of the query is not an exact
    		// POI name, and the street-type token does not merge into a longer word when
    		// re-tokenized.
    		if(StreetTypeIdentifier.isStreetType(country, ACLanguage.parse(langCode), (term.getPosition() + term.getGram()), context)
    				&& !isPOI(country, (term.getPosition() + term.getGram()), context)
    				&& ! breakWordWithStreetType(term,country,(term.getPosition() + term.getGram()), context))
    		{
    			return true;
    		}
    		
    		else if(StreetTypeIdentifier.isOrdinal(country, (term.getPosition() + term.getGram()), context)
    				&& StreetTypeIdentifier.isStreetType(country, ACLanguage.parse(langCode), (term.getPosition() + term.getGram() + 1), context))
    		{
    			// Pattern 2 matched: an ordinal at the next token, followed one token later by a
    			// street type.
    			return true;
    		}
    		
    		else if(StreetTypeIdentifier.isDirection(country, (term.getPosition() + term.getGram()), context)
    				&& StreetTypeIdentifier.isStreetType(country, ACLanguage.parse(langCode), (term.getPosition() + term.getGram() + 1), context)
    				&&  !StreetTypeIdentifier.isStreetType(country, ACLanguage.parse(langCode), (term.getPosition() + term.getGram() + 2), context)
    				)
    		{
    			// Pattern 3 matched: a direction, then a street type, with no second street type
    			// right after it, so a direction followed by two street types is not accepted by
    			// this pattern.
    			return true;
    		}
    	}
    	
    	// Korean-only check: the query text between the term's end and the next space is tested as
    	// a street type. For example, if the term ends at offset 4 and the next space is at offset
    	// 7, the characters at offsets 4 to 6 are tested.
    	if (isSupportedLocale(identifyContext) && KnowledgeConfig.enableRespectSpecailCharsSeperate() && isSearchTermAfterwardsHasSpecialChars(term, identifyContext))
        {
            String query = identifyContext.queryTaggingContext.getQuery();
            for (String specialSeparator : SPECIAL_SEPERATE_CHARS)
            {
                int separatorIndex = query.indexOf(specialSeparator, term.getEnd());
                // With no space after the term's end there is no bounded candidate to test for
                // this separator.
                if (separatorIndex == -1)
                {
                    continue;
                }
                String potentialStreetType = StringUtils.substring(query, term.getEnd(), separatorIndex);
                if (StreetTypeIdentifier.isStreetType(country, potentialStreetType))
                {
                    return true;
                }
            }

        }

        return false;
    	
    }
    
    /**
     * Holds a single space, so every separator loop in this class runs once.
     */
    private static final String[] SPECIAL_SEPERATE_CHARS = new String[] { " " };

    private static boolean isSupportedLocale(IdentifyContext context)
    {
        //here, only support Korean
        return Locale.KOREA.getLanguage().equalsIgnoreCase(context.queryTaggingContext.getRequestLanguage());
    }

    /**
     * check if the rest of search term has special chars
     */
    public static boolean isSearchTermAfterwardsHasSpecialChars(SearchTerm term, IdentifyContext context)
    {
        String query = context.queryTaggingContext.getQuery();
        // Here the term position is used as a character offset into the query, and a space
        // anywhere at or after it counts, not only one directly after the term.
        if (term.getPosition() < query.length() - 1)
        {
            for (String specialSeparator : SPECIAL_SEPERATE_CHARS)
            {
                if (query.indexOf(specialSeparator, term.getPosition()) != -1)
                {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * check if the search term is directly followed by a special char
     */
    public static boolean isSearchTermFollowingBySpecialChars(SearchTerm term, IdentifyContext context)
    {
        String query = context.queryTaggingContext.getQuery();
        if (term.getPosition() < query.length() - 1)
        {
            for (String specialSeparator : SPECIAL_SEPERATE_CHARS)
            {
                // Only the character exactly at the term's end offset is compared; an end at or
                // past the query length gives false.
                if ( (term.getEnd() < query.length()) && String.valueOf(query.charAt(term.getEnd())).equalsIgnoreCase(specialSeparator))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /*
    see StreetInWithCityStateZipParser.java
    query:北京市palooze总店
    query:北京市紫竹院路79号华新大厦g08
    */
    private static boolean breakWordWithStreetType(SearchTerm term,ACCountry country,int position,TermContext context){
    	// Returns true when the street-type token at position, joined with every later token and
    	// run through the Chinese name analyzer, comes back with a first token longer than one
    	// character, meaning the street-type character is absorbed into a longer word. A position
    	// past the last token, a token that is not a street type, or an IOException gives false.
    	if(position < context.tokens.size()){
    		if(!StreetTypeIdentifier.isStreetType(country, context.tokens.get(position).term)){
    			return false;
    		}
    		
    		StringBuffer sb = new StringBuffer();
        	for(int i=position;i<context.tokens.size();i++){
        		sb.append(context.tokens.get(i).term);
        	}
        	try {
				List<Token> lstToken = AdminCandidateGenerateHelper.getTokens("fake", sb.toString(), ChineseEntityAnalyzer.getChineseNameAnalyzer(true, true));
				if(lstToken.get(0).term.length() > 1){
					return true;
				}
				else{
					return false;
				}
			} catch (IOException e) {
				return false;
			}
     
    	}
    	
    	return false;
    }
    
    private static boolean isPOI(ACCountry country, int position, TermContext context) {
    	// Concatenates the tokens from position to the end and asks the POI index for an exact
    	// match on that whole string; an IOException is printed and treated as no hit.
    	if(position < context.tokens.size()){
    		StringBuffer sb = new StringBuffer();
        	for(int i=position;i<context.tokens.size();i++){
        		sb.append(context.tokens.get(i).term);
        	}
        	try {
				Query poiQuery = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(Arrays.asList(sb.toString()),
						CollectionUtils.EMPTY_COLLECTION);
				if(SearcherFactory.getPoiSearcher().hasHit(poiQuery)){
					return true;
				}
				else{
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }


}

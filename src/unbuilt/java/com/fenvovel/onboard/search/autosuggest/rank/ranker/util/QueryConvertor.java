/*
 * Breaks a raw query into candidate structured queries, each a POI name plus an optional Address,
 * guided by the fields the suggestion reported as matched. The public structuriseQuery runs a
 * fixed pipeline for each input name. filterTags builds a token dictionary per matched field from
 * the suggestion and gives each space-separated query token its candidate tags. generatePatterns
 * expands these into every tag sequence, validatePatterns keeps the sequences the validator from
 * PatternValidatorFactory accepts, and generateStructuredQuery groups runs of equal tags into a
 * POI name and address fields.
 */
package com.fenvovel.onboard.search.autosuggest.rank.ranker.util;

import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;
import com.fenvovel.onboard.search.unifiedautosuggest.address.GeocoderSuggestionQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.util.PatternValidatorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;

/**
 * Unified AutoSuggest only deals with POI, address and combined query.
 * <ul>
 * <li> For POI query, it return you the POI name </li>
 * <li> For address query, it return the Address directly</li>
 * <li> For combined query, it separate them to POI name and address</li>
 * </ul>
 * <pre>
 * e.g 100 Sample St Exampleton, ST 00000
 *     1.POI name: null, address.city=Exampleton, address.state=ST, address.street=100 Sample St, etc..
 * 
 * e.g Samplecafe, Exampleton
 *     2.POI name: Samplecafe
 *     city=Exampleton
 * 
 * e.g Sampleshop, Exampleton, ST, 00000
 *     3.POI name: Sampleshop
 *     city=Exampleton, state=ST, postalcode=00000
 * </pre>
 * 
 */
public class QueryConvertor
{

    /**
     * Collects the queries from every input name into one list; an input that yields a null or
     * empty result contributes nothing.
     */
    public static List<StructuredQuery> structuriseQuery( NameDataProvider provider )
    {
        List<StructuredQuery> structuredQuerys = new ArrayList<StructuredQuery>();
        for ( String input : provider.getInputNames() )
        {
            List<Tag> matchedFields = provider.getSuggestion().getMatchedFieldList();
            List<StructuredQuery> querys = structuriseQuery( input, provider.getSuggestion(), matchedFields );
            if ( CollectionUtils.isNotEmpty( querys ) )
            {
                structuredQuerys.addAll( querys );
            }
        }
        return structuredQuerys;
    }

    /**
     * Tags are only candidates: a token may carry several, and each combination that passes
     * validation becomes its own StructuredQuery, so one input can give several readings that the
     * caller scores separately.
     */
    private static List<StructuredQuery> structuriseQuery( String input, Suggestion suggestion,
            List<Tag> matchedFields )
    {
        final List<List<Tag>> tagCandidateQueue = filterTags( input, suggestion, matchedFields );
        final List<List<Tag>> tagPatterns = generatePatterns( tagCandidateQueue );
        final List<List<Tag>> validTagPatterns = validatePatterns( tagPatterns );

        return generateStructuredQuery( input, validTagPatterns, suggestion );
    }

    /**
     * Filter the possible tags for each query token according to the matchedTags of the suggestion.
     * 
     * @param input
     * @param suggestion
     * @param matchedFields
     * @return
     */
    private static List<List<Tag>> filterTags( String input, Suggestion suggestion, List<Tag> matchedFields )
    {
        Map<Tag, Set<String>> resultTokenDict = generateResultTokenDict( suggestion, matchedFields );
        // Splitting on single spaces means two adjacent spaces give an empty token, which
        // prefix-matches nothing and so receives every dictionary tag as a candidate.
        String[] queryTokens = input.split( " " );
        List<List<Tag>> queryTokensTagsList = new ArrayList<List<Tag>>();
        for ( String queryToken : queryTokens )
        {
            queryTokensTagsList.add( getTagsOfQueryToken( queryToken, resultTokenDict ) );
        }
        return queryTokensTagsList;
    }

    private static Map<Tag, Set<String>> generateResultTokenDict( Suggestion suggestion, List<Tag> matchedFields )
    {
        // Place and address suggestions read their field values from different sources with
        // different analyzers; any other suggestion type gets a null dictionary.
        if ( Suggestion.SuggestionType.PLACE == suggestion.getType() )
        {
            return generatePlaceTokenDict( suggestion.getPlace(), matchedFields );
        }
        else if ( Suggestion.SuggestionType.ADDRESS == suggestion.getType() )
        {
            return generateAddressTokenDict( suggestion.getAddress().getAddress(), matchedFields );
        }
        return null;
    }

    @SuppressWarnings( "incomplete-switch" )
    private static Map<Tag, Set<String>> generatePlaceTokenDict( POI poi, List<Tag> matchedFields )
    {
        // The schema name is "poi." followed by the lower-cased name of the current region.
        final String poiAnalyzerSchema = "poi." + Region.getCurrentRegion().name().toLowerCase();
        final Analyzer analyzer = UnifiedAnalyzerHelper.getQueryAnalyzer( poiAnalyzerSchema );

        Map<Tag, Set<String>> tokenDict = new HashMap<Tag, Set<String>>();
        // Every matched field gets a set, even a field with no case below such as ZIP, so it stays
        // as a key with no tokens. Such a field never matches a query token but still appears
        // among the fallback tags. Duplicate fields share one set.
        for ( Tag field : matchedFields )
        {
            Set<String> tokens = tokenDict.get( field );
            if ( tokens == null )
            {
                tokens = new HashSet<String>();
                tokenDict.put( field, tokens );

            }
            switch ( field )
            {
                case BRAND:
                    addNameTokensToDict( tokens, poi.getName(), analyzer );
                    break;
                case CATEGORYNAME:
                    addNameTokensToDict( tokens, poi.getCategoryLabels(), analyzer );
                    break;
                case STREET:
                    addNameTokensToDict( tokens, poi.getStreet(), analyzer );
                    break;
                case DOOR:
                    addNameTokensToDict( tokens, poi.getDoorNum(), analyzer );
                    break;
                case LOCALITY:
                    addNameTokensToDict( tokens, poi.getBuildUp(), analyzer );
                    break;
                case CITY:
                    addNameTokensToDict( tokens, poi.getCity(), analyzer );
                    break;
                case COUNTY:
                    addNameTokensToDict( tokens, poi.getCounty(), analyzer );
                    break;
                case STATE:
                    addNameTokensToDict( tokens, poi.getState(), analyzer );
                    break;
                case COUNTRY:
                    addNameTokensToDict( tokens, poi.getCountry(), analyzer );
                    break;
            }
        }

        return tokenDict;
    }

    @SuppressWarnings( "incomplete-switch" )
    private static Map<Tag, Set<String>> generateAddressTokenDict( StdAddress address, List<Tag> matchedFields )
    {
        Analyzer analyzer = null;
        // One analyzer serves all fields: the street schema when STREET is among the matched
        // fields, otherwise the admin schema.
        if ( matchedFields.contains( Tag.STREET ) )
        {
            analyzer = GeocoderSuggestionQueryHelper.getAnalyzer( AddressSchema.getStreetSchemaName() );
        }
        else
        {
            analyzer = GeocoderSuggestionQueryHelper.getAnalyzer( AddressSchema.getAdminSchemaName() );
        }

        Map<Tag, Set<String>> tokenDict = new HashMap<Tag, Set<String>>();
        for ( Tag field : matchedFields )
        {
            Set<String> tokens = tokenDict.get( field );
            if ( tokens == null )
            {
                tokens = new HashSet<String>();
                tokenDict.put( field, tokens );

            }
            // Door and country are read through their nested objects, the door's original name and
            // the country's ISO3 name, while the other fields are passed as returned.
            switch ( field )
            {
                case STREET:
                    addNameTokensToDict( tokens, address.getStreet(), analyzer );
                    break;
                case DOOR:
                    addNameTokensToDict( tokens, address.getDoor().getOriginalName(), analyzer );
                    break;
                case LOCALITY:
                    addNameTokensToDict( tokens, address.getLocality(), analyzer );
                    break;
                case CITY:
                    addNameTokensToDict( tokens, address.getCity(), analyzer );
                    break;
                case COUNTY:
                    addNameTokensToDict( tokens, address.getCounty(), analyzer );
                    break;
                case STATE:
                    addNameTokensToDict( tokens, address.getState(), analyzer );
                    break;
                case COUNTRY:
                    addNameTokensToDict( tokens, address.getCountry().getIso3Name(), analyzer );
                    break;
                case XSTREET:
                    addNameTokensToDict( tokens, address.getXstreet(), analyzer );
                    break;
            }
        }
        return tokenDict;
    }

    /**
     * Gets the possible tag set for the query token.
     * 
     * @param queryToken
     * @param tokenDict
     * @return
     */
    private static List<Tag> getTagsOfQueryToken( String queryToken, Map<Tag, Set<String>> tokenDict )
    {
        // A tag is added at most once per query token, because the inner loop stops at the first
        // of the field's tokens that the query token prefixes.
        List<Tag> tags = new ArrayList<Tag>();
        for ( Map.Entry<Tag, Set<String>> entry : tokenDict.entrySet() )
        {
            for ( String token : entry.getValue() )
            {
                if ( isPrefixMatch( token, queryToken ) )
                {
                    tags.add( entry.getKey() );
                    break;
                }
            }
        }

        // if the POI misspelled, we do nothing about this, just assume they misspell whatever part.
        if ( CollectionUtils.isEmpty( tags ) )
        {
            // With no match, for example a misspelled token, every field key becomes a candidate,
            // so the token does not block pattern generation; with an empty dictionary the token
            // still has no candidates and no pattern can be formed.
            tags.addAll( tokenDict.keySet() );
        }

        return tags;
    }

    /**
     * Returns true if the query token is a prefix of the result token, ignoring punctuation and case.
     * 
     * @param resultToken
     * @param queryToken
     * @return
     */
    private static boolean isPrefixMatch( String resultToken, String queryToken )
    {
        // Punctuation is stripped from both sides before comparing, so the query "Samp," matches
        // "Samplecafe"; a token made only of punctuation becomes empty and never matches.
        String pureResultToken = resultToken.replaceAll( "\\p{P}+", "" );
        String pureQueryToken = queryToken.replaceAll( "\\p{P}+", "" );

        if ( StringUtils.isEmpty( pureResultToken ) || StringUtils.isEmpty( pureQueryToken ) )
        {
            return false;
        }
        else
        {
            return pureResultToken.toLowerCase().startsWith( pureQueryToken.toLowerCase() );
        }

    }

    /**
     * Adds the NormalizeName instance to the dictionary. For NormalizeName, the tokens are generated by two ways:
     * original name, name.getBody
     * 
     * @param nameTokens
     * @param name
     * @param analyzer
     */
    private static void addNameTokensToDict( Set<String> nameTokens, NormalizeName name, Analyzer analyzer )
    {
        // The original name and the body are both tokenized into the same set, so either form can
        // be prefix-matched.
        if ( name != null )
        {
            addNameTokensToDict( nameTokens, name.getOriginalName(), analyzer );
            addNameTokensToDict( nameTokens, name.getBody(), analyzer );
        }
    }

    private static void addNameTokensToDict( Set<String> nameTokens, String nameString, Analyzer analyzer )
    {
        if ( StringUtils.isEmpty( nameString ) )
        {
            return;
        }

        // Each space-separated piece is analyzed separately and all resulting tokens go into one
        // set; a piece whose analysis throws IOException is printed and skipped while the other
        // pieces still count.
        String[] names = nameString.split( " " );
        if ( names == null || names.length == 0 )
        {
            return;
        }

        for ( String name : names )
        {
            try
            {
                nameTokens.addAll( TokenUtility.getTokens( null, name, analyzer ) );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }

        return;
    }

    /**
     * Generates all tag patterns by combining the candidate tags of each token.
     * 
     * @param tokenTags
     * @return
     */
    private static List<List<Tag>> generatePatterns( List<List<Tag>> tokenTags )
    {
        // A null or empty token list gives null rather than an empty list.
        if ( CollectionUtils.isEmpty( tokenTags ) )
        {
            return null;
        }

        List<List<Tag>> patterns = new ArrayList<List<Tag>>();
        Stack<Tag> stack = new Stack<Tag>();
        dfsIterate( stack, tokenTags, patterns );

        return patterns;
    }

    /**
     * Depth-first expansion where the stack depth is the index of the next token. Each candidate
     * of that token is pushed, the remaining tokens are expanded recursively, and the candidate is
     * then popped; a full stack is copied out as one pattern. For candidates [[BRAND], [CITY,
     * BRAND]] this gives [BRAND, CITY] and then [BRAND, BRAND]. The pattern count is the product
     * of the list sizes, so any empty list yields none.
     */
    private static void dfsIterate( Stack<Tag> stack, List<List<Tag>> tokenTags, List<List<Tag>> patterns )
    {
        int index = stack.size(); // the index of next element to push
        if ( index < tokenTags.size() )
        {
            for ( int i = 0; i < tokenTags.get( index ).size(); ++i )
            {
                stack.push( tokenTags.get( index ).get( i ) );
                dfsIterate( stack, tokenTags, patterns );
                stack.pop();
            }
        }
        else
        { // reaches the end of the pattern
            List<Tag> pattern = new ArrayList<Tag>();
            Enumeration<Tag> en = stack.elements();
            while ( en.hasMoreElements() )
            {
                pattern.add( en.nextElement() );
            }
            patterns.add( pattern );
        }
    }

    private static List<List<Tag>> validatePatterns( List<List<Tag>> patterns )
    {
        List<List<Tag>> validPatterns = new ArrayList<List<Tag>>();

        for ( List<Tag> pattern : patterns )
        {
            // Patterns keep their generated order, and only those the validator accepts are kept.
            if ( PatternValidatorFactory.getPatternValidator().isValid( pattern ) )
            {
                validPatterns.add( pattern );
            }
        }

        return validPatterns;
    }

    /**
     * Generates the structured query according to the patterns.
     * 
     * @param queryInput
     * @param patterns
     * @return
     */
    private static List<StructuredQuery> generateStructuredQuery( String queryInput, List<List<Tag>> patterns,
            Suggestion suggestion )
    {
        // Returns null when there is no input or no valid pattern; the public structuriseQuery
        // treats that like an empty list.
        if ( StringUtils.isEmpty( queryInput ) || CollectionUtils.isEmpty( patterns ) )
        {
            return null;
        }

        List<StructuredQuery> queryList = new ArrayList<StructuredQuery>();
        String[] queryTokens = queryInput.split( " " );
        Address address;
        String poiName;
        for ( List<Tag> pattern : patterns )
        {
            // A pattern must give exactly one tag per query token; a length mismatch drops the
            // pattern.
            if ( queryTokens.length != pattern.size() )
            {
                // ABORT TO GENERATE THIS PATTERN
                continue;
            }
            poiName = "";
            address = null;
            Tag lastTag = null;
            String elementStr = "";
            // Consecutive tokens with the same tag are joined with spaces into one element. When
            // the tag changes, the finished element is stored as the POI name or as an address
            // field according to the previous tag, and the current token starts a new element. For
            // "Sampleshop, Exampleton, ST," with [T, CITY, STATE], where Tag.isPlace accepts T and
            // Tag.isAddress accepts CITY and STATE, this gives the POI name "Sampleshop", city
            // "Exampleton" and state "ST", with trailing commas removed.
            for ( int i = 0; i < pattern.size(); ++i )
            {
                if ( pattern.get( i ) != lastTag )
                {
                    if ( Tag.isPlace( lastTag ) )
                    {
                        // A later place element overwrites an earlier one, so only the last place
                        // run becomes the POI name; an element whose tag neither check accepts is
                        // dropped.
                        poiName = removeEndingPunctuations( elementStr.trim() );
                    }
                    else if ( Tag.isAddress( lastTag ) )
                    {
                        if ( address == null )
                        {
                            address = new Address();
                        }
                        setAddressFiled( address, lastTag, elementStr.trim() );
                    }
                    elementStr = queryTokens[ i ];
                    lastTag = pattern.get( i );
                }
                else
                {
                    elementStr = elementStr + " " + queryTokens[ i ];
                }
            }
            // The final element is never followed by a tag change, so it is stored here, after the
            // loop.
            if ( Tag.isPlace( lastTag ) )
            {
                poiName = removeEndingPunctuations( elementStr.trim() );
            }
            else if ( Tag.isAddress( lastTag ) )
            {
                if ( address == null )
                {
                    address = new Address();
                }
                setAddressFiled( address, lastTag, elementStr.trim() );
            }

            // Country and language are filled in only when at least one address field was parsed;
            // a query with a name and no address keeps a null address, which StructuredQuery
            // reports as type POI.
            if ( address != null )
            {
                setNecessaryFields( address, suggestion );
            }

            // An empty POI name makes StructuredQuery report the query type as ADDRESS.
            queryList.add( new StructuredQuery( poiName, address ) );
        }
        return queryList;
    }

    /**
     * Tags with no address field here, such as place tags, leave the address unchanged; the value
     * is stripped of trailing commas again.
     */
    private static void setAddressFiled( Address address, Tag tag, String elementStr )
    {
        elementStr = removeEndingPunctuations( elementStr );
        switch ( tag )
        {
            case STREET:
                address.setStreet( elementStr );
                break;
            case LOCALITY:
                address.setLocality( elementStr );
                break;
            case CITY:
                address.setCity( elementStr );
                break;
            case COUNTY:
                address.setCounty( elementStr );
                break;
            case STATE:
                address.setState( elementStr );
                break;
            case COUNTRY:
                address.setCountry( elementStr );
                break;
            case XSTREET:
                address.setXstreet( elementStr );
                break;
            case ZIP:
                address.setPostalcode( elementStr );
                break;
            case DOOR:
                address.setDoor( elementStr );
                break;
            default:
                break;
        }
        return;
    }

    private static String removeEndingPunctuations( String string )
    {
        // Only commas count, and the loop removes them one at a time from the end, so "ST,,"
        // becomes "ST" and "," becomes an empty string.
        String[] punctuations = { "," };
        String output = string;
        while ( !output.isEmpty() && StringUtils.lastIndexOfAny( output, punctuations ) == output.length() - 1 )
        {
            output = output.substring( 0, output.length() - 1 );
        }
        return output;
    }

    /**
     * Fills only country and language, and only where the query left them empty, from the
     * suggestion: the ISO3 country and language of an address suggestion, or the POI's country and
     * selected language for a place.
     */
    private static void setNecessaryFields( Address address, Suggestion suggestion )
    {
        if ( address == null )
        {
            return;
        }

        if ( suggestion.getType() == Suggestion.SuggestionType.ADDRESS )
        {
            if ( StringUtils.isEmpty( address.getCountry() ) )
            {
                address.setCountry( suggestion.getAddress().getAddress().getCountry().getIso3Name() );
            }
            if ( StringUtils.isEmpty( address.getLanguage() ) )
            {
                address.setLanguage( suggestion.getAddress().getAddress().getLanguage().getLanguage() );
            }
        }
        else if ( suggestion.getType() == Suggestion.SuggestionType.PLACE )
        {
            if ( StringUtils.isEmpty( address.getCountry() ) )
            {
                address.setCountry( suggestion.getPlace().getCountry() );
            }
            if ( StringUtils.isEmpty( address.getLanguage() ) )
            {
                address.setLanguage( suggestion.getPlace().getSelectedLang() );
            }
        }
    }
}

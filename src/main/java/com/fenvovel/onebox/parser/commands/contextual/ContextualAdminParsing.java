/*
 * Rewrites the parser context's path list. It sends one token of each eligible path to address
 * identification and splices the returned address tags into new candidate paths. The path's source
 * kind (a lone unknown token, an ADMIN token or an ADDRESS token) picks both the token that is
 * sent and how the results replace it. Paths with no such token pass through unchanged. Country
 * tags from each response are added to the context, and later sub-paths without a country of their
 * own fall back on them. Once every path is handled, fuzzy brand or category paths are pruned when
 * an admin-only path exists, and region filters for CN and EU trim the list before it is written
 * back.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.AbstractParserCommand;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.address.AddressIdentifyRequest;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;
import com.fenvovel.query.knowledge.address.AddressQueryResult;
import com.fenvovel.query.knowledge.address.AddressTag;
import com.fenvovel.query.knowledge.address.AddressType;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Runs as a parser command, and isSkipped lets the flow bypass doExecute when no path has an
 * eligible token.
 */
public class ContextualAdminParsing extends AbstractParserCommand
{
    /**
     * Returned by getAdminIndex when no token qualifies, and doExecute then keeps the path as it
     * is.
     */
    private static final int INVALID_INDEX = -1;

    /**
     * Supplies the address identifier, which doExecute queries once for each eligible path.
     */
    private QueryKnowledgeFactory queryKnowledgeFactory;


    public ContextualAdminParsing(QueryKnowledgeFactory queryKnowledgeFactory)
    {
        this.queryKnowledgeFactory = queryKnowledgeFactory;
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> request,
        ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
    {
        // Returns false as soon as any path has a source other than INVALID, so the command is
        // skipped only when every path lacks such a token, and also when the path list is empty.
        for (ParsedPath parsedPath : context.getContext().getPathList())
        {
            AdminSource adminSource = getAdminSource(parsedPath);
            if (adminSource != AdminSource.INVALID)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
        ContextWrapper<ParserContext> contextWrapper,
        ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException
    {        
        ParserRequest request = requestWrapper.getRequest();
        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> paths = context.getPathList();
        List<ParsedPath> newPaths = new ArrayList<ParsedPath>();
        // Computed once from the incoming paths, before any of them are rewritten. A path counts
        // as exact when each of its tokens has an exact tag and an exact match, so a path with no
        // tokens also counts.
        boolean hasExactResult = hasExactResult(paths);
        for (ParsedPath path : paths)
        {
            AdminSource adminSource = getAdminSource(path);
            // The index is the lone UNKNOWN token of a one-token path, or else the first ADMIN or
            // ADDRESS token, matching the token kind that decided the source.
            int adminIndex = getAdminIndex(path);
            if (adminSource == AdminSource.INVALID || adminIndex == INVALID_INDEX)
            {
                newPaths.add(path);
                continue;
            }
            // Only this one token's text is sent, and the path's other tokens are kept and
            // re-spliced by the source-specific builders.
            ParsedToken token = path.getParsedTokenList().get(adminIndex);
            String word = token.getToken();
            AddressIdentifyRequest queryRequest =
                new AddressIdentifyRequest(word, null, request.getLat(), request.getLon(),
                    request.getLocationContext());
            Locale locale = request.getLocale();
            // The language is set only when the request carries a locale.
            if (locale != null)
            {
                queryRequest.setLanguage(locale.getLanguage());
            }
            /**
             * set is_exact_only flag: if there exists one path all tokens is exact match tag, address
             * only consider exact results
             **/
            queryRequest.setHasGoodWholeQuery(hasExactResult);
            // queryResponse may be null, and log and the builders each treat null or empty results
            // as no match.
            AddressIdentifyResponse queryResponse =
                queryKnowledgeFactory.getAddresQueryIdentifer().identify(queryRequest);
            log(context, queryResponse);
            // For an ADMIN path with no results, null comes back and nothing is added here, so the
            // original path drops out of newPaths and stays only in the context's failed paths.
            List<ParsedPath> resultPaths = createNewPaths(path, context, adminSource, queryResponse);
            if ((resultPaths != null) && !resultPaths.isEmpty())
            {
                newPaths.addAll(resultPaths);
            }
            // keep one unknown-only path and drop US zip-city paths
            newPaths = removeZipCityInUS(removeDupUnkown(newPaths), context.getInitPath());
            // Countries are added only after this path's sub-paths were built, so createSubPath's
            // context fallback sees countries from earlier paths, not from this response.
            if (queryResponse == null || queryResponse.getResults() == null)
            {
                continue;
            }
            for (AddressQueryResult addressQueryResult : queryResponse.getResults())
            {
                ACCountry country = getCountry(addressQueryResult.getResult());
                if (country != null)
                {
                    context.addCountry(country);
                }
            }
        }

        // remove overlap fuzzy category with admin
        newPaths = removeFuzzyCategoryOverlapWithAdmin(newPaths);

        // CN: drop unknown/country only paths if at least two admin paths exist
        if (Region.getCurrentRegion() == Region.CN)
        {
            // Edits newPaths in place, unlike the other filters, which return new lists.
            removeUnknownIfHighConfidenceAdmin(newPaths);
        }
                
        // EU: limit admin paths per country
        if (Region.getCurrentRegion() == Region.EU)
        {
            newPaths = pickBestCandidateByCountry(newPaths);
        }
        // The rebuilt list replaces the context's paths.
        context.setPathList(newPaths);
    }

    /**
     * Records the raw result list, or an empty string when there is none, under the AdminParsing
     * key in both the timer trace and the context log map, and is called once for each eligible
     * path.
     */
    private void log(ParserContext context, AddressIdentifyResponse queryResponse)
    {
        // generate log
        String value = "";
        if (queryResponse != null && queryResponse.getResults() != null)
        {
            value = queryResponse.getResults().toString();
        }
        STimer.put(ParserContext.LogKey.AdminParsing.name(), value);
        context.getLogMap().put(ParserContext.LogKey.AdminParsing, value);
    }

    /**
     * Drops exact ZIP CITY and ZIP CITY COUNTRY paths whose knowledge countries include US. If
     * that removes every path, the context's initial path is returned alone, so this filter never
     * leaves an empty list. Null or empty input is returned as it is.
     */
    private List<ParsedPath> removeZipCityInUS(List<ParsedPath> paths, ParsedPath initPath)
    {
        if (paths == null || paths.isEmpty())
        {
            return paths;
        }

        List<ParsedPath> results = new ArrayList<ParsedPath>();
        for (ParsedPath path : paths)
        {
            if (inUS(path) && zipCityPattern(path))
            {
                continue;
            }

            results.add(path);
        }

        if (results.isEmpty())
        {
            results.add(initPath);
        }

        return results;
    }

    /**
     * Needs an exact path whose tags come in exactly this order and length, so for example ZIP,
     * CITY, STATE does not match.
     */
    private boolean zipCityPattern(ParsedPath path)
    {
        if (!path.isExactPath())
        {
            return false;
        }

        List<ParsedToken> tokens = path.getParsedTokenList();
        // ZIP CITY
        if (tokens.size() == 2 && Tag.ZIP.equals(tokens.get(0).getTag())
            && Tag.CITY.equals(tokens.get(1).getTag()))
        {
            return true;
        }

        // ZIP CITY COUNTRY
        if (tokens.size() == 3 && Tag.ZIP.equals(tokens.get(0).getTag())
            && Tag.CITY.equals(tokens.get(1).getTag()) && Tag.COUNTRY.equals(tokens.get(2).getTag()))
        {
            return true;
        }

        return false;
    }

    private boolean inUS(ParsedPath path)
    {
        List<ACCountry> countries = path.getCountryFromKnowledge();
        if (countries != null && countries.contains(ACCountry.US))
        {
            return true;
        }
        return false;
    }

    private boolean hasExactResult(List<ParsedPath> paths)
    {
        for (ParsedPath parsedPath : paths)
        {
            boolean isExact = true;
            for (ParsedToken token : parsedPath.getParsedTokenList())
            {
                // An exact tag alone is not enough, because the token must also report an exact
                // match.
                if (!OneboxTagHelper.isExactTag(token.getTag()) || !token.isExactMatch())
                {
                    isExact = false;
                    break;
                }
            }

            if (isExact)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The admin test needs every token of a path to carry an exact admin tag, and a path with no
     * tokens passes it too. When such a path exists, only single-token fuzzy BRAND paths are
     * removed, and all other paths keep their order.
     */
    private List<ParsedPath> removeFuzzyCategoryOverlapWithAdmin(List<ParsedPath> paths)
    {
        // 原则：只有当有一个单独的admin哪怕不是high-confidence, 这个时候不能给category或者brand
        boolean hasAdmin = false;

        for (ParsedPath path : paths)
        {
            if (isOnlyAdmin(path))
            {
                hasAdmin = true;
                break;
            }
        }

        if (!hasAdmin)
        {
            return paths;
        }

        List<ParsedPath> results = new ArrayList<ParsedPath>();
        for (ParsedPath path : paths)
        {
            if (isFuzzyCategoryOrBrand(path))
            {
                continue;
            }
            results.add(path);
        }

        return results;
    }

    /**
     * Counts the paths whose module mentions "admin" and that hold at least one exact admin tag
     * other than COUNTRY. The break makes each such path count once. At two or more, the paths
     * made only of unknown or country tokens are removed in place.
     */
    private void removeUnknownIfHighConfidenceAdmin(List<ParsedPath> paths)
    {
        int adminCount = 0;
        for (int i = 0; i < paths.size(); i++)
        {
            if (paths.get(i).getModule() == null || !paths.get(i).getModule().contains("admin"))
            {
                continue;
            }

            for (ParsedToken token : paths.get(i).getParsedTokenList())
            {
                if (token.getTag() == Tag.COUNTRY)
                {
                    continue;
                }

                if (OneboxTagHelper.isExactAdminTag(token.getTag()))
                {
                    adminCount++;
                    break;
                }
            }
        }

        if (adminCount >= 2)
        {
            removeUnknownPath(paths);
        }
    }

    private void removeUnknownPath(List<ParsedPath> paths)
    {
        if (paths == null)
        {
            return;
        }

        // Walks backwards so that removing index i does not shift the indices still to be visited.
        // A path with no tokens is also removed, since nothing clears removeAble for it.
        for (int i = paths.size() - 1; i >= 0; i--)
        {
            // remove unknown/country only path
            boolean removeAble = true;
            for (ParsedToken token : paths.get(i).getParsedTokenList())
            {
                if (token.getTag() != Tag.COUNTRY && token.getTag() != Tag.UNKNOWN)
                {
                    removeAble = false;
                    break;
                }
            }

            if (removeAble)
            {
                paths.remove(i);
            }
        }
    }

    // keeps at most two mixed admin paths per country, skipping a second one with the same single admin
    private List<ParsedPath> pickBestCandidateByCountry(List<ParsedPath> paths)
    {
        List<ParsedPath> results = new ArrayList<ParsedPath>();
        Map<String, Integer> countryCityCountMap = new HashMap<String, Integer>();
        Map<String, Tag> countryCityTagMap = new HashMap<String, Tag>();
        for (int i = 0; i < paths.size(); i++)
        {
            // Paths that bypass the per-country cap are those without countries, those with a
            // non-empty module that lacks "admin", and those made only of exact admin tags. A null
            // or empty module is handled as admin.
            List<ACCountry> countries = paths.get(i).getCountryFromKnowledge();
            if (CollectionUtils.isEmpty(countries))
            {
                results.add(paths.get(i));
                continue;
            }
            String module = paths.get(i).getModule();
            // only deal admin
            if (StringUtils.isNotEmpty(module) && !module.contains("admin"))
            {
                results.add(paths.get(i));
                continue;
            }
            if (isOnlyAdmin(paths.get(i)))
            {
                results.add(paths.get(i));
                continue;
            }
            // only deal single admin/single country
            String countryKey = countries.toString();
            String cityKey = null;
            Tag tag = Tag.UNKNOWN;
            // The city key is set only for a path with exactly one non-country exact admin tag,
            // and it uses the text of the first CITY, LOCALITY, COUNTY or STATE token.
            if (isSingleAdmin(paths.get(i)))
            {
                for (ParsedToken token : paths.get(i).getParsedTokenList())
                {
                    if (token.getTag() == Tag.CITY || token.getTag() == Tag.LOCALITY
                        || token.getTag() == Tag.COUNTY || token.getTag() == Tag.STATE)
                    {
                        cityKey = countryKey + "_" + token.getToken();
                        tag = token.getTag();
                        break;
                    }
                }
            }
            // Example for bucket [DE]: P1 with city key [DE]_Berlin is kept with count 1 and its
            // key is recorded. P2, also [DE]_Berlin, is skipped. P3 with [DE]_Hamburg is kept and
            // the count becomes 2. Any later [DE] path is dropped. Only the first path's city key
            // is ever recorded.
            if (!countryCityCountMap.containsKey(countryKey))
            {
                results.add(paths.get(i));
                countryCityCountMap.put(countries.toString(), 1);
                if (StringUtils.isNotEmpty(cityKey) && tag != Tag.UNKNOWN)
                {
                    countryCityTagMap.put(cityKey, tag);
                }
            }
            else if (countryCityCountMap.get(countryKey) < 2)
            {
                if (StringUtils.isNotEmpty(cityKey) && tag != Tag.UNKNOWN
                    && countryCityTagMap.containsKey(cityKey))
                {
                    continue;
                }
                results.add(paths.get(i));
                countryCityCountMap.put(countries.toString(), 2);
            }
        }
        return results;
    }

    /**
     * True only for a single-token BRAND path that is not an exact match and whose sub-type is
     * CATEGORY or TOP_BRAND.
     */
    private boolean isFuzzyCategoryOrBrand(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        if (tokens.size() == 1 && tokens.get(0).getTag().equals(Tag.BRAND))
        {
            ParsedToken token = tokens.get(0);
            if (!token.isExactMatch() && (TokenType.CATEGORY.equals(token.getSubTagType())
                || TokenType.TOP_BRAND.equals(token.getSubTagType())))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts exact admin tags other than COUNTRY, so a CITY plus COUNTRY path counts as single and
     * a CITY plus STATE path does not.
     */
    private boolean isSingleAdmin(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        int adminCount = 0;
        for (ParsedToken token : tokens)
        {
            if (!OneboxTagHelper.isExactAdminTag(token.getTag()))
            {
                continue;
            }
            // exclude country
            if (token.getTag() != Tag.COUNTRY)
            {
                adminCount++;
            }
        }

        return adminCount == 1;
    }

    /**
     * True for a path with no tokens as well.
     */
    private boolean isOnlyAdmin(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        for (ParsedToken token : tokens)
        {
            if (!OneboxTagHelper.isExactAdminTag(token.getTag()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps the first path made of a single UNKNOWN token, in list order, and drops the later
     * ones. All other paths and their order are kept.
     */
    private List<ParsedPath> removeDupUnkown(List<ParsedPath> paths)
    {
        List<ParsedPath> results = new ArrayList<ParsedPath>();
        boolean hasPartUnknown = false;
        for (ParsedPath path : paths)
        {
            if (path.getParsedTokenList() != null && path.getParsedTokenList().size() == 1
                && Tag.UNKNOWN.equals(path.getParsedTokenList().get(0).getTag()))
            {
                if (hasPartUnknown)
                {
                    continue;
                }
                hasPartUnknown = true;
            }
            results.add(path);
        }

        return results;
    }

    /**
     * Only the first COUNTRY tag is used. Its raw value is parsed first and then its normalized
     * value, and null is returned when neither parses or no COUNTRY tag exists.
     */
    private ACCountry getCountry(List<AddressTag> result)
    {
        if (result == null)
        {
            return null;
        }

        for (Iterator iterator = result.iterator(); iterator.hasNext();)
        {
            AddressTag tag = (AddressTag) iterator.next();
            if (tag.getType().equals(AddressType.COUNTRY))
            {
                ACCountry country = ACCountry.parse(tag.getValue());
                if(country == null && tag.getNormalizedValue() != null){
                    country = ACCountry.parse(tag.getNormalizedValue());
                }
                return country;
            }
        }

        return null;
    }

    /**
     * doExecute never passes INVALID here, since it skips such paths; for it this returns null.
     */
    private List<ParsedPath> createNewPaths(ParsedPath path, ParserContext context,
        AdminSource adminSource, AddressIdentifyResponse queryResponse)
    {
        if (adminSource == AdminSource.ONEBOX)
        {
            return createPathsOnebox(path, context, queryResponse);
        }
        else if (adminSource == AdminSource.ADDRESS)
        {
            return createPathsAddress(path, context, queryResponse);
        }
        else if (adminSource == AdminSource.ADMIN)
        {
            return createPathsAdmin(path, context, queryResponse);
        }

        return null;
    }

    /**
     * With no results the lone unknown path is kept unchanged. Otherwise each result becomes its
     * own sub-path and the original is not kept.
     */
    private List<ParsedPath> createPathsOnebox(ParsedPath path, ParserContext context,
        AddressIdentifyResponse queryResponse)
    {
        List<ParsedPath> results = new ArrayList<ParsedPath>();
        if (queryResponse == null || queryResponse.getResults() == null
            || queryResponse.getResults().isEmpty())
        {
            results.add(path);
            return results;
        }

        for (AddressQueryResult addressQueryResult : queryResponse.getResults())
        {
            ParsedPath newParsedPath = createSubPath(path, addressQueryResult, context);
            results.add(newParsedPath);
        }
        return results;
    }

    /**
     * Each ADMIN token of the original path is replaced by the whole result token list, and the
     * other tokens stay in place. A candidate in which any result token is UNKNOWN goes to the
     * context's failed paths instead of the result list.
     */
    private List<ParsedPath> createPathsAdmin(ParsedPath path, ParserContext context,
        AddressIdentifyResponse queryResponse)
    {
        if (queryResponse == null || queryResponse.getResults() == null
            || queryResponse.getResults().isEmpty())
        {
            context.addFailedPath(path);
            return null;
        }

        List<ParsedPath> results = new ArrayList<ParsedPath>();
        for (AddressQueryResult addressQueryResult : queryResponse.getResults())
        {
            ParsedPath newParsedPath = createSubPath(path, addressQueryResult, context);
            List<ParsedToken> tokens = newParsedPath.getParsedTokenList();
            // The check runs on the sub-path's tokens before splicing, so UNKNOWN tokens already
            // in the original path do not mark the candidate as failed.
            boolean hasPartUnknown = false;
            for (ParsedToken token : tokens)
            {
                if (token.getTag() == Tag.UNKNOWN)
                {
                    hasPartUnknown = true;
                    break;
                }
            }

            List<ParsedToken> replacedTokens = new ArrayList<ParsedToken>();
            for (ParsedToken token : path.getParsedTokenList())
            {
                if (token.getTag() != Tag.ADMIN)
                {
                    replacedTokens.add(token);
                }
                else
                {
                    // replace Admin tag with new token
                    replacedTokens.addAll(tokens);
                }
            }

            // Only the token list is swapped, so the scores, admin centers and countries set by
            // createSubPath stay.
            newParsedPath.setParsedTokenList(replacedTokens);
            if(hasPartUnknown)
            {
                context.addFailedPath(newParsedPath);
            } else{
                results.add(newParsedPath);
            }
            
        }

        return results;
    }

    /**
     * Unlike the ADMIN case, no candidate is rejected here. UNKNOWN result tokens are relabelled
     * DOORSTREETXSTREET before each ADDRESS token is replaced, and with no results the original
     * path is kept.
     */
    private List<ParsedPath> createPathsAddress(ParsedPath path, ParserContext context,
        AddressIdentifyResponse queryResponse)
    {
        List<ParsedPath> results = new ArrayList<ParsedPath>();
        if (queryResponse == null || queryResponse.getResults() == null
            || queryResponse.getResults().isEmpty())
        {
            results.add(path);
            return results;
        }

        for (AddressQueryResult addressQueryResult : queryResponse.getResults())
        {
            ParsedPath newParsedPath = createSubPath(path, addressQueryResult, context);
            List<ParsedToken> tokens = newParsedPath.getParsedTokenList();
            for (ParsedToken token : tokens)
            {
                if (token.getTag() == Tag.UNKNOWN)
                {
                    token.setTag(Tag.DOORSTREETXSTREET);
                }
            }

            List<ParsedToken> replacedTokens = new ArrayList<ParsedToken>();
            for (ParsedToken token : path.getParsedTokenList())
            {
                if (token.getTag() != Tag.ADDRESS)
                {
                    replacedTokens.add(token);
                }
                else
                {
                    // replace Address tag with new token
                    replacedTokens.addAll(tokens);
                }
            }

            newParsedPath.setParsedTokenList(replacedTokens);
            results.add(newParsedPath);
        }

        return results;
    }

    /**
     * Builds an "admin" sub-path from one result, and all three scores take the result's score.
     * Country tags with a null or empty value are not turned into tokens.
     */
    private ParsedPath createSubPath(ParsedPath path, AddressQueryResult addressQueryResult,
        ParserContext context)
    {
        List<ParsedToken> tokenizerToken = new ArrayList<ParsedToken>();
        List<AddressTag> result = addressQueryResult.getResult();
        for (AddressTag addressTag : result)
        {
            if (addressTag.getType().equals(AddressType.COUNTRY)
                && (addressTag.getValue() == null || addressTag.getValue().isEmpty()))
            {
                continue;
            }
            tokenizerToken.add(createToken(addressTag));
        }

        ParsedPath newParsedPath = new ParsedPath(path.getModelName());
        newParsedPath.setParsedTokenList(tokenizerToken);
        newParsedPath.addModule("admin");

        newParsedPath.setScore(addressQueryResult.getScore());
        newParsedPath.setModelScore(addressQueryResult.getScore());
        newParsedPath.setAdminScore(addressQueryResult.getScore());
        // Admin centers come from the result when it has any, else from its tagging status when
        // present, and otherwise none are set.
        if(CollectionUtils.isNotEmpty(addressQueryResult.getAdminCenters()))
        {
            newParsedPath.setAdminCenters(addressQueryResult.getAdminCenters());
        }
        else if(addressQueryResult.getTaggingStatus() != null)
        {
            newParsedPath.setAdminCenters(addressQueryResult.getTaggingStatus().getAdminCenters());
        }

        // A result that is just one UNKNOWN token keeps its score but gets an admin score of 0,
        // and its country is not taken from the result.
        if (tokenizerToken.size() == 1 && Tag.UNKNOWN.equals(tokenizerToken.get(0).getTag()))
        {
            newParsedPath.setAdminScore(0.0);
        }

        // update Country
        ACCountry country = getCountry(result);
        if (country != null && (tokenizerToken.size() != 1
            || !Tag.UNKNOWN.equals(tokenizerToken.get(0).getTag())))
        {
            newParsedPath.setCountryFromKnowledge(Arrays.asList(country));
        }
        else
        {
            // Copies the countries gathered from earlier paths' responses, or uses null when there
            // are none.
            newParsedPath.setCountryFromKnowledge(
                CollectionUtils.isEmpty(context.getCountries()) ? null
                    : new ArrayList<ACCountry>(context.getCountries()));
        }

        return newParsedPath;
    }

    private ParsedToken createToken(AddressTag tag)
    {
        // The normalized value is copied even when it is null.
        ParsedToken token = new ParsedToken(convertTag(tag.getType()), tag.getValue());
        token.setNormalizedToken(tag.getNormalizedValue());
        return token;
    }

    /**
     * Any type not listed here, including null, maps to UNKNOWN, and PREPOSITION becomes CONJ.
     */
    private Tag convertTag(AddressType addressType)
    {
        if (AddressType.CITY.equals(addressType))
        {
            return Tag.CITY;
        }
        else if (AddressType.STATE.equals(addressType))
        {
            return Tag.STATE;
        }
        else if (AddressType.POSTALCODE.equals(addressType))
        {
            return Tag.ZIP;
        }
        else if (AddressType.COUNTRY.equals(addressType))
        {
            return Tag.COUNTRY;
        }
        else if (AddressType.COUNTY.equals(addressType))
        {
            return Tag.COUNTY;
        }
        else if (AddressType.PREPOSITION.equals(addressType))
        {
            return Tag.CONJ;
        }
        else if (AddressType.LOCALITY.equals(addressType))
        {
            return Tag.LOCALITY;
        }
        else if (AddressType.LOCALITY_CITY.equals(addressType))
        {
            return Tag.LOCALITY_CITY;
        }
        else if (AddressType.UNKNOWN.equals(addressType))
        {
            return Tag.UNKNOWN;
        }
        return Tag.UNKNOWN;
    }

    /**
     * A lone UNKNOWN token wins. Otherwise the first ADMIN or ADDRESS token from the left decides,
     * so [BRAND, ADDRESS, ADMIN] yields ADDRESS. Paths with neither, including empty ones, are
     * INVALID.
     */
    private AdminSource getAdminSource(ParsedPath parsedPath)
    {
        List<ParsedToken> tokenList = parsedPath.getParsedTokenList();
        if (tokenList.size() == 1 && tokenList.get(0).getTag() == Tag.UNKNOWN)
        {
            return AdminSource.ONEBOX;
        }

        for (ParsedToken token : tokenList)
        {
            if (token.getTag() == Tag.ADMIN)
            {
                return AdminSource.ADMIN;
            }

            if (token.getTag() == Tag.ADDRESS)
            {
                return AdminSource.ADDRESS;
            }
        }

        return AdminSource.INVALID;
    }

    // lone unknown token, else first admin/address token from left to right
    private int getAdminIndex(ParsedPath parsedPath)
    {
        List<ParsedToken> tokenList = parsedPath.getParsedTokenList();
        for (int i = 0; i < tokenList.size(); i++)
        {
            Tag tag = tokenList.get(i).getTag();
            if ((tag == Tag.UNKNOWN && tokenList.size() == 1) || tag == Tag.ADMIN || tag == Tag.ADDRESS)
            {
                return i;
            }
        }
        return INVALID_INDEX;
    }

    /**
     * INVALID marks the paths that doExecute leaves untouched.
     */
    private enum AdminSource
    {
        ONEBOX,
        ADMIN,
        ADDRESS,
        INVALID
    }
}

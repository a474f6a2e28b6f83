/*
 * Sends the admin-like part of each parsed path to the address identifier. Each such path is
 * replaced by one new path per returned result, tagged with city, state, zip and similar tags and
 * scored from the result's score. A path qualifies when it is a single UNKNOWN token or holds an
 * ADMIN or ADDRESS token; other paths pass through unchanged. After each path, duplicate
 * lone-unknown paths and US zip-city paths are pruned and result countries are added to the
 * context. Finally, fuzzy category brand paths and region-specific candidates are pruned, and the
 * list is written back to the context.
 */
package com.fenvovel.onebox.parser.commands;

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
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.TaggingStatus;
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
 * Admin parsing.
 * 
 */
public class AdminParsing extends AbstractParserCommand
{
    /**
     * Returned by getAdminIndex when no token qualifies; doExecute then copies the path through
     * unchanged.
     */
    private static final int INVALID_INDEX  = -1;

    /**
     * Equals -0.4*ln(0.4), about 0.3665, the admin score createSubPath gives a result scored
     * exactly 0.4. Results scoring 0.39 or more get base 0.4 and lower ones base 1. So, apart from
     * the 0 given to lone-unknown paths, an admin score at or below this comes only from result
     * scores of 0.4 or more; e.g. 0.395 gives about 0.3716 and 0.3 gives about 1.204.
     */
    private static final double HIGH_CONFIDENCE_ADMIN = -0.4*Math.log(0.4);
    /**
     * Admin source.
     */
    private enum AdminSource
    {
        /**
         * Chosen by getAdminSource: ONEBOX for a path made of one UNKNOWN token, ADMIN or ADDRESS
         * for the tag of the first such token, INVALID when none applies; it selects which
         * createPaths method rebuilds the path.
         */
        ONEBOX, ADMIN, ADDRESS, INVALID
    }


    /**
     * Supplies the address identifier, which is called once for each qualifying path in doExecute.
     */
    private QueryKnowledgeFactory queryKnowledgeFactory;


    /**
     * Constructor
     *
     * @param queryKnowledgeFactory {@link QueryKnowledgeFactory}
     */
    public AdminParsing(QueryKnowledgeFactory queryKnowledgeFactory)
    {
        this.queryKnowledgeFactory = queryKnowledgeFactory;
    }


    /**
     * Runs the command only when at least one path in the context has an admin source; an empty
     * path list makes it skip.
     */
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper)
    {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        for (ParsedPath path : pathList)
        {
            if (getAdminSource(path) != AdminSource.INVALID)
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Each qualifying path is replaced by the paths built from its address response, and
     * non-qualifying paths keep their place in the output order. Pruning of duplicate unknowns and
     * US zip-city paths runs again after every qualifying path, over everything gathered so far,
     * so a later lone-unknown path never survives beside an earlier one.
     */
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException
    {

        ParserRequest request = requestWrapper.getRequest();
        ParserContext context = contextWrapper.getContext();

        List<ParsedPath> pathList = context.getPathList();
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();

        // Computed once over the incoming paths, before any are replaced, and passed to every
        // address request below.
        boolean hasExactResult = hasExactResult(pathList);

        for (ParsedPath path : pathList)
        {
            AdminSource adminSource = getAdminSource(path);
            int adminIndex = getAdminIndex(path);

            // not exist admin
            if (adminSource == AdminSource.INVALID || adminIndex == INVALID_INDEX)
            {
                newPathList.add(path);
                continue;
            }


            // create request info
            List<ParsedToken> parsedTokenList = path.getParsedTokenList();
            // Only the text of the chosen token is identified; for ADMIN and ADDRESS sources the
            // other tokens of the path are spliced back in around the result.
            String token = parsedTokenList.get(adminIndex).getToken();
            // The request carries the query location (lat, lon and location context) from the
            // parser request.
            AddressIdentifyRequest addrReq = new AddressIdentifyRequest(token, null,
                    request.getLat(), request.getLon(), request.getLocationContext());

            Locale locale = request.getLocale();
            // Language is set only when the request has a locale; otherwise the request is sent
            // without it.
            if (locale != null)
            {
                addrReq.setLanguage(locale.getLanguage());
            }

            addrReq.setHasGoodWholeQuery(hasExactResult);

            AddressIdentifyResponse addrRes =
                    queryKnowledgeFactory.getAddresQueryIdentifer().identify(addrReq);
            // Overwritten on every qualifying path, so after the loop the context holds the
            // response for the last one.
            context.setAddressIdentifyResponse(addrRes);

            // The log map entry under the AdminParsing key is overwritten the same way, once per
            // qualifying path.
            log(context, addrRes);


            // An ADMIN source with no results returns null and records the raw path as failed, so
            // nothing is added for that path here; ONEBOX and ADDRESS sources keep the raw path
            // instead.
            List<ParsedPath> createdPathList = createNewPaths(path, context, adminSource, addrRes);

            if (createdPathList != null && !createdPathList.isEmpty())
            {
                newPathList.addAll(createdPathList);
            }
            newPathList = removeDupUnkown(newPathList);

            // If this pruning removes every gathered path, the context's initial path takes their
            // place.
            newPathList = removeZipCityInUS(newPathList, contextWrapper.getContext().getInitPath());

            // Countries come from every result in the response, including results whose paths were
            // sent to the failed list.
            if (addrRes != null && addrRes.getResults() != null)
            for (AddressQueryResult r : addrRes.getResults())
            {
                ACCountry country = getCountry(r.getResult());
                if(country!=null)
                {
                    context.addCountry(country);
                }
            }

        }

        // Runs once, after all paths are rebuilt, on the full list.
        List<ParsedPath> finalResults = removeFuzzyCategoryOverlapWithAdmin(newPathList);

        // Region-specific steps: CN removes unknown or country-only paths in place when admin
        // matches are confident; EU, TR and IL cap the kept paths per country.
        if(Region.getCurrentRegion() == Region.CN)
        {
            removeUnknownIfHighConfidenceAdmin(finalResults);
        }

        if(Region.getCurrentRegion() == Region.EU || Region.getCurrentRegion() == Region.TR
                || Region.getCurrentRegion() == Region.IL)
        {
            finalResults = pickBestCandidateByCountry(finalResults);
        }

        context.setPathList(finalResults);
    }

    /**
     * Records the response's result list as text, or an empty string when there is none, both on
     * the STimer trace and in the context log map.
     */
    private void log(ParserContext contextWrapper, AddressIdentifyResponse addrRes)
    {
        String value = "";
        if(addrRes!=null && addrRes.getResults()!=null)
        {
            value = addrRes.getResults().toString();
        }
        STimer.put(ParserContext.LogKey.AdminParsing.name(), value);
        contextWrapper.getLogMap().put(ParserContext.LogKey.AdminParsing, value);
    }

    /**
     * Drops exact paths tagged ZIP CITY or ZIP CITY COUNTRY whose knowledge countries include US.
     * A null or empty input is returned as is, and if every path is dropped the returned list
     * holds only initPath.
     */
    private List<ParsedPath> removeZipCityInUS(List<ParsedPath> list, ParsedPath initPath)
    {
        if(list==null || list.isEmpty())
        {
            return list;
        }

        List<ParsedPath> newList = new ArrayList<>();
        for (ParsedPath path : list)
        {
            if(inUS(path) && zipCityPattern(path))
            {
                continue;
            }
            newList.add(path);
        }

        if(newList.isEmpty())
        {
            newList.add(initPath);
        }

        return newList;
    }

    /**
     * Matches only exact paths of exactly two or three tokens in that tag order; e.g. ZIP, CITY,
     * COUNTRY matches, while CITY, ZIP or ZIP, CITY, STATE does not.
     */
    private boolean zipCityPattern(ParsedPath path)
    {
       if(!path.isExactPath())
       {
           return false;
       }
       List<ParsedToken> tokens = path.getParsedTokenList();

       if(tokens.size()==2)
       {
           if(Tag.ZIP.equals(tokens.get(0).getTag()) && Tag.CITY.equals(tokens.get(1).getTag()))
           {
               return true;
           }
       }

        if(tokens.size()==3)
        {
            if(Tag.ZIP.equals(tokens.get(0).getTag()) && Tag.CITY.equals(tokens.get(1).getTag())
                    && Tag.COUNTRY.equals(tokens.get(2).getTag()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * False for a null country list; true when the list contains US anywhere.
     */
    private boolean inUS(ParsedPath path)
    {
        List<ACCountry> countryList = path.getCountryFromKnowledge();
        if(countryList!=null)
        {
            if(countryList.contains(ACCountry.US))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * True when some path has every token with an exact tag and an exact match; the first failing
     * token ends that path's check. A path with no tokens counts as exact, since isExact starts
     * true.
     */
    private boolean hasExactResult(List<ParsedPath> pathList)
    {
        for(ParsedPath path : pathList)
        {
            boolean isExact = true;
            for (ParsedToken t : path.getParsedTokenList())
            {
                boolean exact = true;
                if(!OneboxTagHelper.isExactTag(t.getTag()) || !t.isExactMatch())
                {
                    exact = false;
                }
                if(exact)
                {
                    isExact = true;
                }
                else
                {
                    isExact = false;
                    break;
                }
            }
            if(isExact)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Brand-only fuzzy category paths are removed only when at least one path is made purely of
     * exact admin tags; otherwise the same list object is returned untouched.
     */
    private List<ParsedPath> removeFuzzyCategoryOverlapWithAdmin(List<ParsedPath> newPathList)
    {
        boolean isExistAdmin = false;
        for(ParsedPath path : newPathList)
        {
            if(isOnlyAdmin(path))
            {
                isExistAdmin = true;
                break;
            }
        }
        if(!isExistAdmin)
        {
            return newPathList;
        }


        List<ParsedPath> results = new ArrayList<>();
        for (ParsedPath path : newPathList)
        {
            if(isFuzzyCategoryOrBrand(path))
            {
                continue;
            }
            results.add(path);
        }
        return results;
    }

    /**
     * Mutates finalResults in place. A path counts once if its module contains "admin" and it has
     * an exact admin token other than COUNTRY; COUNTRY tokens are skipped, so a path such as
     * COUNTRY, CITY can still count through its CITY token.
     */
    private void removeUnknownIfHighConfidenceAdmin(List<ParsedPath> finalResults)
    {
        int adminCount = 0;
        boolean isAdminWithPoorScore = false;
        for(int i=0;i<finalResults.size();i++)
        {
            if(finalResults.get(i).getModule() != null && finalResults.get(i).getModule().contains("admin"))
            {
                for(ParsedToken t : finalResults.get(i).getParsedTokenList())
                {
                    if(t.getTag() == Tag.COUNTRY)
                    {
                        continue;
                    }
                    if(OneboxTagHelper.isExactAdminTag(t.getTag()))// catch admin token
                    {
                        adminCount++;
                        // A low admin score means a high result score; see HIGH_CONFIDENCE_ADMIN.
                        if(finalResults.get(i).getAdminScore() <= HIGH_CONFIDENCE_ADMIN)
                        {
                            isAdminWithPoorScore = true;
                        }
                        // The break makes each path count at most once, however many admin tokens
                        // it has.
                        break;
                    }
                }
            }
        }

        // needs at least two admin paths, one of them within the high confidence score
        if(adminCount < 2 || !isAdminWithPoorScore)
        {
            return;
        }

        // Reached e.g. with two admin paths whose result scores are 0.5 and 0.2: the 0.5 path's
        // admin score of -0.4*ln(0.5), about 0.277, is below the threshold.
        removeUnknownPath(finalResults);
    }

    /**
     * Removes every path whose tokens are all COUNTRY or UNKNOWN, walking backwards so that
     * removing index i does not shift paths not yet checked. A path with no tokens is removed too,
     * since needRemove stays true.
     */
    private void removeUnknownPath(List<ParsedPath> finalResults)
    {
        if(finalResults==null)
        {
            return;
        }
        for(int i=finalResults.size()-1;i>=0;i--)
        {
            boolean needRemove = true;
            List<ParsedToken> tokens = finalResults.get(i).getParsedTokenList();
            for(ParsedToken t : tokens)
            {
                if(t.getTag()!=Tag.COUNTRY && t.getTag()!=Tag.UNKNOWN)
                {
                    needRemove = false;
                    break;
                }
            }

            if(needRemove)
            {
                finalResults.remove(i);
            }
        }
    }

    /**
     * Always keeps paths with no knowledge country, paths whose module is set and lacks "admin",
     * and pure admin paths. Other paths are grouped by the string form of their country list. The
     * first path of a group is kept; a second is kept only if its country-plus-token key was not
     * recorded by the first; any later path of the group is dropped. Only the first kept path
     * records a key, and only when it has a single non-country admin token.
     */
    private List<ParsedPath> pickBestCandidateByCountry(List<ParsedPath> finalResults)
    {
        List<ParsedPath> useResult = new ArrayList<>();
        Map<String,Integer> countryCountMap = new HashMap<>();
        Map<String,Tag> countryAdminTagMap = new HashMap<>();
        for(int i=0;i<finalResults.size();i++)
        {
            List<ACCountry> countries = finalResults.get(i).getCountryFromKnowledge();
            if(CollectionUtils.isEmpty(countries))
            {
                useResult.add(finalResults.get(i));
                continue;
            }
            String secondModulename = finalResults.get(i).getModule();
            if(StringUtils.isNotEmpty(secondModulename) && !secondModulename.contains("admin"))
            {
                useResult.add(finalResults.get(i));
                continue;
            }

            if(isOnlyAdmin(finalResults.get(i)))
            {
                useResult.add(finalResults.get(i));
                continue;
            }
            String countryString = countries.toString();
            String adminCountryKey = null;
            Tag tag = Tag.UNKNOWN;
            // The key uses the first CITY, LOCALITY, COUNTY or STATE token; a single-admin path
            // whose admin token has another tag gets no key.
            if(isSingleAdmin(finalResults.get(i)))
            {
                for (ParsedToken t : finalResults.get(i).getParsedTokenList())
                {
                    if (t.getTag() == Tag.CITY || t.getTag() == Tag.LOCALITY || t.getTag() == Tag.COUNTY
                            || t.getTag() == Tag.STATE)
                    {
                        adminCountryKey = countryString + "_" + t.getToken();
                        tag = t.getTag();
                        break;
                    }
                }
            }

            // E.g. three non-pure admin paths for the same country: the first holds CITY "Paris"
            // and is kept, recording that key; a second also holding CITY "Paris" is dropped and
            // the count stays 1; a third holding STATE "Texas" is kept and raises the count to 2.
            if(!countryCountMap.containsKey(countryString))
            {
                useResult.add(finalResults.get(i));
                countryCountMap.put(countries.toString(),1);
                if(StringUtils.isNotEmpty(adminCountryKey) && tag !=Tag.UNKNOWN)
                {
                    countryAdminTagMap.put(adminCountryKey, tag);
                }
            }
            else if(countryCountMap.get(countryString)<2)
            {
                // Kept when it has no key or its key differs from the one recorded by the group's
                // first path; a second path with a matching key is dropped and leaves the count at
                // 1, so a later path may still take the slot.
                if(!StringUtils.isNotEmpty(adminCountryKey) || tag ==Tag.UNKNOWN|| !countryAdminTagMap.containsKey(adminCountryKey)){
                    useResult.add(finalResults.get(i));
                    countryCountMap.put(countries.toString(), 2);
                }
            }
        }
        return useResult;
    }


    /**
     * True only for a path of one BRAND token that is not an exact match and whose sub tag type is
     * CATEGORY or TOP_BRAND.
     */
    private boolean isFuzzyCategoryOrBrand(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        if(tokens.size()==1 && tokens.get(0).getTag().equals(Tag.BRAND))
        {
            ParsedToken token = tokens.get(0);
            if (!token.isExactMatch())
            {
                if (TokenType.CATEGORY.equals(token.getSubTagType()) || TokenType.TOP_BRAND
                        .equals(token.getSubTagType()))
                {
                    return true;
                }
                
            }
        }

        return false;
    }

    /**
     * Counts tokens that pass isExactAdminTag and are not COUNTRY; the result is true only for a
     * count of exactly one.
     */
    private boolean isSingleAdmin(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        int adminCount = 0;
        for (ParsedToken token : tokens)
        {
            Tag tag = token.getTag();
            if (OneboxTagHelper.isExactAdminTag(tag))
            {
                if(tag!= Tag.COUNTRY){
                    adminCount++;
                }

            }
        }
        if(adminCount==1)
        {
            return true;
        }
        return false;
    }
    
    /**
     * True when every token has an exact admin tag; a path with no tokens also returns true.
     */
    private boolean isOnlyAdmin(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();
        for (ParsedToken token : tokens)
        {
            Tag tag = token.getTag();
            if(!OneboxTagHelper.isExactAdminTag(tag)){
                return false;
            }
        }
        return true;
    }
    /**
     * Keeps the first path made of a single UNKNOWN token and drops every later one. Paths with a
     * null token list are kept, and order is preserved.
     */
    private List<ParsedPath> removeDupUnkown(List<ParsedPath> list)
    {
        List<ParsedPath> finalList = new ArrayList<>();
        boolean hasUnknow = false;
        for (ParsedPath path : list)
        {
            if(path.getParsedTokenList()!=null && path.getParsedTokenList().size()==1 && Tag.UNKNOWN.equals(path.getParsedTokenList().get(0).getTag()))
            {
                if(hasUnknow)
                {
                    continue;
                }
                hasUnknow = true;
            }

            finalList.add(path);
        }

        return finalList;
    }

    /**
     * Only the first COUNTRY tag is examined: its value is parsed, then its normalized value if
     * that gives null. If both give null, null is returned without looking at later COUNTRY tags.
     */
    private ACCountry getCountry(List<AddressTag> addressTagList)
    {
        if (addressTagList == null)
        {
            return null;
        }
        for (AddressTag addressTag : addressTagList)
        {
            if (addressTag.getType().equals(AddressType.COUNTRY))
            {
                ACCountry ACCountry = com.fenvovel.address.common.datatype.ACCountry
                        .parse(addressTag.getValue());

                if (ACCountry == null)
                {
                    if (addressTag.getNormalizedValue() != null)
                    {
                        ACCountry = com.fenvovel.address.common.datatype.ACCountry
                                .parse(addressTag.getNormalizedValue());
                    }
                }
                return ACCountry;
            }
        }
        return null;
    }



    /**
     * Create new path list.
     * 
     * @param rawPath
     *            raw path before admin parsing
     * @param addrRes
     *            address identify response
     * @return new path list
     */
    private List<ParsedPath> createNewPaths(ParsedPath rawPath, ParserContext context,
            AdminSource adminSource, AddressIdentifyResponse addrRes)
    {
        // doExecute never passes INVALID; that case returns null, as a failed ADMIN lookup does.
        if (adminSource == AdminSource.ONEBOX)
        {
            return createPathsOnebox(rawPath, context, addrRes);
        }
        else if (adminSource == AdminSource.ADDRESS)
        {
            return createPathsAddress(rawPath, context, addrRes);
        }
        else if (adminSource == AdminSource.ADMIN)
        {
            return createPathsAdmin(rawPath, context, addrRes);
        }
        else
        {
            return null;
        }
    }

    /**
     * Create paths for Onebox module.
     * 
     * @param rawPath
     *            raw path
     * @param addrRes
     *            address identify response
     * @return new path list
     */
    private List<ParsedPath> createPathsOnebox(ParsedPath rawPath, ParserContext context,
            AddressIdentifyResponse addrRes)
    {

        // With no results the raw lone-unknown path stays as the only candidate; otherwise it is
        // replaced by one path per result, built from the result's tags alone, since the raw path
        // had no other tokens.
        List<ParsedPath> newPaths = new ArrayList<ParsedPath>();

        if (addrRes == null || addrRes.getResults() == null || addrRes.getResults().isEmpty())
        {
            newPaths.add(rawPath);
            return newPaths;
        }

        for (AddressQueryResult result : addrRes.getResults())
        {
            ParsedPath newPath = createSubPath(rawPath, result, context);
            newPaths.add(newPath);
        }

        return newPaths;
    }

    /**
     * Create paths for Admin module.
     * 
     * @param rawPath
     *            raw path
     * @param context 
     * @param addrRes
     *            address identify response
     * @return new path list
     */
    private List<ParsedPath> createPathsAdmin(ParsedPath rawPath, ParserContext context,
            AddressIdentifyResponse addrRes)
    {
        // With no results the raw path goes to the context's failed list, and the null return
        // leaves it out of doExecute's output.
        if (addrRes == null || addrRes.getResults() == null || addrRes.getResults().isEmpty())
        {
            context.addFailedPath(rawPath);
            return null;
        }

        List<ParsedPath> newPaths = new ArrayList<ParsedPath>();

        for (AddressQueryResult result : addrRes.getResults())
        {
            ParsedPath subPath = createSubPath(rawPath, result, context);

            List<ParsedToken> newTokens = subPath.getParsedTokenList();
            // support admin > unknown. e.g., sfo > may
            boolean isAdminContainsUnknown = false;
            for(ParsedToken t : newTokens)
            {
                if(t.getTag() == Tag.UNKNOWN)
                {
                    isAdminContainsUnknown = true;
                    break;
                }
            }

            // Each ADMIN token of the raw path is replaced by the result's tokens, and the others
            // keep their place; e.g. BRAND "coffee", ADMIN "sfo" with result CITY "sfo" gives
            // BRAND "coffee", CITY "sfo".
            List<ParsedToken> tokens = new ArrayList<ParsedToken>();
            for (ParsedToken token : rawPath.getParsedTokenList())
            {
                if (token.getTag() == Tag.ADMIN)
                {
                    tokens.addAll(newTokens);
                }
                else
                {
                    tokens.add(token);
                }
            }
            subPath.setParsedTokenList(tokens);
            // A result containing an UNKNOWN token yields a path that is recorded as failed
            // instead of returned; the spliced token list is set first, so the failed path also
            // holds the raw path's other tokens.
            if(isAdminContainsUnknown)
            {
                context.addFailedPath(subPath);
            }
            else
            {
                newPaths.add(subPath);
            }
        }

        return newPaths;
    }

    /**
     * Create paths for Address module.
     * 
     * @param rawPath
     *            raw path
     * @param context
     * @param addrRes
     *            address identify response
     * @return new path list
     */
    private List<ParsedPath> createPathsAddress(ParsedPath rawPath, ParserContext context, AddressIdentifyResponse addrRes)
    {

        List<ParsedPath> newPaths = new ArrayList<ParsedPath>();

        // With no results the raw path is kept unchanged, unlike the ADMIN case.
        if (addrRes == null || addrRes.getResults() == null || addrRes.getResults().isEmpty())
        {
            newPaths.add(rawPath);
            return newPaths;
        }

        for (AddressQueryResult result : addrRes.getResults())
        {
            ParsedPath subPath = createSubPath(rawPath, result, context);

            List<ParsedToken> newTokens = subPath.getParsedTokenList();
            // support address > unknown. e.g., address > unknown > address
            for(ParsedToken t : newTokens)
            {
                if(t.getTag() == Tag.UNKNOWN)
                {
                    // Unknown parts of an address result are retagged as street parts, so an
                    // address result is never sent to the failed list the way an ADMIN one is.
                    t.setTag(Tag.DOORSTREETXSTREET);
                }
            }

            List<ParsedToken> tokens = new ArrayList<ParsedToken>();
            for (ParsedToken token : rawPath.getParsedTokenList())
            {
                // Each ADDRESS token is replaced by the result's tokens, in order, as in
                // createPathsAdmin.
                if (token.getTag() == Tag.ADDRESS)
                {
                    tokens.addAll(newTokens);
                }
                else
                {
                    tokens.add(token);
                }
            }
            subPath.setParsedTokenList(tokens);
            newPaths.add(subPath);
        }

        return newPaths;
    }

    /**
     * Create sub-path.
     * 
     * @param rawPath
     *            raw path
     * @param result
     *            address identify result
     * @param context
     * @return new path list
     */
    private ParsedPath createSubPath(ParsedPath rawPath, AddressQueryResult result, ParserContext context)
    {
        // Builds tokens from the result's address tags in order, skipping COUNTRY tags whose value
        // is null or empty.
        List<ParsedToken> tokens = new ArrayList<ParsedToken>();
        List<AddressTag> addressTagList = result.getResult();

        for (AddressTag t : addressTagList)
        {
            if (t.getType().equals(AddressType.COUNTRY))
            {
                if (t.getValue() == null || t.getValue().isEmpty())
                {
                    continue;
                }
            }
            tokens.add(createToken(t));
        }

        // The new path keeps the raw path's model name but not its tokens; for ADMIN and ADDRESS
        // sources the caller splices those back in.
        ParsedPath newPath = new ParsedPath(rawPath.getModelName());
        newPath.setParsedTokenList(tokens);

        // module
        newPath.addModule("admin");

        // high scored results get a smaller weight on the log score
        double base = 1d;
        // E.g. a result score of 0.8 gives an admin score of -0.4*ln(0.8), about 0.089; 0.2 gives
        // -ln(0.2), about 1.609; 0 or below gives 5. The path score is the raw path's score plus
        // this amount.
        if (result.getScore() >= 0.39d)
        {
            base = 0.4d;
        }
        // non-positive scores are capped to 5.0
        double adminScoreSub =
                (result.getScore() <= 0.0) ? 5 : (-1d * base) * Math.log(result.getScore());
        // score
        newPath.setScore(rawPath.getScore() + adminScoreSub);

        newPath.setAdminScore(adminScoreSub);

        // Only the first admin center is kept; the top flag is copied whenever a tagging status is
        // present.
        TaggingStatus tagStatus = result.getTaggingStatus();
        if (tagStatus != null)
        {
            if (CollectionUtils.isNotEmpty(tagStatus.getAdminCenters()))
                newPath.setAdminCenter(tagStatus.getAdminCenters().get(0));
            newPath.setTopAdminFlag(tagStatus.isTop());
        }
        // a path made of a single unknown token gets no admin score
        if(tokens.size()==1 && Tag.UNKNOWN.equals(tokens.get(0).getTag()))
        {
            newPath.setAdminScore(0);
        }

        ACCountry country = getCountry(addressTagList);
        // The country is attached only to paths that are not a lone UNKNOWN token, matching the
        // zero admin score set above.
        if(country!=null && !(tokens.size()==1 && Tag.UNKNOWN.equals(tokens.get(0).getTag())))
        {
            List<ACCountry> ACCountryList = Arrays.asList(country);
            newPath.setCountryFromKnowledge(ACCountryList);
        }

        return newPath;
    }

    /**
     * Create token.
     * 
     * @param addressTag
     *            address tag
     * @return parsed token
     */
    private ParsedToken createToken(AddressTag addressTag)
    {
        // The token's text is the tag's raw value, and its normalized token is the tag's
        // normalized value.
        Tag tag = convertTag(addressTag.getType());
        ParsedToken token = new ParsedToken(tag, addressTag.getValue());
        token.setNormalizedToken(addressTag.getNormalizedValue());
        return token;
    }

    /**
     * Convert address tag to onebox tag.
     * 
     * @param type
     *            address tag
     * @return onebox tag
     */
    private Tag convertTag(AddressType type)
    {
        // PREPOSITION maps to CONJ; any type not listed here, including null, becomes UNKNOWN.
        if (AddressType.CITY.equals(type))
        {
            return Tag.CITY;
        }
        else if (AddressType.STATE.equals(type))
        {
            return Tag.STATE;
        }
        else if (AddressType.POSTALCODE.equals(type))
        {
            return Tag.ZIP;
        }
        else if (AddressType.COUNTRY.equals(type))
        {
            return Tag.COUNTRY;
        }
        else if (AddressType.COUNTY.equals(type))
        {
            return Tag.COUNTY;
        }
        else if (AddressType.PREPOSITION.equals(type))
        {
            return Tag.CONJ;
        }
        else if (AddressType.LOCALITY.equals(type))
        {
            return Tag.LOCALITY;
        }
        else if (AddressType.LOCALITY_CITY.equals(type))
        {
            return Tag.LOCALITY_CITY;
        }
        else if (AddressType.UNKNOWN.equals(type))
        {
            return Tag.UNKNOWN;
        }
        else
        {
            return Tag.UNKNOWN;
        }
    }

    /**
     * The lone-UNKNOWN case is checked first, so a one-token UNKNOWN path is ONEBOX; otherwise the
     * first ADMIN or ADDRESS token decides, e.g. ADDRESS followed by ADMIN gives ADDRESS.
     */
    private AdminSource getAdminSource(ParsedPath path)
    {
        List<ParsedToken> tokens = path.getParsedTokenList();

        boolean tokenSplit = tokens.size() == 1 && tokens.get(0).getTag() == Tag.UNKNOWN;
        if (tokenSplit)
        {
            return AdminSource.ONEBOX;
        }

        for (ParsedToken token : tokens)
        {
            if (token.getTag() == Tag.ADMIN)
            {
                return AdminSource.ADMIN;
            }
            else if (token.getTag() == Tag.ADDRESS)
            {
                return AdminSource.ADDRESS;
            }
        }

        return AdminSource.INVALID;
    }

    /**
     * Get admin index.
     * 
     * @param path
     *            parsed path
     * @return admin index
     */
    private int getAdminIndex(ParsedPath path)
    {
        // Returns the lone UNKNOWN token of a one-token path, or else the first ADMIN or ADDRESS
        // token, matching the tag that getAdminSource used.
        List<ParsedToken> tokens = path.getParsedTokenList();
        for (int i = 0; i < tokens.size(); i++)
        {
            Tag tag = tokens.get(i).getTag();
            if ((tag == Tag.UNKNOWN && tokens.size() == 1) || tag == Tag.ADMIN || tag == Tag.ADDRESS)
            {
                return i;
            }
        }

        return INVALID_INDEX;
    }
}

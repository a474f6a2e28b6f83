/*
 * Shared base for the word-suggestion prediction commands in the search flow. It decides when a
 * prediction step is skipped, based on intent, token count, admin coverage or an auto-suggest
 * origin. It assembles NameSearcherRequest objects from the request and context wrappers through
 * small overridable setters, and runs dictionary searches for city, county and locality names.
 * Each search follows the same order: get a dictionary NameSearcher for a tag, call prefixSearch
 * or exactSearch, then drain the results with hasNext and next before filtering them by diacritic
 * character. Helpers for matching candidates by normalized name and for verbose trace logging
 * complete the class.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.CapitalList;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.search.commons.types.SearchComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Subclasses inherit the intent-based skip test below and can override any of the protected
 * request setters, which changes every builder that calls them.
 */
public abstract class PredictionCommand extends SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse>
{
    /**
     * Admin tags that getTopAdminByPrefix and getAdminByPrefix try in list order: city first, then
     * county, then locality, so reordering changes which tag's results win.
     */
    protected static final List<Tag> adminList = new ArrayList<Tag>();
    static
    {
        adminList.add(Tag.CITY);
        adminList.add(Tag.COUNTY);
        adminList.add(Tag.LOCALITY);
    }

    /**
     * Read once when the class is loaded, so later config changes are not seen;
     * noNeedToQueryNonpreferred uses it as an inclusive character limit.
     */
    protected static final int MIN_CHARS_TO_QUERY_NON_PREFERRED_ENTITY = WordSuggestionConfig.getMinCharsToQueryNonPreferredEntity();

    /**
     * Only the request's intent decides here; the context and response wrappers are not read.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, ResponseWrapper<WordSuggestionResponse> responseWrapper)
    {
        /**
         * Skip condition:
         * Non-One Box Intent
         */
        Intent intent = requestWrapper.getRequest().getIntent();
        // Delegates to the intent-only overload, which subclasses can override on its own.
        if (isSkipped(intent))
        {
            return true;
        }

        return false;
    }

    /**
     * Skips when the query has more tokens than the auto-prediction-only threshold
     * @param requestWrapper requestWrapper
     * @param contextWrapper contextWrapper
     * @param responseWrapper responseWrapper
     * @return whether single pattern prediction is skipped
     */
    protected boolean skipForSinglePatternPrediction
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper
    )
    {
        WordSuggestionContext context = contextWrapper.getContext();

        // The comparison is strict: with a threshold of 2, a three-token query is skipped and a
        // two-token query is not.
        if (context.getTokenCount() > WordSuggestionConfig.getMinTokenCountForAutoPredictionOnly())
            return true;

        return false;
    }

    /**
     * Decides whether admin prediction can be skipped
     * @param requestWrapper requestWrapper
     * @param contextWrapper contextWrapper
     * @param responseWrapper responseWrapper
     * @return is skipped for admin prediction
     */
    protected boolean skipForAdminPrediction
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            ResponseWrapper<WordSuggestionResponse> responseWrapper
    )
    {
        WordSuggestionContext context = contextWrapper.getContext();

        // Without enough words this always falls through to false, so admin prediction runs
        // whatever the prefer settings are; with enough words but neither prefer flag set, it also
        // returns false.
        if (context.hasEnoughWords())
        {
            // config no need admin prediction if current word has enough words
            if (WordSuggestionConfig.skipAdminPredictionIfHasEnoughWords())
                return true;

            // if config: prefer having local capitals
            if (WordSuggestionConfig.preferCapital())
            {
                // preferCapital is checked before preferMetropolis, so when both flags are on only
                // this branch applies: skip when a local capital is already present, otherwise run
                // only when the query is a prefix of a capital in the current country.
                if (context.hasCapitalInCurrentCountry())
                    // had the capital already,
                    return true;

                // except it is query a capital prefix
                return !context.queryIsCapitalPrefixInCurrentCountry();
            }
            // if config: prefer having metropolises
            else if (WordSuggestionConfig.preferMetropolis())
            {
                if (context.hasMetropolisInCurrentCountry())
                    return true;

                return !context.queryIsCapitalPrefixInCurrentCountry();
            }
        }

        // Other cases, no need skip the admin prediction
        return false;
    }

    /**
     * Returns false only for WS_DEFAULT; every other intent, including ADMIN, STREET, PLACE and
     * INTERSECTION, makes the command skip.
     */
    protected boolean isSkipped(Intent intent)
    {
        // skip unless the intent is WS_DEFAULT
        if (intent.equals(Intent.WS_DEFAULT))
            return false;
        return true;
    }

    /**
     * If true, current request is used for auto-suggest
     * @param requestWrapper requestWrapper
     * @return whether the request comes from auto-suggest
     */
    protected boolean skipForAutoSuggestion(RequestWrapper<WordSuggestionRequest> requestWrapper)
    {
        SearchComponent component = requestWrapper.getRequest().getSearchComponent();
        // A request with no search component counts as not coming from auto-suggest.
        if (null != component && component.equals(SearchComponent.AUTOSUGGEST))
            return true;

        return false;
    }

    /**
     * Returns true when the anchor's normalized name is an exact match among top city entries of
     * the dictionary, searched with the request's anchor point, locale and the context's language
     * list; a null anchor or a missing city searcher gives false.
     */
    protected boolean isTopCity(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, NameCandidate anchor)
    {
        NameSearcher searcher = NameSearcher.getSearcher(Tag.CITY, NameSource.DICTIONARY);
        if (searcher == null || anchor == null)
            return false;

        NameSearcherRequest searcherRequest = new NameSearcherRequest();
        searcherRequest.setQuery(anchor.getNormalizedName());
        setAnchorPoint(requestWrapper, contextWrapper, searcherRequest);
        setLocale(requestWrapper, contextWrapper, searcherRequest);
        setLangList(requestWrapper, contextWrapper, searcherRequest);
        searcherRequest.setSearchInTopOnly();
        return searcher.exactSearch(searcherRequest);
    }

    /**
     * Uses the context's normalized query, not the raw request query; buildExactGlobalAdminRequest
     * reads the same value directly, so an override here does not reach it.
     */
    protected void setQuery(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, NameSearcherRequest nameSearcherRequest)
    {
        nameSearcherRequest.setQuery(contextWrapper.getContext().getNormalizedQuery());
    }

    /**
     * Each of these setters copies one value from the request or the context into the searcher
     * request.
     */
    protected void setAnchorPoint(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, NameSearcherRequest nameSearcherRequest)
    {
        nameSearcherRequest.setAnchorPoint(requestWrapper.getRequest().getAnchorPoint());
    }

    protected void setLocale(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, NameSearcherRequest nameSearcherRequest)
    {
        nameSearcherRequest.setLocale(requestWrapper.getRequest().getLocale());
    }

    protected void setLangList(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, NameSearcherRequest nameSearcherRequest)
    {
        nameSearcherRequest.setLangList(contextWrapper.getContext().getLangList());
    }

    protected void setLangContext(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, NameSearcherRequest nameSearcherRequest)
    {
        nameSearcherRequest.setLangContext(requestWrapper.getRequest().getLanguageContext());
    }

    protected void setLocationContext(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, NameSearcherRequest nameSearcherRequest)
    {
        nameSearcherRequest.setLocationContext(requestWrapper.getRequest().getLocationContext());
    }

    protected void setUsrId(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, NameSearcherRequest nameSearcherRequest)
    {
        nameSearcherRequest.setUsrId(requestWrapper.getRequest().getUserId());
    }

    /**
     * A context with no current country yields false, so an unknown country never matches.
     */
    protected boolean isInCurrentCountry(WordSuggestionContext context, NameCandidate anchor)
    {
        ACCountry country = context.getCurrentCountry();
        if (null == country)
            return false;

        return isInCountry(country, anchor);
    }
    /**
     * Same test as isInCurrentCountry, reading the context through its wrapper.
     */
    protected boolean isInCountry(ContextWrapper<WordSuggestionContext> contextWrapper, NameCandidate anchor)
    {
        ACCountry country = contextWrapper.getContext().getCurrentCountry();
        if (null == country)
            return false;

        return isInCountry(country, anchor);
    }

    protected boolean isInCountry(ACCountry country, NameCandidate anchor)
    {
        // When a dictionary searcher exists for the anchor's entity type, retrieveName is called
        // on the anchor before its country is read.
        NameSearcher searcher = NameSearcher.getSearcher(anchor.getEntityType(), NameSource.DICTIONARY);
        if (null != searcher)
            searcher.retrieveName(anchor);

        // Case-insensitive comparison with the country's ISO3 name; per StringUtils, one null side
        // gives false and two null sides count as equal.
        return StringUtils.equalsIgnoreCase(country.getIso3Name(), anchor.getCountry());
    }

    /**
     * if becomes capital after retrieving a complete name, return true
     * @param anchor candidate to check
     * @return whether any retrieved name is a capital
     */
    protected boolean isCapital(NameCandidate anchor)
    {
        List<NameCandidate> nameList = new ArrayList<NameCandidate>();
        // A candidate flagged as needing an update is replaced by every name the dictionary
        // returns for it, possibly none; otherwise the candidate itself is checked.
        if (anchor.needUpdateName())
            nameList.addAll(retrieveNames(anchor));
        else
            nameList.add(anchor);

        for (NameCandidate candidate : nameList)
        {
            ACCountry country = ACCountry.parseBasicCountry(candidate.getCountry());
            // Candidates whose country string does not parse are passed over rather than failing
            // the whole check.
            if (null == country)
                continue;

            // Returns on the first retrieved name that is a capital of its own parsed country.
            if (CapitalList.getInstance().isCapital(country, candidate.getNormalizedName()))
                return true;
        }

        return false;
    }

    /**
     * if becomes metropolis after retrieving a complete name, return true
     * @param anchor candidate to check
     * @return whether any retrieved name is found in the capital list
     */
    protected boolean isMetropolis(NameCandidate anchor)
    {
        List<NameCandidate> nameList = new ArrayList<NameCandidate>();
        if (anchor.needUpdateName())
            nameList.addAll(retrieveNames(anchor));
        else
            nameList.add(anchor);

        for (NameCandidate candidate : nameList)
        {
            ACCountry country = ACCountry.parseBasicCountry(candidate.getCountry());
            if (null == country)
                continue;

            if (CapitalList.getInstance().isCapital(country, candidate.getNormalizedName()))
                return true;
        }

        return false;
    }

    protected List<NameCandidate> retrieveNames(NameCandidate anchor)
    {
        NameSearcher searcher = NameSearcher.getSearcher(anchor.getEntityType(), NameSource.DICTIONARY);
        // An empty list rather than null, so callers such as isCapital can iterate without a
        // check.
        if (null == searcher)
            return new ArrayList<NameCandidate>();

        return searcher.retrieveNames(anchor);
    }

    protected void retrieveName(List<NameCandidate> names)
    {
        for (NameCandidate candidate : names)
        {
            NameSearcher searcher = NameSearcher.getSearcher(candidate.getEntityType(), NameSource.DICTIONARY);
            // Candidates whose entity type has no dictionary searcher are left unchanged.
            if (null == searcher)
                continue;

            searcher.retrieveName(candidate);
        }
    }

    /**
     * Get top admin names based on normalized query, and filter by diacritic character.
     *
     * @param requestWrapper requestWrapper
     * @param contextWrapper contextWrapper
     * @param admin admin type to query
     * @param locale locale parameter
     * @return The admin list filtered by diacritic characters
     */
    protected List<NameCandidate> getTopAdminNamesByLanguage
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            Tag admin,
            String locale
    )
    {
        List<NameCandidate> result = new ArrayList<NameCandidate>();

        // Returns an empty, unfiltered list when no dictionary searcher exists for the tag.
        NameSearcher adminSearcher = NameSearcher.getSearcher(admin, NameSource.DICTIONARY);
        if (null == adminSearcher)
            return result;

        NameSearcherRequest searchRequest = buildTopAdminRequest(requestWrapper, contextWrapper, locale);
        // prefixSearch must run before hasNext and next; a false return means no results, and the
        // empty list still goes through the same filter.
        if (!adminSearcher.prefixSearch(searchRequest))
            return Util.filterNameByDiacriticChar(result);

        // Drains every result the searcher yields; the diacritic filter runs once, on the full
        // list.
        while (adminSearcher.hasNext())
        {
            NameCandidate candidate = adminSearcher.next();
            result.add(candidate);
        }

        return Util.filterNameByDiacriticChar(result);
    }

    /**
     * Same search-and-drain steps, but with a global-only prefix request on the given name instead
     * of the normalized query.
     */
    protected List<NameCandidate> getAdminNamesFromDictionary(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, String name, Tag admin, String localeParameter)
    {
        List<NameCandidate> result = new ArrayList<NameCandidate>();

        NameSearcher adminSearcher = NameSearcher.getSearcher(admin, NameSource.DICTIONARY);
        if (null == adminSearcher)
            return result;

        NameSearcherRequest searchRequest = buildPrefixGlobalAdminRequest(requestWrapper, contextWrapper, name, localeParameter);
        if (!adminSearcher.prefixSearch(searchRequest))
            return Util.filterNameByDiacriticChar(result);

        while (adminSearcher.hasNext())
        {
            NameCandidate candidate = adminSearcher.next();
            result.add(candidate);
        }
        return Util.filterNameByDiacriticChar(result);
    }

    protected List<NameCandidate> getTopAdminNamesFromDictionary(String name, Tag admin, String localeParameter)
    {
        List<NameCandidate> result = new ArrayList<NameCandidate>();

        NameSearcher adminSearcher = NameSearcher.getSearcher(admin, NameSource.DICTIONARY);
        if (null == adminSearcher)
            return result;

        // Built without the wrappers, so it carries no anchor point, locale or language list: only
        // the given name, one language and the top-only restriction.
        NameSearcherRequest searchRequest = new NameSearcherRequest();
        searchRequest.setQuery(name);
        searchRequest.addLanguage(localeParameter);
        searchRequest.setSearchInTopOnly();
        if (!adminSearcher.prefixSearch(searchRequest))
            return Util.filterNameByDiacriticChar(result);

        while (adminSearcher.hasNext())
        {
            NameCandidate candidate = adminSearcher.next();
            result.add(candidate);
        }

        return Util.filterNameByDiacriticChar(result);
    }

    protected List<NameCandidate> getTopAdminByPrefix(String name, String localeParameter)
    {
        // Returns the first non-empty list in adminList order; for example, if cities yield
        // nothing and counties yield two names, those two are returned and localities are never
        // searched.
        for (Tag ADMIN_TYPE : adminList)
        {
            List<NameCandidate> names = getTopAdminNamesFromDictionary(name, ADMIN_TYPE, localeParameter);
            if (!names.isEmpty())
            {
                return names;
            }
        }
        return new ArrayList<NameCandidate>();
    }

    protected List<NameCandidate> getAdminByPrefix(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, String name, String localeParameter)
    {
        // Same first-non-empty rule as getTopAdminByPrefix, using global-only prefix searches that
        // also carry the request's anchor point and locale.
        for (Tag ADMIN_TYPE : adminList)
        {
            List<NameCandidate> names = getAdminNamesFromDictionary(requestWrapper, contextWrapper, name, ADMIN_TYPE, localeParameter);
            if (!names.isEmpty())
            {
                return names;
            }
        }
        return new ArrayList<NameCandidate>();
    }

    protected List<NameCandidate> getLocalAdminNames
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            Tag admin,
            boolean preferredOnly
    )
    {
        List<NameCandidate> result = new ArrayList<NameCandidate>();

        NameSearcher hugeAdminSearcher = NameSearcher.getSearcher(admin, NameSource.DICTIONARY);
        if (null == hugeAdminSearcher)
            return result;

        // With preferredOnly set, the local search is further limited to preferred entries.
        NameSearcherRequest searchRequest = buildLocalAdminPrefixRequest(requestWrapper, contextWrapper, preferredOnly);
        if (!hugeAdminSearcher.prefixSearch(searchRequest))
            return Util.filterNameByDiacriticChar(result);

        while (hugeAdminSearcher.hasNext())
        {
            NameCandidate candidate = hugeAdminSearcher.next();
            result.add(candidate);
        }
        return Util.filterNameByDiacriticChar(result);
    }

    protected List<NameCandidate> getGlobalAdminNamesByLanguage
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            Tag admin,
            String locale
    )
    {
        List<NameCandidate> result = new ArrayList<NameCandidate>();

        NameSearcher adminSearcher = NameSearcher.getSearcher(admin, NameSource.DICTIONARY);
        if (null == adminSearcher)
            return result;

        // The three-argument overload, so the query is the context's normalized query, with one
        // added language and the global-only flag.
        NameSearcherRequest searchRequest = buildPrefixGlobalAdminRequest(requestWrapper, contextWrapper, locale);
        if (!adminSearcher.prefixSearch(searchRequest))
            return Util.filterNameByDiacriticChar(result);

        while (adminSearcher.hasNext())
        {
            NameCandidate candidate = adminSearcher.next();
            result.add(candidate);
        }
        return Util.filterNameByDiacriticChar(result);
    }

    /**
     * Copies the normalized query, locale, language list, language context and location context,
     * then restricts the search to top entries; no anchor point is set.
     */
    protected NameSearcherRequest buildTopAdminRequest(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, String localeParameter)
    {
        NameSearcherRequest searchRequest = new NameSearcherRequest();
        setQuery(requestWrapper, contextWrapper, searchRequest);
        setLocale(requestWrapper, contextWrapper, searchRequest);
        setLangList(requestWrapper, contextWrapper, searchRequest);

        setLangContext(requestWrapper, contextWrapper, searchRequest);
        setLocationContext(requestWrapper, contextWrapper, searchRequest);

        searchRequest.setSearchInTopOnly();

        return searchRequest;
    }

    protected NameSearcherRequest buildLocalAdminPrefixRequest
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            boolean preferredOnly
    )
    {
        NameSearcherRequest searchRequest = new NameSearcherRequest();
        WordSuggestionContext context = contextWrapper.getContext();

        setQuery(requestWrapper, contextWrapper, searchRequest);
        setAnchorPoint(requestWrapper, contextWrapper, searchRequest);
        // Passes the geohash list from the context's tiered admin geohash, alongside the
        // local-only flag set below.
        searchRequest.setGeohashList(context.getAdminTieredGeohash().getGeohashList());
        setLocale(requestWrapper, contextWrapper, searchRequest);
        setLangList(requestWrapper, contextWrapper, searchRequest);
        searchRequest.setSearchInLocalOnly();
        if (preferredOnly)
        {
            searchRequest.setSearchPreferredOnly();
        }

        return searchRequest;
    }

    /**
     * Queries the given name rather than the normalized query, with anchor point, locale, one
     * added language and the top-only flag.
     */
    protected NameSearcherRequest buildExactTopAdminRequest
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper,
            String name,
            String localeParameter
    )
    {
        NameSearcherRequest searchRequest = new NameSearcherRequest();
        searchRequest.setQuery(name);
        setAnchorPoint(requestWrapper, contextWrapper, searchRequest);
        setLocale(requestWrapper, contextWrapper, searchRequest);
        searchRequest.addLanguage(localeParameter);
        searchRequest.setSearchInTopOnly();

        return searchRequest;
    }

    /**
     * Global-only request on the normalized query that also asks the searcher to retrieve the
     * document.
     */
    protected NameSearcherRequest buildExactGlobalAdminRequest(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper)
    {
        NameSearcherRequest searchRequest = new NameSearcherRequest();
        searchRequest.setQuery(contextWrapper.getContext().getNormalizedQuery());
        setAnchorPoint(requestWrapper, contextWrapper, searchRequest);
        setLocale(requestWrapper, contextWrapper, searchRequest);
        searchRequest.setSearchInGlobalOnly();
        searchRequest.setNeedRetrieveDocument(true);

        return searchRequest;
    }
    /**
     * Differs from the four-argument overload below only in its query: this one takes the
     * context's normalized query, that one the given name.
     */
    protected NameSearcherRequest buildPrefixGlobalAdminRequest(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, String localeParameter)
    {
        NameSearcherRequest searchRequest = new NameSearcherRequest();
        setQuery(requestWrapper, contextWrapper, searchRequest);
        setAnchorPoint(requestWrapper, contextWrapper, searchRequest);
        setLocale(requestWrapper, contextWrapper, searchRequest);
        searchRequest.addLanguage(localeParameter);
        searchRequest.setSearchInGlobalOnly();

        return searchRequest;
    }

    protected NameSearcherRequest buildPrefixGlobalAdminRequest(RequestWrapper<WordSuggestionRequest> requestWrapper, ContextWrapper<WordSuggestionContext> contextWrapper, String name, String localeParameter)
    {
        NameSearcherRequest searchRequest = new NameSearcherRequest();
        searchRequest.setQuery(name);
        setAnchorPoint(requestWrapper, contextWrapper, searchRequest);
        setLocale(requestWrapper, contextWrapper, searchRequest);
        searchRequest.addLanguage(localeParameter);
        searchRequest.setSearchInGlobalOnly();

        return searchRequest;
    }

    /**
     * Returns the first candidate whose normalized name equals the query exactly and
     * case-sensitively; an empty or null query or an empty list gives null.
     */
    protected NameCandidate getMatchedCandidate(String query, List<NameCandidate> matchedCandidates)
    {
        if (StringUtils.isEmpty(query) || CollectionUtils.isEmpty(matchedCandidates))
        {
            return null;
        }
        for (NameCandidate matchedCandidate : matchedCandidates)
        {
            if (StringUtils.equals(query, matchedCandidate.getNormalizedName()))
            {
                return matchedCandidate;
            }
        }
        return null;
    }

    /**
     * Queries form the outer loop, so query order wins over candidate order: with queries
     * ["paris", "par"] and candidates [par, paris], the paris candidate is returned.
     */
    protected NameCandidate getMatchedCandidate(List<String> queries, List<NameCandidate> matchedCandidates)
    {
        if (CollectionUtils.isEmpty(queries) || CollectionUtils.isEmpty(matchedCandidates))
        {
            return null;
        }
        for (String query : queries)
        {
            for (NameCandidate matchedCandidate : matchedCandidates)
            {
                if (StringUtils.equals(query, matchedCandidate.getNormalizedName()))
                {
                    return matchedCandidate;
                }
            }
        }
        return null;
    }

    protected boolean noNeedToQueryNonpreferred
    (
            RequestWrapper<WordSuggestionRequest> requestWrapper,
            ContextWrapper<WordSuggestionContext> contextWrapper
    )
    {
        // Only in onboard mode, and the limit is inclusive: if the configured value were 3, "par"
        // returns true while "pari" returns false.
        if (requestWrapper.getRequest().isOnboardMode() && contextWrapper.getContext().getNormalizedQuery().length() <= MIN_CHARS_TO_QUERY_NON_PREFERRED_ENTITY)
        {
            return true;
        }
        return false;
    }

    /**
     * For query "par", locale "fr" and geohashes [u09, u0d], this builds "par+lang=fr; 2
     * geohashes:u09+u0d+", with a trailing plus after the last geohash.
     */
    protected String buildTimeTraceMsg(String query, String locale, List<String> geohashList)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(query).append("+lang=").append(locale).append("; ");

        sb.append(geohashList.size()).append(" geohashes:");
        for (String geohash : geohashList)
        {
            sb.append(geohash).append("+");
        }

        return sb.toString();
    }

    /**
     * Writes the request and then one verbose entry per candidate, keyed by index, as
     * normalizedName@geohash, for example "candidate 0" with "paris@u09tv".
     */
    protected void logSearchResult(NameSearcherRequest request, List<NameCandidate> result)
    {
        STimer.verbose("request", request.toString());
        if (CollectionUtils.isEmpty(result))
        {
            // A null or empty result is logged as a count of zero instead of a per-candidate list.
            STimer.verbose("result found", 0);
            return;
        }

        for (int i = 0; i < result.size(); i++)
        {
            NameCandidate candidate = result.get(i);
            STimer.verbose("candidate " + i, candidate.getNormalizedName() + "@" + candidate.getGeohash());
        }
    }
}

/*
 * Abstract base for word-suggestion commands that handle multibox queries, where the query carries
 * a separate admin part. A subclass first calls setArguments to store the request and context
 * wrappers, since nearly every helper reads the request or context through them. The helpers build
 * NameSearcherRequest objects scoped to top, local or global admins. They run them through
 * dictionary NameSearchers, drain the results into candidate lists and pass those through the
 * diacritic filter. Two protected cursors, over a language list and over geohash tiers, advance by
 * one on each call, so repeated calls walk the lists in order until they return null.
 */
package com.fenvovel.onboard.search.wordsuggestion.commands.suggest.multibox;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionRequest;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionResponse;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcher;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.onboard.search.wordsuggestion.util.CapitalList;
import com.fenvovel.onboard.search.wordsuggestion.util.MetropolisUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.QueryUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.TieredGeohash;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Define the base of multibox prediction behaviors
 */
public abstract class MultiBoxPrediction extends SearchFlowCommand<WordSuggestionRequest, WordSuggestionContext, WordSuggestionResponse> {
    /**
     * Cap checked after each add in getGlobalAdminNamesByLanguage, so up to 201 candidates are
     * kept: when the 201st is added, 201 > 200 and the loop breaks. The diacritic filter runs
     * afterwards and may shrink the list further.
     */
    private static final int MAX_ADMINS = 200;

    /**
     * Languages walked by getCurrentLang, with langIndex as the cursor; nothing here adds to the
     * list, so while it is empty hasUnsearchedLanguage is false and getCurrentLang returns null.
     */
    protected List<String> languageList = new ArrayList<String>();
    protected int langIndex = 0;

    /**
     * Must be assigned before getCurrentGeohashTier is called, because that method reads its tier
     * count; geohashTierIndex is the cursor into its tiers.
     */
    protected TieredGeohash tieredGeohash = null;
    protected int geohashTierIndex = 0;

    /**
     * Set only by setArguments; getRequest, getContext and most helpers read through these, while
     * logDebugMessage and isDebugMode return early when they are still null.
     */
    protected RequestWrapper<WordSuggestionRequest> requestWrapper;
    protected ContextWrapper<WordSuggestionContext> contextWrapper;

    protected WordSuggestionRequest getRequest() {
        return this.requestWrapper.getRequest();
    }

    protected WordSuggestionContext getContext() {
        return this.contextWrapper.getContext();
    }

    /**
     * True while the cursor has not passed the end; with two languages it is true at indices 0 and
     * 1 and false once getCurrentLang has moved it to 2.
     */
    protected boolean hasUnsearchedLanguage() {
        return langIndex < languageList.size();
    }

    /**
     * Returns the language at the cursor, then advances it; at the end it returns null without
     * moving. With ["en","fr"] the calls give "en", "fr", then null on every later call.
     */
    protected String getCurrentLang() {
        return (langIndex < languageList.size())?languageList.get(langIndex++):null;

    }

    /**
     * Same post-increment walk over the geohash tiers; returns null once every tier has been
     * handed out, until resetGeohashTier sets the cursor back to the first tier.
     */
    protected List<String> getCurrentGeohashTier() {
        return (geohashTierIndex < tieredGeohash.getTierCount())?tieredGeohash.getGeohashTier(geohashTierIndex++):null;
    }

    protected void resetGeohashTier() {
        geohashTierIndex = 0;
    }

    /**
     * The command runs only when QueryUtils recognises a multibox query and the intent is one of
     * ADMIN, STREET, INTERSECTION or PLACE. Any other intent, including null, matches none of the
     * comparisons and leads to a skip.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<WordSuggestionRequest> request,
                                ContextWrapper<WordSuggestionContext> context,
                                ResponseWrapper<WordSuggestionResponse> response) {
        WordSuggestionRequest req = request.getRequest();
        String query = req.getQuery();
		boolean isMultiBoxQuery = QueryUtils.isMultiBoxQuery(query);
		if(!isMultiBoxQuery)
        	return true;
		
        boolean isFilteredIntent = false;
        Intent intent = req.getIntent();
        if(intent == Intent.ADMIN || intent == Intent.STREET ||
                intent == Intent.INTERSECTION || intent == Intent.PLACE) {
        	isFilteredIntent = true;
        }
        if(!isFilteredIntent) {
        	return true;
        }
        return false;
    }

    /**
     * Must run before the getters and request builders, which dereference these wrappers.
     */
    protected void setArguments(RequestWrapper<WordSuggestionRequest> request,
                                ContextWrapper<WordSuggestionContext> context) {
        this.requestWrapper = request;
        this.contextWrapper = context;
    }

    protected ACCountry getCurrentCountry() {
        return getContext().getCurrentCountry();
    }

    /**
     * First entry of the context language list, or an empty string when that list is empty.
     */
    protected String getLocaleLanguage() {
        return getContext().getLangList().isEmpty() ? "" : getContext().getLangList().get(0);
    }

    /**
     * True when the admin part of the multibox query, joined by Util.joinSentenceForQuery, is
     * non-empty.
     */
    protected boolean hasAdmin() {
        String admin = Util.joinSentenceForQuery(getContext().getMultiBoxQuery().getAdminQuery());
        return !admin.isEmpty();
    }

    /**
     * Does not check hasAdmin first, so the name is whatever the join yields, possibly empty.
     */
    protected NameCandidate buildAdminCandidate() {
        NameCandidate candidate = new NameCandidate();
        candidate.setNormalizedName(Util.joinSentenceForQuery(getContext().getMultiBoxQuery().getAdminQuery()));
        candidate.setNameType(Tag.ADMIN);
        return candidate;
    }

    /**
     * Returns "" when country or language is null, when the query is empty, has no space, is only
     * whitespace, when no region cache exists, or when standardization leaves the trimmed text
     * unchanged. An empty result therefore means no rewrite is available.
     */
    protected String getRewriteQueryForStreet(ACCountry country, ACLanguage lang, String query) {
        if(null == country || null == lang || StringUtils.isEmpty(query) || !StringUtils.contains(query, ' ')) {
            return "";
        }
        // Recorded before trimming, since trim would drop it; if standardization turns "x y " into
        // a different full name F, the result is F plus a space. The earlier empty check makes
        // charAt safe here.
        boolean endWithSpace = query.charAt(query.length() - 1) == ' ';
        query = StringUtils.trim(query);
        if(StringUtils.isEmpty(query)) {
            return "";
        }
        RegionStdCache cache = StdCacheManager.getRegionCache(country,lang);
        if(null == cache) {
            return "";
        }
        String rewriteQuery = cache.getStdStreet(query).generateFullName();
        if(rewriteQuery.equals(query)) {
            return "";
        }
        return endWithSpace?(rewriteQuery + ' '):rewriteQuery;
    }

    /**
     * Each setter copies one field from the request or context into the searcher request, so the
     * builders below share one source for anchor point, geohashes, locale and languages.
     */
    protected void setAnchorPoint(NameSearcherRequest request) {
       request.setAnchorPoint(getRequest().getAnchorPoint());
    }

    protected void setGeoHashList(NameSearcherRequest request) {
        request.setGeohashList(getContext().getGeoHashList());
    }

    protected void setLocale(NameSearcherRequest request) {
        request.setLocale(getRequest().getLocale());
    }

    protected void setLangList(NameSearcherRequest request) {
        request.setLangList(getContext().getLangList());
    }

    protected void setLangContext(NameSearcherRequest request) {
        request.setLangContext(getRequest().getLanguageContext());
    }

    protected void setLocationContext(NameSearcherRequest request) {
        request.setLocationContext(getRequest().getLocationContext());
    }

    protected boolean isTimeOut() {
        return requestWrapper.isTimeout();
    }


    /**
     * Every builder sets the normalized query, anchor point, geohash list and locale. They then
     * differ in scope (top, local or global), in language source (one given language, an explicit
     * list or the context list), in the preferred-only flag, and in whether documents are
     * retrieved.
     */
    protected NameSearcherRequest buildTopAdminRequest(String language) {
        NameSearcherRequest request = new NameSearcherRequest();
        request.setQuery(getContext().getNormalizedQuery());
        this.setAnchorPoint(request);
        this.setGeoHashList(request);
        this.setLocale(request);
        request.addLanguage(language);
        request.setSearchInTopOnly();
        return request;
    }

    /**
     * Local prefix search limited to the single given language; preferred adds the preferred-only
     * restriction.
     */
    protected NameSearcherRequest buildLocalAdminPrefixRequest(String language, boolean preferred) {
         NameSearcherRequest request = new NameSearcherRequest();
         request.setQuery(getContext().getNormalizedQuery());
         this.setAnchorPoint(request);
         this.setGeoHashList(request);
         this.setLocale(request);
         request.addLanguage(language);
         request.setSearchInLocalOnly();
         if(preferred) {
             request.setSearchPreferredOnly();
         }
         return request;
    }

    /**
     * Same as the single-language variant but uses the caller's language list as given.
     */
    protected NameSearcherRequest buildLocalAdminPrefixRequest(List<String> langList, boolean preferred) {
         NameSearcherRequest request = new NameSearcherRequest();
         request.setQuery(getContext().getNormalizedQuery());
         this.setAnchorPoint(request);
         this.setGeoHashList(request);
         this.setLocale(request);
         request.setLangList(langList);
         request.setSearchInLocalOnly();
         if(preferred) {
             request.setSearchPreferredOnly();
         }
         return request;
    }

    /**
     * Uses the context language list rather than a caller-supplied one.
     */
    protected NameSearcherRequest buildLocalAdminPrefixRequest(boolean preferred) {
         NameSearcherRequest request = new NameSearcherRequest();
         request.setQuery(getContext().getNormalizedQuery());
         this.setAnchorPoint(request);
         this.setGeoHashList(request);
         this.setLocale(request);
         this.setLangList(request);
         request.setSearchInLocalOnly();
         if(preferred) {
             request.setSearchPreferredOnly();
         }
         return request;
    }

    /**
     * Differs from the local prefix request only by asking for document retrieval;
     * getExactLocalAdminName pairs it with exactSearch.
     */
    protected NameSearcherRequest buildLocalAdminExactRequest(boolean preferred) {
         NameSearcherRequest request = new NameSearcherRequest();
         request.setQuery(getContext().getNormalizedQuery());
         this.setAnchorPoint(request);
         this.setGeoHashList(request);
         this.setLocale(request);
         this.setLangList(request);
         request.setSearchInLocalOnly();
         if(preferred) {
             request.setSearchPreferredOnly();
         }
         request.setNeedRetrieveDocument(true);
         return request;
   }

    /**
     * Top-only search over the context languages, with optional preferred-only restriction.
     */
    protected NameSearcherRequest buildTopAdminRequest(boolean preferred) {
         NameSearcherRequest request = new NameSearcherRequest();
         request.setQuery(getContext().getNormalizedQuery());
         this.setAnchorPoint(request);
         this.setGeoHashList(request);
         this.setLocale(request);
         this.setLangList(request);
         request.setSearchInTopOnly();
         if(preferred) {
             request.setSearchPreferredOnly();
         }
         return request;
    }

    /**
     * Global exact request with document retrieval and the context languages.
     */
    protected NameSearcherRequest buildExactGlobalAdminRequest() {
        NameSearcherRequest request = new NameSearcherRequest();
        request.setQuery(getContext().getNormalizedQuery());
        this.setAnchorPoint(request);
        this.setGeoHashList(request);
        this.setLocale(request);
        this.setLangList(request);
        request.setSearchInGlobalOnly();
        request.setNeedRetrieveDocument(true);
        return request;
    }

    /**
     * Global prefix request for one language; getGlobalAdminNamesByLanguage caps its results by
     * MAX_ADMINS.
     */
    protected NameSearcherRequest buildPrefixGlobalAdminRequest(String language) {
        NameSearcherRequest request = new NameSearcherRequest();
        request.setQuery(getContext().getNormalizedQuery());
        this.setAnchorPoint(request);
        this.setGeoHashList(request);
        this.setLocale(request);
        request.addLanguage(language);
        request.setSearchInGlobalOnly();
        return request;
    }

    /**
     * A missing search mode counts as not cloud.
     */
    protected boolean isCloudMode() {
        SearchMode mode = this.getRequest().getSearchMode();
        if(null == mode) {
            return false;
        }
        return mode.equals(SearchMode.Cloud);
    }

    /**
     * Returns an empty list when no dictionary searcher exists for the tag. When prefixSearch
     * reports failure nothing is drained, so the filter gets an empty list. The filter's returned
     * list replaces the collected one.
     */
    protected List<NameCandidate> getTopAdminNamesByLanguage(Tag tag, String language) {
        List<NameCandidate> candidateList = new ArrayList<NameCandidate>();
        NameSearcher searcher = NameSearcher.getSearcher(tag, NameSource.DICTIONARY);
        if(null == searcher) {
            return candidateList;
        }
        NameSearcherRequest request = this.buildTopAdminRequest(language);
        boolean search = searcher.prefixSearch(request);
        if(search) {
            while(searcher.hasNext()) {
                candidateList.add(searcher.next());
            }
        }
        candidateList = Util.filterNameByDiacriticChar(candidateList);
        return candidateList;
    }

    /**
     * Same drain-and-filter flow as the top-admin lookup, using a local prefix request for one
     * language.
     */
    protected List<NameCandidate> getLocalAdminNamesByLanguage(Tag tag, String language, boolean preferred) {
        List<NameCandidate> candidateList = new ArrayList<NameCandidate>();
        NameSearcher searcher = NameSearcher.getSearcher(tag, NameSource.DICTIONARY);
        if(null == searcher) {
            return candidateList;
        }
        NameSearcherRequest request = this.buildLocalAdminPrefixRequest(language, preferred);
        boolean search = searcher.prefixSearch(request);
        if(search) {
            while(searcher.hasNext()) {
                candidateList.add(searcher.next());
            }
        }
        candidateList = Util.filterNameByDiacriticChar(candidateList);
        return candidateList;
    }

    /**
     * Local prefix lookup over the context languages, with the same drain-and-filter flow.
     */
    protected List<NameCandidate> getLocalAdminNames(Tag tag, boolean preferred) {
        List<NameCandidate> candidateList = new ArrayList<NameCandidate>();
        NameSearcher searcher = NameSearcher.getSearcher(tag, NameSource.DICTIONARY);
        if(null == searcher) {
            return candidateList;
        }
        NameSearcherRequest request = this.buildLocalAdminPrefixRequest(preferred);
        boolean search = searcher.prefixSearch(request);
        if(search) {
            while(searcher.hasNext()) {
                candidateList.add(searcher.next());
            }
        }
        candidateList = Util.filterNameByDiacriticChar(candidateList);
        return candidateList;
    }

    /**
     * Only the first hit of the exact search is returned; null when there is no searcher, the
     * search fails or it yields nothing.
     */
    protected NameCandidate getExactLocalAdminName(Tag tag, boolean preferred) {
        NameSearcher searcher = NameSearcher.getSearcher(tag, NameSource.DICTIONARY);
         if(null == searcher) {
             return null;
         }
         NameSearcherRequest request = this.buildLocalAdminExactRequest(preferred);
         boolean search = searcher.exactSearch(request);
         if(search && searcher.hasNext()) {
            return searcher.next();
         }
         return null;
    }

    /**
     * The size check follows each add, so the break happens once the list exceeds MAX_ADMINS.
     */
    protected List<NameCandidate> getGlobalAdminNamesByLanguage(Tag tag, String language) {
        List<NameCandidate> candidateList = new ArrayList<NameCandidate>();
        NameSearcher searcher = NameSearcher.getSearcher(tag, NameSource.DICTIONARY);
        if(null == searcher) {
            return candidateList;
        }
        NameSearcherRequest request = this.buildPrefixGlobalAdminRequest(language);
        boolean search = searcher.prefixSearch(request);
        if(search) {
            while(searcher.hasNext()) {
                candidateList.add(searcher.next());
                if(candidateList.size()> MAX_ADMINS) {
                    break;
                }
            }
        }
        candidateList = Util.filterNameByDiacriticChar(candidateList);
        return candidateList;
    }

    /**
     * False without a current country. Otherwise retrieveName is called on the candidate before
     * its country is compared, case-insensitively, with the current country's ISO3 name.
     */
    protected boolean isTopInCurrentCountry(NameCandidate candidate) {
        ACCountry currentCountry = this.getCurrentCountry();
        if(null == currentCountry) {
            return false;
        }
        NameSearcher nameSearcher = NameSearcher.getSearcher(candidate.getEntityType(), NameSource.DICTIONARY);
        nameSearcher.retrieveName(candidate);
        return StringUtils.equalsIgnoreCase(currentCountry.getIso3Name(), candidate.getCountry());
    }

    /**
     * Checks only against the current country, which is passed through even when null.
     */
    protected boolean isCapitalInCurrentCountry(NameCandidate candidate) {
        ACCountry currentCountry = this.getCurrentCountry();
        return CapitalList.getInstance().isCapital(currentCountry, candidate.getNormalizedName());
    }

    protected boolean isMetropolisInCurrentCountry(NameCandidate candidate) {
        return MetropolisUtils.getInstance().isMetropolis(this.getCurrentCountry(), candidate.getNormalizedName());
    }

    /**
     * When the candidate needs its name updated, every name returned by retrieveNames is tested;
     * otherwise only the candidate itself. Entries whose country string does not parse are
     * skipped. Unlike isCapitalInCurrentCountry, a match in any country returns true.
     */
    protected boolean isCapital(NameCandidate candidate) {
        List<NameCandidate> candidateList = new ArrayList<NameCandidate>();
        if(candidate.needUpdateName()) {
            candidateList.addAll(this.retrieveNames(candidate));
        } else {
            candidateList.add(candidate);
        }
        for(NameCandidate can : candidateList) {
            ACCountry country = ACCountry.parseBasicCountry(can.getCountry());
            if(null == country) {
                continue;
            }
            if(CapitalList.getInstance().isCapital(country, can.getNormalizedName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same expansion and per-country check as isCapital, but against the metropolis list.
     */
    protected boolean isMetropolis(NameCandidate candidate) {
        List<NameCandidate> candidateList = new ArrayList<NameCandidate>();
        if(candidate.needUpdateName()) {
            candidateList.addAll(this.retrieveNames(candidate));
        } else {
            candidateList.add(candidate);
        }
        for(NameCandidate can : candidateList) {
            ACCountry country = ACCountry.parseBasicCountry(can.getCountry());
            if(null == country) {
                continue;
            }
            if(MetropolisUtils.getInstance().isMetropolis(country, can.getNormalizedName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-sensitive match on the normalized name; the first matching candidate in list order
     * wins, and null is returned for empty input or no match.
     */
    protected NameCandidate getMatchedCandidate(String name, List<NameCandidate> candidateList) {
        if(StringUtils.isEmpty(name) || CollectionUtils.isEmpty(candidateList)) {
            return null;
        }
        for(NameCandidate can : candidateList) {
            if(StringUtils.equals(name, can.getNormalizedName())) {
                return can;
            }
        }
        return null;
    }

    /**
     * The names list sets the priority: with names ["a","b"] and candidates [b, a], the result is
     * candidate a, because "a" is tried against every candidate before "b" is tried.
     */
    protected NameCandidate getMatchedCandidate(List<String> nameList, List<NameCandidate> candidateList) {
        if(CollectionUtils.isEmpty(nameList) || CollectionUtils.isEmpty(candidateList)) {
            return null;
        }
        for(String name : nameList) {
            for(NameCandidate candidate : candidateList) {
                if(StringUtils.equals(name, candidate.getNormalizedName())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * An empty list is returned when no dictionary searcher exists for the candidate's entity
     * type.
     */
    protected List<NameCandidate> retrieveNames(NameCandidate candidate) {
        NameSearcher searcher = NameSearcher.getSearcher(candidate.getEntityType(), NameSource.DICTIONARY);
        if(null == searcher) {
            return new ArrayList<NameCandidate>();
        }
        return searcher.retrieveNames(candidate);
    }

    /**
     * Candidates whose entity type has no dictionary searcher are left as they are.
     */
    protected void retrieveName(List<NameCandidate> candidateList) {
        for(NameCandidate candidate : candidateList) {
            NameSearcher searcher = NameSearcher.getSearcher(candidate.getEntityType(), NameSource.DICTIONARY);
           if(null == searcher) {
               continue;
            }
            searcher.retrieveName(candidate);
        }
    }

    /**
     * List.remove(Object) removes only the first equal element, so each entry of addedList removes
     * at most one occurrence from candidateList.
     */
    protected void removeAddedList(List<NameCandidate> candidateList, List<NameCandidate> addedList) {
        for(NameCandidate candidate : addedList) {
            candidateList.remove(candidate);
        }
    }

    /**
     * Messages are recorded only in debug mode and only when a context is present; otherwise they
     * are silently dropped.
     */
    protected void logDebugMessage(String message) {
        if(!this.isDebugMode()) {
            return;
        }
        if(null == contextWrapper) {
            return;
        }
        WordSuggestionContext context = contextWrapper.getContext();
        if(null == context) {
            return;
        }
        context.log(message);
    }

    /**
     * False before setArguments has stored a request wrapper.
     */
    protected boolean isDebugMode() {
        if(null == requestWrapper) {
            return false;
        }
        return requestWrapper.isDebug();
    }


}

/*
 * Static helpers that connect the word-suggestion flow to the autosuggestion services. They build
 * tagged queries (TagQ) for brand, street and cross-street lookups, turn them into multibox
 * requests, call the multibox or unified suggestion service, and convert the returned Suggestion
 * objects into NameCandidate lists. A typical path is buildTagQuery, then
 * createAutoSuggestionMultiboxRequest (which reads the intent back from the tags), then suggest,
 * then convertSuggestionsToCandidate or convertCandidates. A SearchFlowException from either
 * service is caught and turned into a null or empty result. The remaining methods classify a
 * suggestion by entity tag, address type, country or display pattern, and nothing is kept between
 * calls.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.address.Door;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.tag.TagQ;
import com.fenvovel.onboard.commons.utils.URLCodec;
import com.fenvovel.onboard.onebox.unifiedautosuggest.UnifiedAutoSuggestionService;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.autosuggest.MultiboxSuggestionService;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TagWithMatchedTerm;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.WordSuggestionContext;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.MultiBoxQuery;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameSource;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.ranking.RankingType;
import com.fenvovel.onboard.search.wordsuggestion.search.NameSearcherRequest;
import com.fenvovel.search.commons.types.Program;
import com.fenvovel.search.commons.types.SearchComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static methods and no fields, so calls share no state and can run in any order.
 */
public class AutoSuggestionUtils {

    /**
     * Private so the class cannot be instantiated.
     */
    private AutoSuggestionUtils(){

    }

    /**
     * The address country takes precedence over the place country. If the address exists but its
     * StdAddress is null, the place is checked next. If a StdAddress exists, its country is
     * returned as is, even when null, and the place is never consulted. Returns null when neither
     * source gives a country.
     */
    public static ACCountry getEntityCountry(Suggestion suggestion) {
        if (suggestion.getAddress()!=null) {
            StdAddress address = suggestion.getAddress().getAddress();
            if (null != address) {
                return address.getCountry();
            }
        }
        // Only reached when there is no address or no StdAddress; an empty place country string is
        // treated like a missing one.
        if (suggestion.getPlace()!=null) {
            String country = suggestion.getPlace().getCountry();
            if (StringUtils.isNotEmpty(country)) {
                return ACCountry.parseBasicCountry(country);
            }
        }
        return null;
    }

    /**
     * Returns true whenever either country is unknown or the two differ; only a same-country match
     * defers to configuration. For example, current US and entity US gives the config flag, while
     * current US and entity CA gives true.
     */
    public static boolean displayCountry(Suggestion suggestion, WordSuggestionContext context) {
        ACCountry currentCountry = context.getCurrentCountry();
        ACCountry entityCountry = getEntityCountry(suggestion);
        if (null == currentCountry || null == entityCountry) {
            return true;
        }

        if (currentCountry.equals(entityCountry)) {
            return WordSuggestionConfig.predictCountryForEntityInsideCountry();
        } else {
            return true;
        }
    }

    /**
     * Collects only the first filtered tag of each tagged term and drops repeats, keeping
     * first-seen order. For example, terms tagged [BRAND, ADMIN], [STREET], [BRAND] give [BRAND,
     * STREET].
     */
    public static List<Tag> getTagsInQuery(Suggestion suggestion, WordSuggestionContext context) {
        List<Tag> tags = new ArrayList<>();
        for (TagWithMatchedTerm tagWithMatchedTerm : suggestion.getUnifiedFieldTaggedTermList()) {

            if (CollectionUtils.isNotEmpty(tagWithMatchedTerm.getFilteredTags())) {
               // Only index 0 is taken; any later filtered tags on the same term are ignored here,
               // unlike getTags, which keeps them all.
               Tag tag = tagWithMatchedTerm.getFilteredTags().get(0);
                if (!tags.contains(tag)) {
                    tags.add(tag);
                }
            }
        }

        return tags;
    }



    /**
     * Uses the caller's wrapper as given, so its timeout and other settings apply; only the
     * request time is overwritten on that same object before the search.
     */
    public static ResponseWrapper<MultiboxSuggestionResponse> suggest(RequestWrapper<MultiboxSuggestionRequest> query) {
        MultiboxSuggestionService service = ServiceFactory.getMultiboxSuggestionService();

        query.setRequestTime(System.currentTimeMillis());

        ResponseWrapper<MultiboxSuggestionResponse> result = null;
        try {
            result = service.search(query);
        } catch (SearchFlowException e) {
            result = null;
        }

        return result;
    }

    /**
     * Wraps a bare request with the configured multibox timeout and unwraps the response. Returns
     * null for a null request, a SearchFlowException, a null wrapper, or a wrapper without a
     * response.
     */
    public static MultiboxSuggestionResponse suggest(MultiboxSuggestionRequest request) {
        if(null==request){
            return null;
        }
        MultiboxSuggestionService service = ServiceFactory.getMultiboxSuggestionService();

        RequestWrapper<MultiboxSuggestionRequest> wrapper = new RequestWrapper<>();
        wrapper.setRequest(request);

        wrapper.setMaxTimeout(WordSuggestionConfig.getMultipleBoxAutoSuggestionTimeOut());

        // The request time is stamped just before the search, so any timeout measured from it
        // starts at the call rather than at wrapper construction.
        wrapper.setRequestTime(System.currentTimeMillis());

        ResponseWrapper<MultiboxSuggestionResponse> result = null;
        try {
            result = service.search(wrapper);
        } catch (SearchFlowException e) {
            result = null;
        }

        return null==result?null:result.getResponse();
    }

    /**
     * Adds the candidate's normalized name, not its display name, under ADMIN; a null candidate or
     * query makes this a no-op.
     */
    public static void setAdmin(NameCandidate candidate, TagQ query) {
        if (null == candidate || null == query) {
            return;
        }

        // only set the candidate in the query
        query.addTagValue(Tag.ADMIN, candidate.getNormalizedName());
    }

    /**
     * Same contract as setAdmin, writing the normalized name under STREET.
     */
    public static void setStreet(NameCandidate candidate, TagQ query) {
        if (null == candidate || null == query) {
            return;
        }
        // only set the candidate in the query
        query.addTagValue(Tag.STREET, candidate.getNormalizedName());
    }

    /**
     * Same contract as setAdmin, writing the normalized name under BRAND.
     */
    public static void setBrand(NameCandidate candidate, TagQ query) {
        if (null == candidate || null == query) {
            return;
        }
        // only set the candidate in the query
        query.addTagValue(Tag.BRAND, candidate.getNormalizedName());
    }

    /**
     * Dispatches on the candidate tag: only BRAND, STREET and XSTREET produce a populated query.
     * Any other tag, or a null argument, yields an empty TagQ, for which getIntent returns null,
     * so createAutoSuggestionMultiboxRequest would then return null.
     */
    public static TagQ buildTagQuery(MultiBoxQuery query, Tag candidateTag) {
        if (null == query || null == candidateTag) {
            return new TagQ();
        }

        TagQ tagQuery = null;
        if (candidateTag.equals(Tag.BRAND)) {
            tagQuery = buildTagQForBrand(query);
        } else if (candidateTag.equals(Tag.STREET)) {
            tagQuery = buildTagQForStreet(query);
        } else if (candidateTag.equals(Tag.XSTREET)) {
            tagQuery = buildTagQForXStreet(query);
        } else {
            tagQuery = new TagQ();
        }

        return tagQuery;
    }

    /**
     * Joins the admin and place sentences into the ADMIN and BRAND values and adds FTAG with the
     * encoded BRAND tag. ADMIN is added even when the joined text is empty, unlike
     * buildTagQForXStreet.
     */
    public static TagQ buildTagQForBrand(MultiBoxQuery query) {
        TagQ tagQuery = new TagQ();
        String admin = Util.joinSentenceForQuery(query.getAdminQuery());
        tagQuery.addTagValue(Tag.ADMIN, admin);

        String brand = Util.joinSentenceForQuery(query.getPlaceQuery());
        tagQuery.addTagValue(Tag.BRAND, brand);
        tagQuery.addTagValue(Tag.FTAG, buildFTag(query, Tag.BRAND).encode());

        return tagQuery;
    }

    public static TagQ buildTagQForStreet(MultiBoxQuery query) {
        TagQ tagQuery = new TagQ();
        String admin = Util.joinSentenceForQuery(query.getAdminQuery());
        tagQuery.addTagValue(Tag.ADMIN, admin);

        // Takes the street query's original string rather than joining its sentences as the other
        // builders do; getStreetQuery must be non-null here.
        String street = query.getStreetQuery().getOriginalString();
        tagQuery.addTagValue(Tag.STREET, street);
        tagQuery.addTagValue(Tag.FTAG, buildFTag(query, Tag.STREET).encode());

        return tagQuery;
    }

    /**
     * Adds ADMIN only when the joined admin text is non-empty, then STREET, XSTREET and FTAG.
     * Because XSTREET is present, getIntent reports INTERSECTION even though STREET is set too.
     */
    public static TagQ buildTagQForXStreet(MultiBoxQuery query) {
        TagQ tagQuery = new TagQ();
        String admin = Util.joinSentenceForQuery(query.getAdminQuery());
        if (!admin.isEmpty()) {
            tagQuery.addTagValue(Tag.ADMIN, admin);
        }

        String street = Util.joinSentenceForQuery(query.getStreetQuery());
        tagQuery.addTagValue(Tag.STREET, street);

        String xstreet = Util.joinSentenceForQuery(query.getXstreetQuery());
        tagQuery.addTagValue(Tag.XSTREET, xstreet);
        tagQuery.addTagValue(Tag.FTAG, buildFTag(query, Tag.XSTREET).encode());

        return tagQuery;
    }

    /**
     * Maps BRAND, STREET and XSTREET to themselves and every other tag to UNKNOWN. The result is
     * encoded as the FTAG value by the three builders above.
     */
    public static Tag buildFTag(MultiBoxQuery query, Tag candidateTag) {
        Tag ftag = Tag.UNKNOWN;
        if (candidateTag.equals(Tag.BRAND)) {
            ftag = Tag.BRAND;
        } else if (candidateTag.equals(Tag.STREET)) {
            ftag = Tag.STREET;
        } else if (candidateTag.equals(Tag.XSTREET)) {
            ftag = Tag.XSTREET;
        }
        return ftag;
    }

    /**
     * Groups candidates by a key and returns the keys ordered by how many candidates share them,
     * highest count first. The input is not changed, and an empty or null list gives an empty
     * result.
     */
    public static List<String> getNameCandidatesByFreq(List<NameCandidate> candidates) {
        Map<String, Integer> freqs = new HashMap<>();
        List<String> resultCandidates = new LinkedList<>();
        if (CollectionUtils.isEmpty(candidates)) {
            return resultCandidates;
        }

        String nameKey = null;
        for (NameCandidate nc : candidates) {
            // When the normalized name starts with the candidate's word, the word itself is the
            // key, so names sharing a typed prefix count together. For example, word "main" with
            // names "main st" and "main ave" plus word "elm" with name "oak st" gives counts
            // main=2 and "oak st"=1, and the result is [main, oak st].
            nameKey = StringUtils.startsWith(nc.getNormalizedName(), nc.getWord()) ? nc.getWord() : nc.getNormalizedName();
            Integer value = freqs.get(nameKey);
            if (value == null) {
                value = 0;
            }
            value++;
            freqs.put(nameKey, value);
        }

        // The reversed comparator puts larger counts first. Keys with equal counts share one
        // HashSet, so their relative order is unspecified.
        Map<Integer, Set<String>> sortedFreq = new TreeMap<>(Collections.reverseOrder());
        for (String key : freqs.keySet()) {
            Set<String> tmpKeys = sortedFreq.get(freqs.get(key));
            if (tmpKeys == null) {
                tmpKeys = new HashSet<>();
            }
            if (!tmpKeys.contains(key)) {
                tmpKeys.add(key);
                sortedFreq.put(freqs.get(key), tmpKeys);
            }
        }
        for (Map.Entry<Integer, Set<String>> entry : sortedFreq.entrySet()) {
            resultCandidates.addAll(entry.getValue());
        }

        return resultCandidates;
    }

    // Get Intent according to the query
    public static Intent getIntent(TagQ query) {
        if (null == query) {
            return null;
        }

        // XSTREET is tested before STREET and STREET before BRAND, so a query carrying both STREET
        // and XSTREET is an intersection. A query with none of the three, or a null query, yields
        // null.
        if (query.containsTag(Tag.XSTREET)) {
            return Intent.INTERSECTION;
        }
        if (query.containsTag(Tag.STREET)) {
            return Intent.STREET;
        }
        if (query.containsTag(Tag.BRAND)) {
            return Intent.PLACE;
        }

        return null;
    }

    /**
     * Keeps only suggestions whose entity type equals the given tag, which must be non-null. A
     * street suggestion yields one or two candidates, a cross-street or brand suggestion at most
     * one. Any other tag produces an empty list even when suggestions match it.
     */
    public static List<NameCandidate> convertCandidates(List<Suggestion> suggestions, Tag tag) {
        List<NameCandidate> candidates = new ArrayList<>();
        for (Suggestion ms : suggestions) {
            Tag sTag = getEntityType(ms);
            if (!tag.equals(sTag)) {
                continue;
            }
            if (Tag.STREET.equals(sTag)) {
                candidates.addAll(convertStreet(ms));
            }
            if (Tag.XSTREET.equals(sTag)) {
                candidates.addAll(convertXStreet(ms));
            }
            if (Tag.BRAND.equals(sTag)) {
                candidates.addAll(convertPoi(ms));
            }
        }

        return candidates;
    }

    /**
     * Convert the street from a certain suggestion to candidates
     */
    private static List<NameCandidate> convertStreet(Suggestion suggestion) {
        // One candidate per distinct street name, each pointing back to the source suggestion and
        // marked as not needing a name update.
        Set<String> streets = getStreetNames(suggestion);
        List<NameCandidate> candidates = new ArrayList<>();
        for (String street : streets) {
            NameCandidate nc = new NameCandidate();
            nc.setName(street);
            nc.setNormalizedName(Util.normalize4IndexBuilding(street));
            nc.setNameType(Tag.STREET);
            nc.setNameSource(NameSource.AUTOSUGGESTION);
            nc.setSourceData(suggestion);
            nc.setNeedUpdateName(false);
            candidates.add(nc);
        }

        return candidates;
    }

    /**
     * Returns null if the address, its StdAddress or its cross street is missing at any level.
     */
    private static String getXStreetName(Suggestion suggestion) {
        GeoCodedAddress addressInfo = suggestion.getAddress();
        if (null == addressInfo) {
            return null;
        }
        StdAddress address = addressInfo.getAddress();
        if (null == address) {
            return null;
        }
        Street xstreet = address.getXstreet();
        if (null == xstreet) {
            return null;
        }
        return xstreet.getOriginalName();
    }

    /**
     * Convert the crossStreet from a certain suggestion to candidates
     */
    private static List<NameCandidate> convertXStreet(Suggestion suggestion) {
        List<NameCandidate> candidates = new ArrayList<>();

        // A null or empty cross-street name yields an empty list rather than a candidate with a
        // blank name.
        String xstreet = getXStreetName(suggestion);
        if (StringUtils.isNotEmpty(xstreet)) {
            NameCandidate nc = new NameCandidate();
            nc.setName(xstreet);
            nc.setNormalizedName(Util.normalize4IndexBuilding(xstreet));
            nc.setNameType(Tag.XSTREET);
            nc.setNameSource(NameSource.AUTOSUGGESTION);
            nc.setSourceData(suggestion);
            nc.setNeedUpdateName(false);
            candidates.add(nc);
        }

        return candidates;
    }

    private static String getPoiName(Suggestion suggestion) {
        POI poiExtInfo = suggestion.getPlace();
        if (null == poiExtInfo) {
            return null;
        }
        return poiExtInfo.getName();
    }

    /**
     * Convert the poi from a certain suggestion to candidates
     */
    private static List<NameCandidate> convertPoi(Suggestion suggestion) {
        List<NameCandidate> candidates = new ArrayList<>();

        // A missing place or an empty place name yields an empty list.
        String poi = getPoiName(suggestion);
        if (StringUtils.isNotEmpty(poi)) {
            NameCandidate nc = new NameCandidate();
            nc.setName(poi);
            nc.setNormalizedName(Util.normalize4IndexBuilding(poi));
            nc.setNameType(Tag.BRAND);
            nc.setNameSource(NameSource.AUTOSUGGESTION);
            nc.setSourceData(suggestion);
            nc.setNeedUpdateName(false);
            candidates.add(nc);
        }

        return candidates;
    }

    // It is a set, because the name without the prefix street type may be the same
    // as the full name
    private static Set<String> getStreetNames(Suggestion suggestion) {
        // For example, full name "Ave Main" with prefix "Ave" gives the set {"Ave Main", "Main"}.
        // If the prefix does not lead the name, removeStartIgnoreCase leaves it unchanged and the
        // set keeps one entry.
        Set<String> streetNames = new HashSet<String>();
        GeoCodedAddress addressInfo = suggestion.getAddress();
        if (null == addressInfo) {
            return streetNames;
        }

        StdAddress address = addressInfo.getAddress();
        if (null == address) {
            return streetNames;
        }

        Street street = address.getStreet();
        if (null == street) {
            return streetNames;
        }

        String fullName = street.getOriginalName();
        if (StringUtils.isNotEmpty(fullName)) {
            streetNames.add(fullName);
            String prefix = street.getPrefixStreetType();
            if (StringUtils.isNotEmpty(prefix)) {
                String suffixName = StringUtils.removeStartIgnoreCase(fullName, prefix);
                // Trimming removes the space left between the prefix and the rest, and an
                // all-prefix name trims to empty and is not added.
                suffixName = StringUtils.trim(suffixName);
                if (StringUtils.isNotEmpty(suffixName)) {
                    streetNames.add(suffixName);
                }
            }
        }

        return streetNames;
    }

    /**
     * Builds one candidate per distinct label prefix, where the prefix is the label up to its
     * first comma. The first suggestion with a given prefix wins and later ones are skipped. Every
     * candidate carries the same encoded newQuery.
     */
    public static List<NameCandidate> convertSuggestionsToCandidate(List<Suggestion> suggestions, TagQ newQuery, Intent intent) {
        List<NameCandidate> candidates = new ArrayList<>();
        Set<String> added = new HashSet<String>();
        for (Suggestion ms : suggestions) {
            int commaIndex = ms.getLabel().indexOf(',');
            // For example, label "Main St, Springfield" gives "Main St"; a label without a comma
            // is used whole.
            String name = commaIndex < 0 ? ms.getLabel() : ms.getLabel().substring(0, commaIndex);
            if (added.contains(name)) {
                continue;
            }
            NameCandidate candidate = new NameCandidate();
            // Deduplication uses the label prefix, not any name set below, so two cross-street
            // suggestions with different labels are both kept even if their cross-street names
            // match.
            added.add(name);
            candidate.setName(name);
            candidate.setNormalizedName(Util.normalize4IndexBuilding(name));
            candidate.setQuery(newQuery.encode());
            if (ms.getAddress() != null) {
                // An address suggestion is expected to carry a location; its coordinates become
                // the candidate's GeoPoint.
                candidate.setLocation(new GeoPoint(ms.getAddress().getLocation().getLatitude(),
                    ms.getAddress().getLocation().getLongitude()));
                // For a cross street, the name is replaced by the cross-street original name when
                // one exists, and the type becomes XSTREET either way. A STREET address is typed
                // STREET, and any other address type leaves the name type unset.
                if (ms.getAddress().getAddressType() == AddressType.CROSS_STREET) {
                    StdAddress adr = ms.getAddress().getAddress();
                    if (null != adr) {
                        Street crossStreet = adr.getXstreet();
                        if (null != crossStreet) {
                            String xStreetName = crossStreet.getOriginalName();
                            if (null != xStreetName) {
                                candidate.setName(xStreetName);
                                candidate.setNormalizedName(Util.normalize4IndexBuilding(xStreetName));
                            }
                        }
                    }
                    candidate.setNameType(Tag.XSTREET);
                } else if (ms.getAddress().getAddressType() == AddressType.STREET) {
                    candidate.setNameType(Tag.STREET);
                }
            } else if (ms.getPlace() != null) {
                String place = ms.getPlace().getName();
                candidate.setName(place);
                candidate.setNormalizedName(Util.normalize4IndexBuilding(place));
                candidate.setLocation(new GeoPoint(ms.getPlace().getLat(), ms.getPlace().getLon()));
                candidate.setNameType(Tag.BRAND);
            }
            // Suggestions with neither address nor place keep the label prefix as the name, with
            // no location or type.
            candidate.setNameSource(NameSource.AUTOSUGGESTION);
            candidate.setSourceData(ms);
            candidate.setNeedUpdateName(false);
            candidates.add(candidate);
        }

        return candidates;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // AutoSuggestion
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public static MultiboxSuggestionRequest createAutoSuggestionMultiboxRequest(TagQ firstQuery,
                                                                                NameSearcherRequest searcherRequest) {
        // The encoded tag query is URL-decoded so the multibox request receives readable text. The
        // anchor point on the searcher request must be non-null.
        String firstQueryString = URLCodec.decodeQuietly(firstQuery.encode());
        MultiboxSuggestionRequest request = new MultiboxSuggestionRequest();
        request.setQuery(firstQueryString);
        request.setLimit(searcherRequest.getLimit());

        Intent intent  = AutoSuggestionUtils.getIntent(firstQuery);

        // With no intent the request is discarded and null is returned. This happens for any query
        // lacking BRAND, STREET and XSTREET, such as the empty TagQ from buildTagQuery.
        if (null == intent) {
            return null;
        }

        request.setIntent(intent);
        request.setUserLat(searcherRequest.getAnchorPoint().getLat());
        request.setUserLon(searcherRequest.getAnchorPoint().getLon());
        request.setLimit(searcherRequest.getLimit());
        request.setProgram(Program.INTERNAL);
        request.setLocale(searcherRequest.getLocale());
        request.setSearchMode(searcherRequest.getSearchMode());
        // Marks the request as coming from word prediction with the internal program, alongside
        // the caller's locale and search mode.
        request.setSearchComponent(SearchComponent.WORDPREDICTION);

        return request;
    }

    // Wrapper of UnifiedAutoSuggestionService
    public static List<Suggestion> suggest(SuggestionRequest request) {
        // A null request, a SearchFlowException or a missing response all give a new empty list,
        // so callers can tell no suggestions from a failure only by other means.
        if(null == request) {
            return new ArrayList<Suggestion>();
        }

        UnifiedAutoSuggestionService autoSuggestionService =
            ServiceFactory.getUnifiedSuggestionService();
        RequestWrapper<SuggestionRequest> requestWrapper = new RequestWrapper<SuggestionRequest>();
        requestWrapper.setRequest(request);
        ResponseWrapper<SuggestionResponse> responseWrapper = null;
        try {
            responseWrapper = autoSuggestionService.search(requestWrapper);
        } catch (SearchFlowException e) {
            responseWrapper = null;
        }

        if (null != responseWrapper) {
            SuggestionResponse response = responseWrapper.getResponse();
            if (null == response)  {
                return new ArrayList<Suggestion>();
            }
            // The response's own suggestion list is returned as is, not copied.
            return response.getSuggestion();
        }

        return new ArrayList<Suggestion>();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // GeoCoding

    public static RankingType getRankingType(Suggestion e) {
        // BRAND maps to BRAND and ADDRESS to ADDRESS; every other entity tag, including STREET,
        // LABEL and UNKNOWN, ranks as ADMIN. A null suggestion gives UNKNOWN.
        if (null == e) {
            return RankingType.UNKNOWN;
        }
        Tag tag = getEntityType(e);

        switch (tag) {
            case BRAND: {
                return RankingType.BRAND;
            }
            case ADDRESS: {
                return RankingType.ADDRESS;
            }
            default: {
                return RankingType.ADMIN;
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    public static String getEntityName(Suggestion suggestion) {
        if (null == suggestion) {
            return null;
        }

        // Picks the name source by entity type: the place name for BRAND, the matching address
        // component for STREET, CITY, LOCALITY and COUNTY, and the label for every other type.
        Tag type = getEntityType(suggestion);
        switch (type) {
            case BRAND: {
                return suggestion.getPlace().getName();
            }
            case STREET: {
                return GeocodingUtils.getStreetName(suggestion.getAddress());
            }
            case CITY: {
                return GeocodingUtils.getCityName(suggestion.getAddress());
            }
            case LOCALITY: {
                return GeocodingUtils.getLocalityName(suggestion.getAddress());
            }
            case COUNTY: {
                return GeocodingUtils.getCountyName(suggestion.getAddress());
            }
            default: {
                return suggestion.getLabel();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Entity
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public static Tag getEntityType(Suggestion suggestion) {
        // A PLACE suggestion with a place defers to PlaceUtils, and an ADDRESS suggestion with an
        // address defers to GeocodingUtils. Every other case, including QUERY suggestions and
        // typed suggestions missing their payload, is LABEL. Only a null suggestion gives UNKNOWN,
        // and getType must be non-null.
        if (null == suggestion) {
            return Tag.UNKNOWN;
        }

        if (suggestion.getType().equals(Suggestion.SuggestionType.PLACE) && null != suggestion.getPlace()) {
            return PlaceUtils.getEntityType(suggestion.getPlace());
        } else if (suggestion.getType().equals(Suggestion.SuggestionType.ADDRESS) && null != suggestion.getAddress()) {
            return GeocodingUtils.getEntityType(suggestion.getAddress());
        } else{
            return Tag.LABEL;
        }
    }

    /**
     * Gathers every filtered tag from every tagged term, dropping repeats in first-seen order. A
     * null or empty term list gives an empty list, and terms without filtered tags are skipped.
     */
    private static List<Tag> getTags(Suggestion suggestion) {
        List<Tag> tags = new ArrayList<>();
        List<TagWithMatchedTerm> taggedTerms = suggestion.getUnifiedFieldTaggedTermList();

        if (CollectionUtils.isEmpty(taggedTerms)) return tags;
        for(TagWithMatchedTerm taggedTerm : taggedTerms) {
            List<Tag> filteredTags = taggedTerm.getFilteredTags();
            if (CollectionUtils.isEmpty(filteredTags)) continue;

            for(Tag tag : filteredTags) {
                if(!tags.contains(tag)) tags.add(tag);
            }
        }

        return tags;
    }

    /**
     * Joins, with single spaces, the original text of each term whose filtered tags contain the
     * tag. For example, terms "main"[STREET], "st"[STREET] and "boston"[CITY] give "main st" for
     * STREET. An empty string means no term carries the tag.
     */
    private static String getName(Suggestion suggestion, Tag tag) {
        StringBuilder nameBuilder = new StringBuilder();
        List<TagWithMatchedTerm> taggedTerms = suggestion.getUnifiedFieldTaggedTermList();

        if (CollectionUtils.isEmpty(taggedTerms)) return nameBuilder.toString();
        for(TagWithMatchedTerm taggedTerm : taggedTerms) {
            if(!taggedTerm.getFilteredTags().contains(tag)) continue;

            if(nameBuilder.length() != 0)  nameBuilder.append(" ");
            nameBuilder.append(taggedTerm.getOriginalTerm());
        }

        return nameBuilder.toString();
    }

    /**
     * Maps tags from getTags, in their first-seen order, to the text getName joins for each.
     */
    public static Map<Tag, String> getTaggedNameFromQuery(Suggestion suggestion, WordSuggestionContext context) {
        Map<Tag, String> tagNameMap = new HashMap<>();
        List<Tag> tagList = getTags(suggestion);

        for(int index = 0; index < tagList.size() - 1; ++index) {
            Tag tag = tagList.get(index);
            String name = getName(suggestion, tag);
            tagNameMap.put(tag, name);
        }

        return tagNameMap;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // SUGGESTION
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isLabelSuggestion(Suggestion suggestion) {
        // True only for a QUERY-type suggestion with a non-empty label. This is narrower than the
        // LABEL tag from getEntityType, which also covers typed suggestions missing their payload.
        if (Suggestion.SuggestionType.QUERY.equals(suggestion.getType()) &&StringUtils.isNotEmpty(suggestion.getLabel())) {
            return true;
        }

        return false;
    }

    public static boolean isAddressSuggestion(Suggestion suggestion) {
        // Uses the same type-plus-payload test as getEntityType, so a true result means
        // GeocodingUtils decides the entity type.
        if (Suggestion.SuggestionType.ADDRESS.equals(suggestion.getType()) && suggestion.getAddress()!=null) {
            return true;
        }

        return false;
    }

    public static boolean isPoiSuggestion(Suggestion suggestion) {
        // Uses the same type-plus-payload test as getEntityType, so a true result means PlaceUtils
        // decides the entity type.
        if (Suggestion.SuggestionType.PLACE.equals(suggestion.getType()) && suggestion.getPlace()!=null) {
            return true;
        }

        return false;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // ZIP
    // ////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isZipSuggestion(Suggestion suggestion) {
        // The address-type checks from here on test only the address type, not the suggestion
        // type. A null address or null address type gives false, but the suggestion itself must be
        // non-null.
        if (null == suggestion.getAddress()) {
            return false;
        }
        AddressType addressType = suggestion.getAddress().getAddressType();
        if (null == addressType) {
            return false;
        }

        return AddressType.ZIP.equals(addressType);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // City
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isCitySuggestion(Suggestion suggestion) {
        if (null == suggestion.getAddress()) {
            return false;
        }
        AddressType addressType = suggestion.getAddress().getAddressType();
        if (null == addressType) {
            return false;
        }

        // Both CITY and TOP_CITY count as a city.
        return AddressType.CITY.equals(addressType) || AddressType.TOP_CITY.equals(addressType);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // LOCALITY
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isLocalitySuggestion(Suggestion suggestion) {
        if (null == suggestion.getAddress()) {
            return false;
        }
        AddressType addressType = suggestion.getAddress().getAddressType();
        if (null == addressType) {
            return false;
        }

        return AddressType.LOCALITY.equals(addressType);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // COUNTY
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isCountySuggestion(Suggestion suggestion) {
        if (null == suggestion.getAddress()) {
            return false;
        }
        AddressType addressType = suggestion.getAddress().getAddressType();
        if (null == addressType) {
            return false;
        }

        return AddressType.COUNTY.equals(addressType);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // STATE
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isStateSuggestion(Suggestion suggestion) {
        if (null == suggestion.getAddress()) {
            return false;
        }
        AddressType addressType = suggestion.getAddress().getAddressType();
        if (null == addressType) {
            return false;
        }

        return AddressType.STATE.equals(addressType);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // STREET
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isStreetSuggestion(Suggestion suggestion) {
        if (null == suggestion.getAddress()) {
            return false;
        }

        AddressType addressType = suggestion.getAddress().getAddressType();
        if (null == addressType) {
            return false;
        }

        return AddressType.STREET.equals(addressType);
    }

    /**
     * True only for a STREET-type address whose StdAddress has a door with a non-empty original
     * name. A missing StdAddress or door gives false.
     */
    public static boolean isStreetDoorSuggestion(Suggestion suggestion) {
        if (null == suggestion.getAddress()) {
            return false;
        }
        AddressType addressType = suggestion.getAddress().getAddressType();
        if (null == addressType || !AddressType.STREET.equals(addressType)) {
            return false;
        }

        StdAddress stdAddress = suggestion.getAddress().getAddress();
        if (stdAddress == null) return false;

        Door door = stdAddress.getDoor();
        if (door == null) return false;

        return StringUtils.isNotEmpty(door.getOriginalName());
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Display Pattern
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public static PredictionPattern getDisplayPattern(Suggestion suggestion, Locale locale) {
        // The address test runs first, so a suggestion satisfying both tests is patterned as an
        // address. If neither holds, including QUERY suggestions, the result is null.
        if (isAddressSuggestion(suggestion)) {
            return GeocodingUtils.getDisplayPattern(suggestion.getAddress(), locale);
        }

        if (isPoiSuggestion(suggestion)) {
            return PlaceUtils.getDisplayPattern(suggestion.getPlace(), locale);
        }

        // default
        return null;
    }
}

/*
 * Shared base for multibox suggestion commands. It decides from the request's multibox type
 * whether a subclass runs at all, and it gives subclasses helpers for recall size, time budget,
 * admin-area lookup, admin search fields, distance boosts, city geohashes and language lists.
 * Subclasses supply the query, the search that turns the query into document ids, the task type
 * tagged on each suggestion, and doExecute, which chains those pieces. The handled types are fixed
 * for each instance at construction, and DEFAULT_TIMEOUT is read once from the ranking
 * configuration when the class loads.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.api.OneboxSearchAPI;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.rank.config.RankingConfig;
import com.fenvovel.onboard.search.searchers.AdminDicSearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.search.commons.util.LanguageCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.DataFormatException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;

public abstract class AbstractMultiboxSuggestionCommand extends AbstractCacheableMultiboxSuggestionCommand {

    /**
     * Builds the schema name from the current region, lower-cased with the root locale so the
     * result does not change with the JVM default locale; for example, a region constant named ABC
     * gives "address.abc".
     */
    public static String getSchemaName() {
        return "address." + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT);
    }

    protected static final int DEFAULT_RECALL_SIZE = 50;
    /**
     * Read once at class load. getAutoSuggestTimeOut replaces it with any nonzero max timeout
     * carried by the request.
     */
    protected static final long DEFAULT_TIMEOUT = RankingConfig.getInstance().getAutoSuggestQueryTimeOut();

    /**
     * Multibox types this instance serves; isSkipSearch skips every request whose type is not in
     * this set, and duplicates in the constructor list collapse into one entry.
     */
    protected Set<MultiboxSuggestionRequest.MultiboxTypeEnum> typesHandled = new HashSet<>();

    public AbstractMultiboxSuggestionCommand(Collection<MultiboxSuggestionRequest.MultiboxTypeEnum> typeList) {
        typesHandled.addAll(typeList);
    }

    protected abstract Query getQuery(RequestWrapper<MultiboxSuggestionRequest> req,
                                      ContextWrapper<MultiboxSuggestionContext> context,
                                      ResponseWrapper<MultiboxSuggestionResponse> resp) throws Exception;

    protected abstract TaskType getTaskType();

    /**
     * Returns the ids of the matching documents for up to recallSize hits. Implementations that
     * enforce timeOut signal an overrun with TimeExceededException.
     */
    protected abstract List<Integer> runQuery(IndexSearcher indexSearcher, Query query, int recallSize, long timeOut)
            throws TimeLimitingCollector.TimeExceededException, IOException;

    @Override
    protected abstract void doExecute(RequestWrapper<MultiboxSuggestionRequest> req,
                                      ContextWrapper<MultiboxSuggestionContext> context,
                                      ResponseWrapper<MultiboxSuggestionResponse> resp)
            throws SearchFlowException;

    /**
     * Resolves the request's admin text to one geocoded address and expands it into street index
     * areas. It returns an empty list, never null, when no admin is found or the helper returns
     * nothing, so callers can iterate over the result without checks.
     */
    protected List<IndexArea> getIndexAreaList(MultiboxSuggestionRequest req) {
        List<IndexArea> indexAreas = new ArrayList<>();
        // Handle the Query Space
        // The admin area is same as that in the What/Where module.
        GeoCodedAddress adminAddr = getAdminFromOnebox(req);
        if (null == adminAddr) {
            return indexAreas;
        }
        List<IndexArea> result = SuggestionQueryHelper.getStreetIndexAreasByGeoCodedAddress(adminAddr);
        if (CollectionUtils.isNotEmpty(result)) {
            indexAreas.addAll(result);
        }
        return indexAreas;
    }

    protected String[] keyAddressAdminSearchFields = {AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField()};
    protected String[] keyPOIAdminSearchFields = {"CITY"};

    /**
     * Asks the onebox admin search for a single match near the user's coordinates and takes the
     * first hit; it returns null when the search gives null or an empty list.
     */
    protected GeoCodedAddress getAdminFromOnebox(MultiboxSuggestionRequest req) {
        GeoPoint userLocation = new GeoPoint(req.getUserLat(), req.getUserLon());
        List<GeoCodedAddress> tmpAddrList = OneboxSearchAPI.searchAdmin(req.getAdmin(), userLocation, 1, MultiboxAdminType.AdminWithWhatWhere);
        if (CollectionUtils.isEmpty(tmpAddrList)) {
            return null;
        }
        return tmpAddrList.get(0);
    }

    /**
     * Chooses the admin fields to search for a keyword. It starts with the city field for the
     * suggestion type, adds state (and country for places) when hasMultiTerms is true, and adds
     * postal code when hasAlphanumericToken is true. For example, a PLACE keyword that passes both
     * checks gives CITY, STATE, COUNTRY, POSTALCODE. An empty keyword returns null.
     */
    protected String[] getSupportedAdminFields(String keyword, Suggestion.SuggestionType type) {
        String[] adminFields = null;
        if (StringUtils.isEmpty(keyword)) {
            return adminFields;
        }
        if (type == Suggestion.SuggestionType.ADDRESS) {
            adminFields = keyAddressAdminSearchFields;
        }
        if (type == Suggestion.SuggestionType.PLACE) {
            adminFields = keyPOIAdminSearchFields;
        }
        // Copies into a new list so the appends below never modify the shared field arrays.
        List<String> adminFieldList = new ArrayList<>(Arrays.asList(adminFields));
        if (StringFuncs.hasMultiTerms(keyword)) {
            if (type == Suggestion.SuggestionType.PLACE) {
                adminFieldList.add("STATE");
                adminFieldList.add("COUNTRY");
            }
            if (type == Suggestion.SuggestionType.ADDRESS) {
                adminFieldList.add(AddressSchema.STR_INDEXED_STATE_EXACT.getField());
            }
        }
        if(StringFuncs.hasAlphanumericToken(keyword.trim())) {
            if (type == Suggestion.SuggestionType.PLACE) {
                adminFieldList.add("POSTALCODE");
            }
            if (type == Suggestion.SuggestionType.ADDRESS) {
                adminFieldList.add(AddressSchema.STR_INDEXED_POSTALCODE.getField());
            }
        }
        return adminFieldList.toArray(new String[0]);
    }


    @Override
    protected boolean isSkipped(final RequestWrapper<MultiboxSuggestionRequest> req,
                                final ContextWrapper<MultiboxSuggestionContext> context,
                                final ResponseWrapper<MultiboxSuggestionResponse> resp) {
        // The parent's skip decision wins; the type check runs only when the parent would not
        // skip.
        final boolean skipped = super.isSkipped(req, context, resp);
        if (skipped) {
            return skipped;
        } else {
            return isSkipSearch(req, context, resp);
        }
    }

    protected boolean isSkipSearch(RequestWrapper<MultiboxSuggestionRequest> req,
                                   ContextWrapper<MultiboxSuggestionContext> context,
                                   ResponseWrapper<MultiboxSuggestionResponse> resp) {
        MultiboxSuggestionRequest suggestionRequest = req.getRequest();
        // multibox requests decide to which multibox command they will run against.
        return !typesHandled.contains(suggestionRequest.getMultiboxEnumType());
    }

    /**
     * A limit of zero or more is used as given, so 0 is passed on as 0; a negative limit, such as
     * -1, falls back to 50.
     */
    protected int getRecallSize(SuggestionRequest req) {
        if (req.getLimit() >= 0) {
            return req.getLimit();
        }
        return DEFAULT_RECALL_SIZE;
    }

    protected void setTaskType(List<Suggestion> suggestions) {
        for (Suggestion suggestion : suggestions) {
            suggestion.setTaskType(getTaskType());
        }
    }

    /**
     * Any nonzero max timeout from the request is used as is, even a negative one; only 0 selects
     * DEFAULT_TIMEOUT.
     */
    protected long getAutoSuggestTimeOut(RequestWrapper<MultiboxSuggestionRequest> req) {
        if (req.getMaxTimeout() != 0) {
            return req.getMaxTimeout();
        }
        return DEFAULT_TIMEOUT;
    }

    protected List<Suggestion> generateSuggestion(MultiboxSuggestionRequest req,
                                                  MultiboxSuggestionContext context,
                                                  List<GeoCodedAddress> geoCodedAddresses)
            throws IOException, DataFormatException {
        return SuggestionQueryHelper.generateSuggestion(req, geoCodedAddresses);
    }

    protected float convert2Boost(double distance) {
        float min = 1.0f;
        float max = 10.0f;
        final int maxLimit = 80000;
        final int midLimit = 40000;
        // Up to 80000 the boost drops linearly from 10 to 9: distance 0 gives 10.0, 40000 gives
        // 9.5 and 80000 gives 9.0. Any greater distance gets the minimum of 1.0.
        if (distance <= maxLimit) {
            return max - (float) distance / maxLimit;
        } else if (distance <= midLimit) {
            return 5.0f - (float) distance / midLimit;
        }
        return min;
    }

    /**
     * Turns the flow's timeout exception into a boolean so callers can stop work early without
     * their own try block.
     */
    protected boolean isTimeOut(RequestWrapper<MultiboxSuggestionRequest> req,
                                ContextWrapper<MultiboxSuggestionContext> context,
                                ResponseWrapper<MultiboxSuggestionResponse> resp) {
        try {
            checkTimeout(req, context, resp);
        } catch (SearchFlowTimeoutException e) {
            return true;
        }
        return false;
    }

    /**
     * The type must not be null, because equals is called on it; TOP_CITY also counts as a city.
     */
    protected boolean isCity(AddressType type) {
        return type.equals(AddressType.CITY) || type.equals(AddressType.TOP_CITY);
    }

    protected boolean isCounty(AddressType type) {
        return type.equals(AddressType.COUNTY);
    }

    protected boolean isLocality(AddressType type) { return type.equals(AddressType.LOCALITY); }
    protected boolean isZip(AddressType type) {
        return type.equals(AddressType.ZIP);
    }

    /**
     * Returns geohashes only when the address has a city with a non-empty original name, the admin
     * dictionary searcher exists, and it recognises the normalised name as a city; in every other
     * case it returns null rather than an empty list. The country's ISO3 name is passed along, or
     * null when the address has no country.
     */
    protected List<String> getGeohashForCity(GeoCodedAddress geoCodedAddress) {
        if (null == geoCodedAddress.getAddress() || null == geoCodedAddress.getAddress().getCity()) {
            return null;
        }
        String city = geoCodedAddress.getAddress().getCity().getOriginalName();
        if (StringUtils.isEmpty(city)) {
            return null;
        }

        AdminDicSearcher adminDicSearcher = SearcherFactory.getAdminDicSearcher();
        if (null == adminDicSearcher) {
            return null;
        }

        String cityPrefix = Util.normalize4Query(city);
        boolean isCity = adminDicSearcher.isCity(cityPrefix);
        if (!isCity) {
            return null;
        }

        String country = null;
        if (null != geoCodedAddress.getAddress().getCountry()) {
            country = geoCodedAddress.getAddress().getCountry().getIso3Name();
        }

        return adminDicSearcher.getGeohashes(cityPrefix, country);
    }

    /**
     * Builds an ordered, lower-cased list without repeats. The locale's default language code
     * comes first, followed by the primary, transliterated and secondary languages of the context
     * generated for the location and admin center.
     */
    protected List<String> getLangListByAdminCenter(GeoPoint location, Locale locale, String adminCenter) {
        List<String> result = new ArrayList<>();
        LanguageContext languageContext = LanguageContextHelper.generateLanguageContext(
                Util.convertGeoPoint(location), locale, adminCenter, null);

        String defaultLangCode = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
        if (null != defaultLangCode) {
            result.add(defaultLangCode.toLowerCase());
        }
        if (CollectionUtils.isNotEmpty(languageContext.getPrimaryLanguages())) {
            addLanguage(result, languageContext.getPrimaryLanguages());
        }
        if (CollectionUtils.isNotEmpty(languageContext.getPrimaryTransliterateLanguages())) {
            addLanguage(result, languageContext.getPrimaryTransliterateLanguages());
        }
        if (CollectionUtils.isNotEmpty(languageContext.getSecondaryLanguages())) {
            addLanguage(result, languageContext.getSecondaryLanguages());
        }
        return result;
    }

    /**
     * Appends each language in lower case unless the list already holds it, which keeps the order
     * in which languages are first seen.
     */
    private void addLanguage(List<String> result, List<String> languages) {
        for (String lang : languages) {
            String tmpLang = lang.toLowerCase();
            if (!result.contains(tmpLang)) {
                result.add(tmpLang);
            }
        }
    }

    /**
     * Fallback that returns the default without needing a request.
     */
    protected int getRecallSize() {
        return DEFAULT_RECALL_SIZE;
    }

    /**
     * Fallback that returns the default without needing a request.
     */
    protected long getAutoSuggestTimeOut(){
        return DEFAULT_TIMEOUT;
    }
}

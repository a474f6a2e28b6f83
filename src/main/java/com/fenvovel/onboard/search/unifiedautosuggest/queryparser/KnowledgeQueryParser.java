/*
 * Turns a suggestion request and its context into a dictionary-based query understanding. It
 * copies location, locale, languages, index areas, countries, search mode, the debug flag and the
 * query text into a new QueryIdentifierContext. It stores that context on the suggestion context
 * as a side effect. It then runs one shared DictBasedQueryParser on it and returns the result.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.queryparser;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryParser;
import com.fenvovel.query.knowledge.cqu.DictBasedQueryUnderstanding;
import com.fenvovel.query.knowledge.cqu.TagConverter;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import org.apache.commons.collections4.CollectionUtils;

public class KnowledgeQueryParser {

    /**
     * Created once when the class loads and reused by every call to parse.
     */
    private static DictBasedQueryParser parser = new DictBasedQueryParser();

    public static DictBasedQueryUnderstanding parse(RequestWrapper<SuggestionRequest> reqeustWrapper,
            ContextWrapper<SuggestionContext> contextWrapper) {
        SuggestionRequest request = reqeustWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        ACCountry country = null;
        // With several countries, only the first one the collection's iterator yields becomes the
        // primary country; with none, null is passed, while the full collection still goes to
        // setNearbyCountryList below.
        if (CollectionUtils.isNotEmpty(context.getCountries())) {
            //just use the first one.
            country = context.getCountries().iterator().next();
        }
        QueryIdentifierContext queryIdentifierContext = new QueryIdentifierContext(request.getUserLocation(), country);

        queryIdentifierContext.setLocale(request.getLocale());
        queryIdentifierContext.setLocationContext(request.getLocationContext());
        queryIdentifierContext.setIndexAreaList(context.getIndexAreas());

        queryIdentifierContext.setLanguageContext(request.getLanguageContext());
        queryIdentifierContext.setSearchLangs(context.getLanguages());
        queryIdentifierContext.setQuery(request.getQuery());
        queryIdentifierContext.setNearbyCountryList(context.getCountries());
        queryIdentifierContext.setSearchMode(request.getSearchMode());
        queryIdentifierContext.setDebug(reqeustWrapper.isDebug());

        // The pattern and tag-type limits are set only when the request lists patterns; otherwise
        // the identifier context keeps the values its own class starts with.
        if (CollectionUtils.isNotEmpty(request.getSearchPatternList())) {
            queryIdentifierContext.setLimitedPatternCandidateList(request.getSearchPatternList());
            // The tag-type candidates are derived from the same pattern list, so the two limits
            // stay consistent with each other.
            queryIdentifierContext.setTokenTagTypeCandidateList(
                    TagConverter.getTagTypeListFromPatternList(request.getSearchPatternList()));
        }

        // This replaces any identifier context already on the suggestion context, and it happens
        // before parsing, so it stays set even if parse throws.
        context.setQueryIdentifierContext(queryIdentifierContext);

        return parser.parse(queryIdentifierContext);
    }
}

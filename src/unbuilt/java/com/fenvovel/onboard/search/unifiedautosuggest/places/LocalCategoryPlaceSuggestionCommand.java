/*
 * Finds local places in the categories the query strongly suggests. Category confidences from the
 * context's query identifier are filtered at 0.75, and their ids form an exact-match CATEGORY_ID
 * query that replaces the name query. That query must match together with the inherited geo query,
 * while parent POIs get an optional boost. The same filtered list drives isSkipSearch, so no
 * search runs when no category reaches the threshold.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class LocalCategoryPlaceSuggestionCommand extends LocalPlaceSuggestionCommand {

    /**
     * Inclusive cut-off: a confidence of exactly 0.75 qualifies and 0.74 does not.
     */
    private static final double SHOW_POIS_THRESHOLD = 0.75;

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> request, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) throws IOException, ParseException {

        SuggestionRequest suggestRequest = request.getRequest();
        SuggestionContext suggestContext = context.getContext();

        BooleanQuery booleanQuery = new BooleanQuery();
        booleanQuery.add(getNameQuery(suggestRequest, suggestContext), BooleanClause.Occur.MUST);
        booleanQuery.add(getGeoQuery(suggestRequest, suggestContext), BooleanClause.Occur.MUST);
        // SHOULD alongside two MUST clauses only changes ranking; documents without the parent-POI
        // term still match.
        booleanQuery.add(getBoostQuery(suggestRequest, suggestContext), BooleanClause.Occur.SHOULD);

        return booleanQuery;
    }


    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext context) throws IOException {
        // The category id filter stands in for text matching, so the typed query text is not
        // matched against place names here.
        return getCategoryIdQuery(getHighConfCatIdList(request, context));
    }

    /**
     * Collects ids as strings in list order, keeping duplicates: confidences 0.9, 0.6 and 0.8 give
     * the first and third ids. It is recomputed on each call, by both getNameQuery and
     * isSkipSearch.
     */
    private List<String> getHighConfCatIdList(SuggestionRequest request, SuggestionContext context) {
        List<CategoryConfidence> categoryConfidences = context.getPlaceQueryIdentifier().getPartialCategoryConfList();
        List<String> highConfCatIdList = new ArrayList<>();

        for (CategoryConfidence categoryConfidence : categoryConfidences) {
            if (categoryConfidence.getConfidence() >= SHOW_POIS_THRESHOLD) {
                highConfCatIdList.add(String.valueOf(categoryConfidence.getCategory().getCategoryId()));
            }
        }
        return highConfCatIdList;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.CATEGORY_LOCAL;
    }


    protected Query getCategoryIdQuery(List<String> categoryIdList) throws IOException {
        // Matches documents whose CATEGORY_ID field equals one of the listed ids, using the query
        // builder obtained through getInstance.
        return SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(categoryIdList, "CATEGORY_ID");
    }


    @Override
    protected Query getBoostQuery(SuggestionRequest request, SuggestionContext context) throws IOException, ParseException {
        // Need to boost parent POI
        BooleanQuery booleanQuery = new BooleanQuery();

        Query parentPOIQ = new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));
        // The 1.5 boost lifts documents marked with the ParentPOI importance above otherwise equal
        // matches.
        parentPOIQ.setBoost(1.5f);
        booleanQuery.add(parentPOIQ, BooleanClause.Occur.SHOULD);
        return booleanQuery;
    }

    protected int getPlaceRecallSize(SuggestionRequest request, SuggestionContext context) {
        // Region.is takes no request data, so the recall size depends on the region in effect and
        // not on the request or context: 50 for CN, 10 otherwise.
        if (Region.is(Region.CN)) {
            return 50;
        }
        return 10;
    }


    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {
        // Skips when no category reaches 0.75; for example, confidences 0.7 and 0.5 give an empty
        // list and no search.
        return CollectionUtils.isEmpty(getHighConfCatIdList(requestWrapper.getRequest(), contextWrapper.getContext()));
    }

}

/*
 * Base for fuzzy searches limited to prominent POIs. A subclass supplies the name-matching query
 * through generateWhatQuery, and buildQuery combines it with a shared importance boost and a
 * cached filter before the inherited executeSearchQuery runs it. Two static blocks build the
 * shared pieces once at class load, in source order: first the boost query over NATIONAL and
 * ParentPOI importance, then the filter over a wider importance list plus any extra prominent
 * categories. isSkipped adds region, language and tag checks on top of the parent's rules.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.PlaceQueryHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

public abstract class PopularPOIFuzzyCommand extends FuzzySearchCommand
{
    private static final String POPULAR_EXACT = "POPULAR_NAME_EXACT";
    private static int POPULAR_POI_FUZZY_RECALL_SIZE = 20;

    /**
     * Shared by every instance and subclass and filled once by the static block below; its two
     * optional clauses raise the score of documents with either importance without requiring it.
     */
    protected static BooleanQuery popularPOIBoostQuery = new BooleanQuery();

    static
    {
        TermQuery q1 = new TermQuery(new Term("IMPORTANCE", PoiImportance.NATIONAL.name()));
        TermQuery q2 = new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));

        popularPOIBoostQuery.add(q1, BooleanClause.Occur.SHOULD);
        popularPOIBoostQuery.add(q2, BooleanClause.Occur.SHOULD);
    }


    private static Filter popularPOIFilter = null;

    static
    {
        // The filter is built once, so the extra prominent category list is read for it only at
        // class load, while getExactFuzzyQuery reads that list on each call. CachingWrapperFilter
        // reuses matched document sets across searches.
        popularPOIFilter = new CachingWrapperFilter(new QueryWrapperFilter(getPopularPOIQuery()));
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();

        try
        {
            List<SearchQuery> buildQuery = buildQuery(requestWrapper.getRequest(), context);
            // A null or empty list means there was no what query, so nothing is searched and the
            // response is left as it was.
            if (buildQuery != null && !buildQuery.isEmpty())
            {
                executeSearchQuery(buildQuery, requestWrapper, contextWrapper, responseWrapper);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every exception, including a SearchFlowException from the search itself, is
            // rewrapped with the SEARCH_ERROR code.
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        BooleanQuery booleanQuery = null;

        Query what = generateWhatQuery(request, context);
        // When generateWhatQuery yields null, returning null makes doExecute skip the search.
        if (what == null)
        {
            return null;
        }
        booleanQuery = new BooleanQuery();
        booleanQuery.add(generateWhatQuery(request, context), BooleanClause.Occur.MUST);
        booleanQuery.add(popularPOIBoostQuery, BooleanClause.Occur.SHOULD);

        // The what query must match and the boost clauses only raise scores, while the filter
        // limits results to documents matching getPopularPOIQuery.
        FilteredQuery filteredQuery = new FilteredQuery(booleanQuery, popularPOIFilter);
        return Arrays.asList(new SearchQuery(filteredQuery, POPULAR_POI_FUZZY_RECALL_SIZE, 2000L));
    }

    @Override
    protected Query getExactFuzzyQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        String field = POPULAR_EXACT;
        // When extra prominent categories are configured, the search uses NAME_EXACT instead of
        // POPULAR_NAME_EXACT.
        if (CollectionUtils.isNotEmpty(PlaceQueryHelper.getExtraProminentCategoryList()))
        {
            field = "NAME_EXACT";
        }
        return getExactFuzzyQuery(request, context, field);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        if (super.isSkipped(requestWrapper, contextWrapper, responseWrapper))
        {
            return true;
        }
        else if (Region.is(Region.CN)
            && !contextWrapper.getContext().getQueryLangs().contains("ENG"))
        {
            return true;
        }
        //if there are brand tag, stop searching
        QueryIdentifier queryIdentifier = contextWrapper.getContext().getQueryIdentifier();
        // A brand tag, or a street or admin part in the query, also skips the search.
        if (queryIdentifier.matchBrandTag() || queryIdentifier.containsStreetOrAdmin())
        {
            return true;
        }

        return false;
    }

    private static Query getPopularPOIQuery()
    {
        try
        {
            BooleanQuery q = new BooleanQuery();

            List<PoiImportance> list = Arrays.asList(PoiImportance.NATIONAL,
                                                     PoiImportance.ParentPOI,
                                                     PoiImportance.STATE,
                                                     PoiImportance.CITY,
                                                     PoiImportance.POPULARCATEGORY);
            Query importanceQuery = LuceneQueryHelper.createImportanceQuery(list, "IMPORTANCE");
            q.add(importanceQuery, BooleanClause.Occur.SHOULD);

            List<String> categoryIds = PlaceQueryHelper.getExtraProminentCategoryList();
            if (CollectionUtils.isNotEmpty(categoryIds))
            {
                Query cateQuery = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(categoryIds, "CATEGORY_ID");
                q.add(cateQuery, BooleanClause.Occur.SHOULD);
            }
            return q;
        }
        catch (Exception e)
        {
            // Any failure while building falls back to an empty BooleanQuery, so the static
            // initializer that calls this does not throw.
            return new BooleanQuery();
        }
    }
}

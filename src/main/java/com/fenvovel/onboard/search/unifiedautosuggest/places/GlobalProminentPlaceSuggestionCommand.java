/*
 * Builds the Lucene query for global prominent-place suggestions under task type LANDMARK_GLOBAL
 * and scope GLOBAL. getQuery first probes the index areas derived from the admin area and user
 * position with the name query alone. Only if that hits does it add the popular-category clause
 * and the optional country and boost clauses. isSkipSearch adds, in order, the parent's checks, a
 * single-token rule and the place command policy.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.commands.utils.PlaceLuceneQueryHelper;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class GlobalProminentPlaceSuggestionCommand extends ProminentPlaceSuggestionCommand {

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> context,
                             ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException {
        SuggestionRequest req = reqWrapper.getRequest();
        SuggestionContext ctx = context.getContext();
        // The areas come from the context's admin area and the user's coordinates, with the fixed
        // argument 80 passed to the helper; they are used only for the hit probe below.
        List<IndexArea> areas = SuggestionQueryHelper.getPlaceIndexAreas(ctx.getAdminArea(), req.getUserLat(), req.getUserLon(), 80);
        BooleanQuery query = new BooleanQuery();
        query.add(this.getNameQuery(req, ctx), Occur.MUST);
        // The probe runs while the query holds only the name clause, so a name with no match in
        // these areas ends the command with a null query before the other clauses are built.
        if (!poiSearcher.hasHit(areas, query)) {
            return null;
        } else {
            // The category clause is MUST and narrows matches; the geo and boost clauses are
            // SHOULD beside MUST clauses, so in Lucene they raise scores without excluding
            // documents.
            query.add(this.getPopularPlaceTypeQuery(req, ctx), Occur.MUST);
            query.add(this.getGeoQuery(req, ctx), Occur.SHOULD);
            query.add(this.getBoostQuery(req, ctx), Occur.SHOULD);
            return query;
        }
    }

    @Override
    protected Query getPopularPlaceTypeQuery(final SuggestionRequest suggestionRequest, final SuggestionContext context) throws IOException, ParseException {
        // Ignores the request and context: every request gets the same popular-category query.
        return PlaceLuceneQueryHelper.getPopularCategoryPlaceQuery();
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.LANDMARK_GLOBAL;
    }

    /**
     * Builds country preferences as SHOULD clauses on COUNTRY. The request's location country gets
     * boost 5, and each context country gets the default boost. For example, location country A
     * with context countries A and B matches an A place on two clauses, one boosted 5, so it
     * outranks a B place. ISO3 names are upper-cased with Locale.ROOT so the default locale can't
     * change letters. With neither source present the query has no clauses.
     */
    protected Query getGeoQuery(final SuggestionRequest req, final SuggestionContext ctx) throws IOException, ParseException {
        BooleanQuery query = new BooleanQuery();
        if (req.getLocationContext() != null) {
            ACCountry country = req.getLocationContext().getAcCountry();
            if (country != null) {
                Query q = new TermQuery(new Term("COUNTRY",
                        country.getIso3Name().toUpperCase(Locale.ROOT)));
                q.setBoost(5f);
                query.add(q, Occur.SHOULD);
            }
        }

        for (ACCountry acCountry : ctx.getCountries()) {
            query.add(new TermQuery(new Term("COUNTRY",
                    acCountry.getIso3Name().toUpperCase(Locale.ROOT))), Occur.SHOULD);
        }

        return query;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.GLOBAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        // The parent's skip conditions run first, and any of them skips the command.
        if (super.isSkipSearch(requestWrapper, contextWrapper, responseWrapper))
            return true;

        SuggestionRequest req = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Single-token queries are not searched globally
        if (context.getPlaceRewritedQuery().getSimpleTokenList() != null && context.getPlaceRewritedQuery().getSimpleTokenList().size() <= 1)
            return true;

        // Reached only when the token list is null or holds two or more tokens; the command then
        // runs only if the policy allows global place commands.
        return !placeCommandPolicy.runGlobalPlaceCommand(req, context);
    }

}

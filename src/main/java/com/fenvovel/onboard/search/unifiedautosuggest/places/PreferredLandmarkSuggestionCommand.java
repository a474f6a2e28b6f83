/*
 * Builds landmark suggestions for the local scope. It reuses the staged prominent-place search of
 * PreferredProminentPlaceSuggestionCommand but limits place types to landmarks and labels its
 * results LANDMARK_LOCAL. It also widens the name query with clauses that pair a brand prefix with
 * an admin-area match. Its skip rule replaces the inherited one instead of extending it, so the
 * checks on numeric queries and landmark counts do not run here.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.places.commands.utils.PlaceLuceneQueryHelper;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.config.TierCommandConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedPlaceQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.querypredictor.PredictQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class PreferredLandmarkSuggestionCommand extends PreferredProminentPlaceSuggestionCommand
{
    @Override
    protected Query getNameQuery(SuggestionRequest request, SuggestionContext suggestContext) throws IOException
    {

        // This class's isSkipSearch does not skip all-digit queries, so they can reach this
        // branch. For example, "747" becomes only an exact match on the official popular-name
        // field, and no other clause is tried.
        if (StringUtils.isNumeric(request.getQuery()))
        {
            return PlaceSuggestionQueryHelper.getBrandExactQuery(Arrays.asList(request.getQuery()),
                    POPULAR_EXACT_OFFICIAL);
        }

        // When brand predictions exist they take over. The word-gram exact query is built from the
        // predicted strings alone, and the typed text is not used.
        List<PredictQuery> list = suggestContext.getSuggestionPredictQuery().getBrandPredictQuery();

        if (CollectionUtils.isNotEmpty(list))
        {
            List<String> queryKeyList = new ArrayList<>();
            for (PredictQuery query : list)
            {
                queryKeyList.add(query.getQuery());
            }
            return SchemaPlaceQueryBuilder.getInstance().getPlaceWordGramExactQuery(queryKeyList);
        }

        String query = request.getQuery();
        // Every alternative is a SHOULD clause, so a document has to satisfy at least one of them:
        // the plain prefix, any admin-plus-brand candidate, or the airport code.
        BooleanQuery chooseQuery = new BooleanQuery();
        chooseQuery.add(LuceneQueryHelper.createExactPrefixQuery(query, POPULAR_EXACT, queryAnalyzer),
                BooleanClause.Occur.SHOULD);
        // Both whole-query flags must hold before the candidate list is read, and each candidate
        // is then checked again on its own.
        if (suggestContext.getUnifiedCandidatesAnalyzedResult().isAdminSearch() &&
                suggestContext.getUnifiedCandidatesAnalyzedResult().isBrandSearch())
        {
            List<UnifiedSearchTermCandidate> candidates = suggestContext.getDictBasedQueryUnderstanding()
                    .getCandidateList();
            for (UnifiedSearchTermCandidate candidate : candidates)
            {
                //if current candidate has brand search and admin search.
                if (candidate.hasAdmin() && candidate.hasBrand())
                {
                    BooleanQuery candidateQuery = new BooleanQuery();

                    // The prefix is matched on the text left after the admin part is removed,
                    // while the admin tags become a separate tagged place query.
                    String queryRemovedAdmin = candidate.getQueryRemovedAdmin();

                    List adminTagList = candidate.getAdminTagList();

                    Query exactPrefixQuery = LuceneQueryHelper.createExactPrefixQuery(queryRemovedAdmin, POPULAR_EXACT,
                            queryAnalyzer);

                    FieldTaggedQuery adminTaggedQuery = TaggedQueryHelper.createFieldTaggedQuery(adminTagList);

                    adminTaggedQuery.setLocal(false);

                    try
                    {
                        Query adminQuery = new TaggedPlaceQueryHelper().getTaggedSearchQuery(adminTaggedQuery,
                                suggestContext.getQueryIdentifierContext());
                        // Both clauses are MUST, so a document has to match the brand prefix and
                        // the admin area together for this alternative.
                        candidateQuery.add(exactPrefixQuery, BooleanClause.Occur.MUST);
                        candidateQuery.add(adminQuery, BooleanClause.Occur.MUST);
                    } catch (Exception e)
                    {
                        // Any failure while building the admin query aborts the whole name query
                        // as an IOException, rather than dropping just this candidate.
                        throw new IOException(e);
                    }
                    chooseQuery.add(candidateQuery, BooleanClause.Occur.SHOULD);
                }
            }
        }

        if(suggestContext.getPlaceQueryIdentifier().isPrefixAirportCode())
        {
            // The airport-code clause is built from the full typed query, not the admin-stripped
            // text.
            chooseQuery.add(SchemaPlaceQueryBuilder.getInstance().getAirportCodeQuery(Arrays.asList(request.getQuery())),BooleanClause.Occur.SHOULD);
        }
        return chooseQuery;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected TaskType getTaskType()
    {
        // Results under this task type are the ones
        // PreferredProminentPlaceSuggestionCommand.isSkipSearch counts before its own subclasses
        // run. The same value labels the group and the timeout trace in generateSuggestions.
        return TaskType.LANDMARK_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        // Skips when the first tier already holds enough results, or when the place policy
        // declines the preferred-place command. Neither check calls super.
        if (SuggestionCommandPolicyHelper.hasEnoughResult(request,context, TierCommandConfig.getFirstTierEnoughNumber()))
        {
            return true;
        }

        if (!placeCommandPolicy.runPreferredPlaceCommand(request, context))
        {
            return true;
        }
        return false;
    }

    @Override
    protected Query getPopularPlaceTypeQuery(SuggestionRequest request,
                                             SuggestionContext suggestContext) throws IOException, ParseException
    {
        // Replaces the importance-based type clause. buildPopularPlaceQuery may still OR it with
        // the GLOBAL_BOOST_L1 level query when that config flag is on.
        return PlaceLuceneQueryHelper.getLandmarkQuery();
    }
}

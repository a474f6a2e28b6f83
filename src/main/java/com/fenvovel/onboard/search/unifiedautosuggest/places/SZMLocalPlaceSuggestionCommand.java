/*
 * Supplies the name query for local place suggestions on SZM-type input, overriding
 * LocalPlaceSuggestionCommand. When any expanded term is short, the query is a plain acronym query
 * over all expansions. Otherwise a document must match either the acronym query or a brand prefix
 * query, and documents whose importance is ParentPOI score higher.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class SZMLocalPlaceSuggestionCommand extends LocalPlaceSuggestionCommand{
    /**
     * Same cut-off as the global variant: a term of at most 3 characters makes the query
     * SZM-format.
     */
    private static int SZM_EXACT_LENGTH = 3;


    @Override
    protected Query getNameQuery(SuggestionRequest request,SuggestionContext suggestionContext) throws IOException {
        Collection<String> expansionQueries = suggestionContext.getQueryExpansionSetForPlacesSearch();
        boolean isSzmFormatQuery = false;
        for (String queryTerm : expansionQueries){
            // Do acronym search only for SZM-style query.
            if(queryTerm.length() <= SZM_EXACT_LENGTH){
                isSzmFormatQuery = true;
                break;
            }
        }


        if(isSzmFormatQuery){
            // Short-term case: the acronym query is returned alone, with no importance boost and
            // no brand clause.
            return SchemaPlaceQueryBuilder.getInstance().getPlaceAcronymQuery(expansionQueries);
        }else{
            BooleanQuery nameQuery = new BooleanQuery();
            BooleanQuery combinedAcroBrandQuery = new BooleanQuery();

            Query categoryAcroQuery = SchemaPlaceQueryBuilder.getInstance().getPlaceAcronymQuery(expansionQueries);
            // Both alternatives are wrapped in ConstantScoreQuery, so each contributes a fixed
            // score instead of a text-relevance score. The 1.5 boost makes an acronym hit outweigh
            // a brand hit, whose boost stays at the default.
            ConstantScoreQuery catAcroQuery = new ConstantScoreQuery(categoryAcroQuery);
            catAcroQuery.setBoost(1.5F);
            combinedAcroBrandQuery.add(catAcroQuery, BooleanClause.Occur.SHOULD);

            Query brandPrefixQuery = PlaceSuggestionQueryHelper.getBrandPrefixQuery(Arrays.asList(request.getQuery()),
                    "ACRONYM");
            ConstantScoreQuery catBrandQuery = new ConstantScoreQuery(brandPrefixQuery);
            combinedAcroBrandQuery.add(catBrandQuery, BooleanClause.Occur.SHOULD);

            // MUST makes matching one of the acronym or brand alternatives a requirement for every
            // result.
            nameQuery.add(combinedAcroBrandQuery, BooleanClause.Occur.MUST);

            Query importanceQuery = new TermQuery(
                    new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));
            // As a SHOULD next to a MUST, the importance term never admits documents on its own.
            // It only raises the score of documents already matched.
            nameQuery.add(importanceQuery, BooleanClause.Occur.SHOULD);

            return nameQuery;
        }
    }
}

/*
 * Builds Lucene queries through the shared SchemaPlaceQueryBuilder: an all-terms city query and an
 * exact brand-name query.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class LuceneQueryUtils {

    /**
     * Each term the builder derives from the query for the CITY field becomes a MUST clause, so a
     * match needs all of them; an IOException or an empty term list leaves an empty BooleanQuery.
     */
    public static Query buildCityQuery4Poi(String query) {
        BooleanQuery retQuery = new BooleanQuery();
        List<Term> termList;
        try {
            termList = SchemaPlaceQueryBuilder.getInstance().getTermList("CITY", query);

            if (CollectionUtils.isNotEmpty(termList)) {
                for (Term term : termList) {
                    retQuery.add(new TermQuery(term), BooleanClause.Occur.MUST);
                }
            }
        } catch (IOException e) {
            //ignore.
        }
        return retQuery;
    }


    /**
     * Analyses the brand with the builder's query analyzer against NAME_EXACT; on IOException it
     * returns null, so callers must check for null.
     */
    public static Query buildBrandNameQuery(String brand) {
        String field = "NAME_EXACT";
        Analyzer analyzer = SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer();

        Query query = null;
        try {
            query = LuceneQueryHelper.createExactTermQuery(brand, field, analyzer);
        } catch (IOException e) {
            //ignore.
        }
        return query;
    }

}

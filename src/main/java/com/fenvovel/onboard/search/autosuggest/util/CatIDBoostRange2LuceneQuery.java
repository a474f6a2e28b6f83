/*
 * Builds a Lucene OR query from boost ranges. Each non-NA range becomes a clause requiring
 * PLACE_RANK within its bounds and CATEGORY_ID equal to the entry's catID, and these clauses are
 * joined as SHOULD. A null or empty list, or a list of only NA ranges, gives an empty
 * BooleanQuery.
 */
package com.fenvovel.onboard.search.autosuggest.util;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class CatIDBoostRange2LuceneQuery {

    public static Query convert(List<CategoryIDBoostRange> catIDBoostList) {
        if (CollectionUtils.size(catIDBoostList) == 0) {
            return new BooleanQuery();
        }
        BooleanQuery or = new BooleanQuery();
        for (CategoryIDBoostRange categoryIDBoostRange : catIDBoostList) {
            IntegerIncRange range = categoryIDBoostRange.getRange();
            if (IntegerIncRange.NA == range) {
                continue;
            }
            // Both bounds are inclusive because IntegerIncRange already stores inclusive values,
            // for example (10,20] parsed as 11..20.
            final Query rangeQuery = NumericRangeQuery.newIntRange(
                "PLACE_RANK",
                range.getLowerIncBound(), range.getUpperIncBound(), true,
                true);

            // The category is matched as the decimal text of catID, so the indexed field has to
            // hold the same text form.
            final Term catIDTerm = new Term("CATEGORY_ID",
                Integer.toString(categoryIDBoostRange.getCatID()));

            TermQuery catIDQuery = new TermQuery(catIDTerm);

            BooleanQuery term = new BooleanQuery();
            term.add(rangeQuery, BooleanClause.Occur.MUST);
            term.add(catIDQuery, BooleanClause.Occur.MUST);

            or.add(term, BooleanClause.Occur.SHOULD);
        }
        return or;
    }

}

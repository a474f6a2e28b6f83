/*
 * Finds street-index documents that match every term except the last, so ContextualPredictor can
 * complete that last term from them. getContextualDocuments turns the leading terms into a
 * field-tagged query and searches each index area from the context in turn. It returns the first
 * area's hits when there are one to five. When an area has more hits and the candidate's end term
 * is at most two characters long, it retries that area inside geohash cells around the location,
 * narrow first and then wider. Areas with no usable query or no hits are skipped, and the result
 * is an empty list when no area yields documents.
 */
package com.fenvovel.query.knowledge.querypredictor;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.search.searchers.AreaStreetSearcher;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedStreetQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.util.GeoCodingSuggestionGeoQueryHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class ContextualStreetQueryPredictor extends ContextualPredictor {

    /**
     * With the value 1, a candidate needs at least two terms, since the last one is always left
     * out of the search.
     */
    private static int MIN_CONTEXTUAL_TERM_COUNT = 1;
    private static int MAX_CONTEXTUAL_DOC = 15;
    /**
     * One to five hits are returned as they are; larger result sets are only narrowed by location.
     */
    private static int EFFICENT_CONTEXTUAL_DOC = 5;
    /**
     * One shared helper builds the tagged search query for every instance and index area.
     */
    private static TaggedStreetQueryHelper taggedQueryHelper = new TaggedStreetQueryHelper();
    protected static Map<String, Tag.TagType> fieldTagMap = new HashMap<String, Tag.TagType>();

    static {
        fieldTagMap.put("city", Tag.TagType.CITY);
        fieldTagMap.put("state", Tag.TagType.STATE);
        fieldTagMap.put("postalcode", Tag.TagType.POSTALCODE);
        fieldTagMap.put("street", Tag.TagType.STREET);
        fieldTagMap.put("locality", Tag.TagType.LOCALITY);
    }

    public ContextualStreetQueryPredictor() {
        super(fieldTagMap);
    }

    @Override
    protected List<Document> getContextualDocuments(UnifiedSearchTermCandidate termCandidate,
        QueryIdentifierContext queryIdentifierContext) throws IOException {

        ///always give up last one
        if (termCandidate.getSearchTermList().size() <= MIN_CONTEXTUAL_TERM_COUNT) {
            return Collections.emptyList();
        }

        // The leading terms form a background candidate that takes the context's query as user
        // input; subList gives a view over the original list, not a copy.
        List<UnifiedSearchTerm> rawSearchTermList = termCandidate.getSearchTermList()
            .subList(0, termCandidate.getSearchTermList().size() - 1);
        UnifiedSearchTermCandidate backgroundTermCandidate = new UnifiedSearchTermCandidate(rawSearchTermList,
            queryIdentifierContext.getQuery(), queryIdentifierContext);

        // The tagged query is built once and reused for every area; only the per-area Lucene query
        // changes.
        FieldTaggedQuery taggedQuery = TaggedQueryHelper.createFieldTaggedQuery(backgroundTermCandidate);

        for (IndexArea streetIndexArea : queryIdentifierContext.getIndexAreaList()) {
            IndexSearcher areaSearcher = AreaStreetSearcher.getSearcher(streetIndexArea);
            DocIdsCollector collector = new DocIdsCollector(MAX_CONTEXTUAL_DOC);

            Query tQuery = taggedQueryHelper
                .getTaggedSearchQuery(taggedQuery, queryIdentifierContext, streetIndexArea);
            // An identity comparison with the helper's EMPTY_QUERY marks areas where the tagged
            // query cannot be expressed.
            if (tQuery == TaggedQueryHelper.EMPTY_QUERY) {
                continue;
            }
            areaSearcher.search(tQuery, collector);
            if (collector.size() == 0) {
                continue;
            }

            // Example: 3 hits return those three documents; 9 hits with the end term "ma" go
            // through the geo tiers, while 9 hits with "main" move on to the next area.
            if (collector.size() <= EFFICENT_CONTEXTUAL_DOC) {
                List<Document> docList = new ArrayList<Document>();
                for (Integer docid : collector.getIds()) {
                    docList.add(areaSearcher.doc(docid));
                }

                return docList;
            } else {
                // The two-character limit applies to the end term of the full candidate, not to
                // the background candidate.
                if (termCandidate.getEndTerm().getTerm().length() <= 2) {
                    List<Query> gQueries = getTieredGeoQuery(queryIdentifierContext.getLocation());

                    for (Query gQuery : gQueries) {
                        BooleanQuery queryBuilder = new BooleanQuery();
                        // Constant scoring removes text relevance, so only the geo restriction
                        // shapes the match.
                        queryBuilder.add(new ConstantScoreQuery(tQuery), BooleanClause.Occur.MUST);
                        queryBuilder.add(gQuery, BooleanClause.Occur.MUST);

                        DocIdsCollector gCollector = new DocIdsCollector(MAX_CONTEXTUAL_DOC);
                        areaSearcher.search(queryBuilder, gCollector);
                        // The first tier with any hit wins; if neither tier matches, the loop
                        // moves on to the next area.
                        if (gCollector.getIds().size() > 0) {
                            List<Document> docList = new ArrayList<Document>();
                            for (Integer docid : gCollector.getIds()) {
                                docList.add(areaSearcher.doc(docid));
                            }

                            return docList;
                        }
                    }

                }
            }
        }

        return Collections.emptyList();
    }

    @Override
    protected void setRole(UnifiedSearchTerm st, List<Tag.TagType> tagList) {
        if (CollectionUtils.isNotEmpty(tagList)) {
            for (Tag.TagType type : tagList) {
                st.addTagConfidence(new TagConfidence(type, 1.0));
            }
        }
    }

    /**
     * Builds street geo queries from geohash cells around the point, at precision 5 and then at
     * precision 4. A precision-5 geohash cell is smaller than a precision-4 one, so callers that
     * walk the list in order try the tighter area first.
     */
    protected List<Query> getTieredGeoQuery(GeoCode geoCode) {
        List<Query> queries = new ArrayList<Query>();

        queries.add(GeoCodingSuggestionGeoQueryHelper.createStreetGeoQuery(
            CommonGeoHashUtils.getAdjacentGeoHashInclusive(geoCode.getLatitude(), geoCode.getLongitude(), 5)));
        queries.add(GeoCodingSuggestionGeoQueryHelper.createStreetGeoQuery(
            CommonGeoHashUtils.getAdjacentGeoHashInclusive(geoCode.getLatitude(), geoCode.getLongitude(), 4)));

        return queries;
    }
}

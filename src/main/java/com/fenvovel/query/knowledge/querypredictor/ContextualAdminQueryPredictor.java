/*
 * Finds up to fifteen admin-index documents that match the candidate's city and postal-code terms,
 * so the shared ContextualPredictor flow can complete the candidate's last prefix term from them.
 * getContextualDocuments builds one required clause per term tagged city or postal code and needs
 * at least two such clauses. It first limits the search to geohashes around the user's location
 * and drops that limit when nothing matches. The field-to-tag map handed to the base class decides
 * which stored fields of a hit become completion tokens, and with which tag. getTaggedLuceneQuery
 * and createTokenQuery build per-field match queries on the same indexed fields.
 */
package com.fenvovel.query.knowledge.querypredictor;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.GeoHashTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class ContextualAdminQueryPredictor extends ContextualPredictor {

    /**
     * With the value 2, a candidate like "berlin 10115 a" passes only when both "berlin" and
     * "10115" carry a city or postal-code type; one such term alone returns null.
     */
    private static int MIN_CONTEXTUAL_TERM_COUNT = 2;
    private static int MAX_CONTEXTUAL_DOC = 15;
    /**
     * Keys are stored field names of admin documents; the map is handed to the base class by
     * reference, so every instance shares it.
     */
    protected static Map<String, Tag.TagType> fieldTagMap = new HashMap<String, Tag.TagType>();

    static {
        fieldTagMap.put("city", Tag.TagType.CITY);
        fieldTagMap.put("postalcode", Tag.TagType.POSTALCODE);
        fieldTagMap.put("locality", Tag.TagType.LOCALITY);
        fieldTagMap.put("state", Tag.TagType.STATE);
    }

    public ContextualAdminQueryPredictor() {
        super(fieldTagMap);
    }

    @Override
    protected List<Document> getContextualDocuments(UnifiedSearchTermCandidate termCandidate,
        QueryIdentifierContext queryIdentifierContext) throws IOException {

        // Each term contributes one required group, and inside a group the city and postal-code
        // matches are alternatives, so a term tagged with both types may match either field.
        BooleanQuery queryBuilder = new BooleanQuery();
        int validTermCount = 0;
        for (UnifiedSearchTerm term : termCandidate.getSearchTermList()) {
            BooleanQuery termQuery = new BooleanQuery();

            if (UnifiedSearchTermHelper.containsType(term, Tag.TagType.CITY)) {
                termQuery.add(
                    createTokenQuery(term.getTerm(), AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField()),
                    BooleanClause.Occur.SHOULD);
            }

            if (UnifiedSearchTermHelper.containsType(term, Tag.TagType.POSTALCODE)) {
                termQuery.add(
                    createTokenQuery(term.getTerm(), AddressSchema.STR_INDEXED_POSTALCODE.getField()),
                    BooleanClause.Occur.SHOULD);
            }

            // Terms with neither type, for example the trailing prefix still being typed, add
            // nothing and are not counted.
            if (termQuery.clauses().isEmpty()) {
                continue;
            }

            queryBuilder.add(termQuery, BooleanClause.Occur.MUST);
            validTermCount++;
        }

        if (validTermCount < MIN_CONTEXTUAL_TERM_COUNT) {
            // The base class treats null like an empty list and predicts nothing.
            return null;
        }

        BooleanQuery finalQuery = new BooleanQuery();
        Query geoQuery = null;
        // A failed geo build is swallowed, which leaves geoQuery null.
        try {
            geoQuery = getGeoQuery(queryIdentifierContext.getLocation());
        } catch (QueryBuildFaildException ignore) {
        }

        // When geoQuery is null, finalQuery has no clauses; a Lucene BooleanQuery with no clauses
        // matches nothing, so the search below goes on to the fallback without the location
        // filter.
        if (geoQuery != null) {
            finalQuery.add(queryBuilder, BooleanClause.Occur.MUST);
            finalQuery.add(geoQuery, BooleanClause.Occur.MUST);
        }

        IndexSearcher acsSearcher = SearcherFactory.getAdminSearcher().getIndexSearcher();
        TopDocs topDocs = acsSearcher.search(finalQuery, MAX_CONTEXTUAL_DOC);
        // Zero hits near the location means retrying with only the term clauses over the whole
        // admin index.
        if (topDocs.totalHits == 0) {
            //search without geoQuery
            BooleanQuery booleanQueryBuilder = new BooleanQuery();
            booleanQueryBuilder.add(queryBuilder, BooleanClause.Occur.MUST);
            topDocs = acsSearcher.search(booleanQueryBuilder, MAX_CONTEXTUAL_DOC);
        }

        List<Document> documents = new ArrayList<Document>();
        // Loads stored documents in score order, at most MAX_CONTEXTUAL_DOC of them.
        for (ScoreDoc doc : topDocs.scoreDocs) {
            documents.add(acsSearcher.doc(doc.doc));
        }

        return documents;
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
     * Builds one required clause per tag of the candidate: city and locality tags match their
     * exact gram fields and postal codes match the postal-code field. Tags of other types are
     * ignored, so a candidate with none of these types gets a query with no clauses.
     */
    protected Query getTaggedLuceneQuery(UnifiedSearchTermCandidate termCandidate)
        throws IOException, ParseException {
        List<Tag> tagList = termCandidate.getTagList();
        BooleanQuery query = new BooleanQuery();
        for (Tag tag : tagList) {
            if (tag.getType().equals(Tag.TagType.CITY)) {
                query.add(
                    createTokenQuery(tag.getName(), AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField()),
                    BooleanClause.Occur.MUST);
            } else if (tag.getType().equals(Tag.TagType.LOCALITY)) {
                query.add(createTokenQuery(tag.getName(),
                    AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()), BooleanClause.Occur.MUST);
            } else if (tag.getType().equals(Tag.TagType.POSTALCODE)) {
                query.add(
                    createTokenQuery(tag.getName(), AddressSchema.STR_INDEXED_POSTALCODE.getField()),
                    BooleanClause.Occur.MUST);
            }
        }

        return query;
    }

    /**
     * Delegates to the shared helper with the street schema name and MUST as the occurrence.
     */
    protected Query createTokenQuery(String token, String field) throws IOException {
        return UnifiedLuceneQueryHelper
            .getQueryMatch(token, field, AddressSchema.getStreetSchemaName(), BooleanClause.Occur.MUST);
    }

    /**
     * Asks the geohash builder for terms around the location, with the fixed arguments 50 and 5,
     * and turns them into a street geohash query; build failures propagate as
     * QueryBuildFaildException.
     */
    protected Query getGeoQuery(GeoCode geoCode) throws QueryBuildFaildException {
        Collection<String> geoHashValues =
            GeoHashTermBuilder.getGeoHasheList(geoCode, 50F, 5);
        return LuceneQueryHelper.createStreetGeohashQuery(geoHashValues);
    }
}

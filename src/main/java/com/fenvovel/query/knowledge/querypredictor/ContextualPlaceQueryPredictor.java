/*
 * Finds POI documents that fit the candidate's already-typed terms, for ContextualPredictor to use
 * when completing the last prefix term. getContextualDocuments skips prefix terms and ORs the
 * normalized city, street, brand and door matches each term is assigned. Every term that
 * contributes a clause is required. It gives up unless at least one brand term survives the length
 * and document-frequency checks. A first search without location is kept when it returns one to
 * ten documents; more than ten triggers a second search limited to the nearby radius around the
 * user. The map of POI field names to tag types tells the base class which stored fields become
 * completion tokens.
 */
package com.fenvovel.query.knowledge.querypredictor;

import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTerm;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class ContextualPlaceQueryPredictor extends ContextualPredictor {

    /**
     * A brand token found in at least 50,000 POI documents is too common to narrow the search, so
     * such terms are left out.
     */
    private static double MAX_DF = 50 * 1000;
    private static int MIN_CONTEXTUAL_TERM_COUNT = 1;
    private static int MAX_CONTEXTUAL_DOC = 15;
    /**
     * Up to this many global hits are used as they are; more hits send the search through the geo
     * filter.
     */
    private static int EFFICENT_GLOBAL_CONTEXTUAL_DOC = 10;
    protected static Map<String, Tag.TagType> fieldTagMap = new HashMap<String, Tag.TagType>();

    static {
        // Street and door fields each come in two variants mapped to the same tag, and both name
        // fields map to BRAND, so one document can offer several tokens with the same tag.
        fieldTagMap.put("CITY", Tag.TagType.CITY);
        fieldTagMap.put("COUNTY", Tag.TagType.COUNTY);
        fieldTagMap.put("BUILD_UP", Tag.TagType.LOCALITY);
        fieldTagMap.put("STATE", Tag.TagType.STATE);
        fieldTagMap.put("POSTALCODE", Tag.TagType.POSTALCODE);
        fieldTagMap.put("DIS_STREET", Tag.TagType.STREET);
        fieldTagMap.put("NAV_STREET", Tag.TagType.STREET);
        fieldTagMap.put("NAME", Tag.TagType.BRAND);
        fieldTagMap.put("OFFICIAL_NAME", Tag.TagType.BRAND);
        fieldTagMap.put("DIS_DOOR", Tag.TagType.DOOR);
        fieldTagMap.put("NAV_DOOR", Tag.TagType.DOOR);
    }

    public ContextualPlaceQueryPredictor() {
        super(fieldTagMap);
    }

    @Override
    protected List<Document> getContextualDocuments(UnifiedSearchTermCandidate candidate,
        QueryIdentifierContext context) throws IOException {
        List<UnifiedSearchTerm> searchTerms = candidate.getSearchTermList();

        BooleanQuery query = new BooleanQuery();
        int termCount = 0;
        int brandTermCount = 0;

        for (UnifiedSearchTerm term : searchTerms) {
            // Prefix terms are still being typed and are left for the base class to complete, so
            // they never constrain the search.
            if (term.isPrefix()) {
                continue;
            }

            BooleanQuery termQuery = new BooleanQuery();
            // This checks the type assigned to the term, not any type the term may merely contain.
            if (UnifiedSearchTermHelper.isAssignedType(term, Tag.TagType.CITY)) {
                termQuery.add(getNormalizedTokenQuery(term, "CITY", context),
                    BooleanClause.Occur.SHOULD);
            }

            if (UnifiedSearchTermHelper.isAssignedStreet(term)) {
                termQuery.add(getNormalizedTokenQuery(term, "STREET", context),
                    BooleanClause.Occur.SHOULD);
            }

            if (UnifiedSearchTermHelper.isAssignedType(term, Tag.TagType.BRAND)) {

                String brandToken = getSearchToken(term.getTerm(),
                    "NAME_WORDGRAM_EXACT");
                // A brand token of at most one character skips the whole term, including any city
                // or street clause already added to its group, and counts toward neither termCount
                // nor brandTermCount.
                if (brandToken.length() <= 1) {
                    continue;
                }

                // term do not have high restriction, skip to predict.
                Term dictTerm = new Term("NAME_WORDGRAM_EXACT", brandToken);
                // hitNum gives the document count for the exact analyzed token in
                // NAME_WORDGRAM_EXACT.
                if (getPoiSearcher().hitNum(dictTerm) >= MAX_DF) {
                    continue;
                }

                termQuery.add(
                    getNormalizedTokenQuery(term, "NAME_WORDGRAM_EXACT", context),
                    BooleanClause.Occur.SHOULD);
                brandTermCount++;
            }

            if (UnifiedSearchTermHelper.isAssignedType(term, Tag.TagType.DOOR)) {
                termQuery.add(getNormalizedTokenQuery(term, "DOOR", context),
                    BooleanClause.Occur.SHOULD);
            }

            if (termQuery.clauses().isEmpty()) {
                continue;
            }

            query.add(termQuery, BooleanClause.Occur.MUST);
            termCount++;
        }

        // at least one brandName need to be existed
        if (brandTermCount <= 0) {
            return null;
        }

        if (termCount < MIN_CONTEXTUAL_TERM_COUNT) {
            return null;
        }

        // The first pass ignores location.
        List<Document> docList = getPoiSearcher()
            .retrieveDocs(query, new DocIdsCollector(ContextualPlaceQueryPredictor.MAX_CONTEXTUAL_DOC));
        if (docList.size() > 0) {
            // Example: 7 hits are returned directly, while 12 hits rerun the query with the nearby
            // geohash filter added.
            if (docList.size() <= EFFICENT_GLOBAL_CONTEXTUAL_DOC) {
                return docList;
            } else {
                BooleanQuery finalQuery = new BooleanQuery();
                finalQuery.add(query, BooleanClause.Occur.MUST);
                finalQuery.add(getGeoQuery(context), BooleanClause.Occur.MUST);

                docList = getPoiSearcher().retrieveDocs(finalQuery, MAX_CONTEXTUAL_DOC);
                // Empty geo results fall through to null, so a broad brand with no nearby match
                // predicts nothing.
                if (!docList.isEmpty() && docList.size() <= MAX_CONTEXTUAL_DOC) {
                    return docList;
                }
            }
        }

        return null;
    }

    /**
     * Chooses the normalizer by field prefix: name fields use the place-name normalizer, STREET
     * uses the street normalizer with the context's nearby countries, and all others use the
     * generic term list. The resulting variants become one token query against the POI schema.
     */
    private static Query getNormalizedTokenQuery(UnifiedSearchTerm term, String fieldName,
        QueryIdentifierContext context) throws IOException {
        List<String> normalizedfield = null;
        if (fieldName.startsWith("NAME_") || fieldName.startsWith("POPULAR_NAME")) {
            normalizedfield = SearchQueryNormalizer.getNormalizedPlaceNameList(term.getTerm());
        } else if (fieldName.startsWith("STREET")) {
            normalizedfield = SearchQueryNormalizer
                .getNormalizedStreetTerm(term.getTerm(), context.getNearbyCountries());
        } else {
            normalizedfield = SearchQueryNormalizer.getNormalizedTermList(term.getTerm());
        }
        return SearchQueryNormalizer.createTokenQuery(normalizedfield, fieldName,
            SchemaPlaceQueryBuilder.getInstance().getPoiSchema());
    }

    /**
     * Returns the first token the query analyzer produces for the field, the raw word when it
     * produces none, and the word lower-cased with the root locale when analysis throws
     * IOException.
     */
    private String getSearchToken(String word, String field) {
        try {
            List<String> tokens = TokenUtility.getTokens(field, word,
                SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
            return CollectionUtils.isNotEmpty(tokens) ? tokens.iterator().next() : word;
        } catch (IOException e) {
            return word.toLowerCase(Locale.ROOT);
        }

    }

    @Override
    protected void setRole(UnifiedSearchTerm st, List<Tag.TagType> tagList) {
        if (CollectionUtils.isNotEmpty(tagList)) {
            for (Tag.TagType type : tagList) {
                st.addTagConfidence(new TagConfidence(type, 1.0));
            }
        }
    }

    private POISearcher getPoiSearcher() {
        return SearcherFactory.getPoiSearcher();
    }

    /**
     * Limits results to the geohash area within PlaceRadiusConfig.NEARBY_MAX_RADIUS of the context
     * location, so the location must be set.
     */
    private Query getGeoQuery(QueryIdentifierContext queryIdentifierContext) {
        return PlaceGeoQueryHelper
            .getGeoHashQuery(queryIdentifierContext.getLocation().getLatitude(),
                queryIdentifierContext.getLocation().getLongitude(), PlaceRadiusConfig.NEARBY_MAX_RADIUS);
    }
}

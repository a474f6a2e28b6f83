/*
 * Runs its own exact-name search over the raw query text, overriding doExecute instead of going
 * through buildQuery, which returns null. The trimmed query must reach a configured length and
 * must not be all digits. The exact search must return between one and a configured number of
 * documents. An optional word-gram search can veto the whole result when its hit count reaches a
 * limit. Surviving documents are written into the context's doc map and id list under the
 * inherited matchType. isSkipped turns the command off by config, for invalid addresses, when
 * exact or medium matches already exist, and for brand, category, certain CN and all KR requests.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.DocIdMapUtils;
import com.fenvovel.onboard.search.places.config.PlaceHardFilteringConfig;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.Query;

/**
 * Exact match search for queries that may come from a far away location. Skipped for category searches, brand queries and when exact or medium
 * matches already exist. Only used when the number of exact matches stays within the configured limit.
 */
public class FarAwayExactCommand extends PlaceSearchCommand {

    public FarAwayExactCommand() {
        super(MatchType.FAR_AWAY_EXACT, true);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request,
                             ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> response)
        throws SearchFlowException {

        PlaceSearchContext placeContext = context.getContext();
        PlaceSearchRequest placeRequest = request.getRequest();

        // Three limits read from PlaceHardFilteringConfig: the minimum trimmed query length, the
        // maximum number of exact hits, and the word-gram hit count that vetoes the result.
        int far_away_min_char = PlaceHardFilteringConfig.getExactFarAwayMinChar();
        int far_away_unique_num = PlaceHardFilteringConfig.getExactFarAwayUniqueNum();
        int far_away_wordgram_num = PlaceHardFilteringConfig.getExactFarAwayWordGramNumLimit();

        // A null query, or one shorter than the minimum after trimming, adds nothing.
        if ((placeRequest.getQuery() == null) || (placeRequest.getQuery().trim().length()
                                                  < far_away_min_char)) {
            return;
        }

        // A query made only of digits is not searched; the test runs on the untrimmed text, so
        // surrounding spaces let a number through.
        if (NumberUtils.isDigits(placeRequest.getQuery())) {
            return;
        }

        try {
            final Query query = POISearcher.getSchemaPlaceQueryBuilder()
                .getExactMatchQuery(Arrays.asList(placeRequest.getQuery()),
                                    placeContext.getQueryLangs());

            // The collector is sized one above the unique limit, so a result set that exceeds the
            // limit can still be recognised by the size check below.
            final List<Document>
                documents =
                retrieveIndex(new SearchQuery(query,
                                              new DocIdsCollector(far_away_unique_num + 1)),
                              request.getRequest(), context.getContext()
                );

            if (documents == null) {
                return;
            }
            // Only results with 1 to far_away_unique_num documents go on. With a limit of 3, zero
            // documents or four documents end here, while three continue.
            if (!(documents.size() <= far_away_unique_num) || !(documents.size() > 0)) {
                return;
            }

            List<Document> wordgramQueryDocuments = null;
            // When the check is disabled, wordgramQueryDocuments stays null and every later test
            // treats it as having no word-gram hits.
            if (PlaceHardFilteringConfig.enableExactFarAwayWordGramCheck()) {
                final Query wordgramQuery = POISearcher.getSchemaPlaceQueryBuilder()
                    .getPlaceWordGramExactQuery(
                        Arrays.asList(placeRequest.getQuery()));

                wordgramQueryDocuments =
                    retrieveIndex(new SearchQuery(wordgramQuery,
                                                  new DocIdsCollector(far_away_wordgram_num + 1)),
                                  request.getRequest(), context.getContext());
            }

            // Vetoes everything when the word-gram hit count reaches its limit. With a limit of 5,
            // five hits stop the command and four do not. Because of the non-zero test, an empty
            // word-gram result never vetoes, even with a limit of 0.
            if ((wordgramQueryDocuments != null) && (wordgramQueryDocuments.size() != 0)
                && wordgramQueryDocuments.size() >= far_away_wordgram_num) {
                return;
            }

            Set<String> fields = new HashSet<String>();
            fields.add("CATEGORY_ID_GATHER");
            fields.add("VENDOR_CODE_STORE");
            List<Document> docs = new ArrayList<Document>();
            for (Document doc : documents) {
                String cateid = doc.get("CATEGORY_ID_GATHER");
                String[] vendorcode = doc.getValues("VENDOR_CODE_STORE");

                // A document is kept at once if it has a non-blank category id or its vendor codes
                // do not include "NOEL". Only category-less NOEL documents reach the next test.
                if (StringUtils.isNotBlank(cateid) || !Arrays.asList(vendorcode).contains("NOEL")) {
                    docs.add(doc);
                    continue;
                }

                // Those documents survive only when word-gram hits are absent or no more than the
                // exact-hit limit.
                if ((wordgramQueryDocuments == null) || (wordgramQueryDocuments.size() == 0)
                    || (wordgramQueryDocuments.size() <= far_away_unique_num)) {
                    docs.add(doc);
                }
            }

            // When every document is filtered out, the context is left untouched.
            if (docs.size() > 0) {
                DocIdMapUtils.putDocs(placeContext.getDocMap(), placeContext.getDocIds(), docs,
                                      matchType);
                // Debug output records the command name, match type and number of documents added.
                if (request.isDebug()) {
                    context.appendDebugInfo(
                        "<" + getClass().getSimpleName() + " matchType=" + matchType.name()
                        + " docNum=" + docs.size() + ">");
                }
            }
        } catch (Exception e) {
            // Any failure, including IOException from query building or retrieval, is printed and
            // rethrown as a SearchFlowException tagged "SEARCH_ERROR".
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request,
                                           PlaceSearchContext context)
        throws IOException {
        // doExecute never calls this and builds its queries itself.
        return null;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request,
                                ContextWrapper<PlaceSearchContext> context,
                                ResponseWrapper<PlaceSearchResponse> response) {
        // The config flag "exact.far_away.execute" must be true for the command to run.
        if (!SearchConfig.getConf().getBoolean("exact.far_away.execute")) {
            return true;
        }

        if (context.getContext().isInvalidAddressTag()) {
            return true;
        }

        // Earlier exact or medium matches make a far-away lookup unnecessary.
        if (containsGoodResults(context.getContext())) {
            return true;
        }

        PlaceSearchContext searchContext = context.getContext();
        // Brand queries always skip. Non-bounding-box searches in the CN region skip when SZM is
        // among the query languages.
        if (context.getContext().getQueryIdentifier().matchBrandTag() || (
            !searchContext.isBoundingBoxSearch()
            && Region.is(Region.CN)
            && searchContext.getQueryLangs().contains("SZM"))) {
            return true;
        }

        if (context.getContext().getQueryIdentifier().mightBeCategorySearch()) {
            return true;
        }

        // Every request in the KR region skips this command.
        if (Region.is(Region.KR)) {
            return true;
        }

        return false;
    }

    /**
     * whether previous commands already found exact or medium matches
     */
    private boolean containsGoodResults(PlaceSearchContext context) {
        // True as soon as any doc-map value is an exact or medium match type; an empty map gives
        // false.
        for (MatchType type : context.getDocMap().values()) {
            if (MatchType.isExactMatchType(type)
                || MatchType.isMediumMatchType(type)) {
                return true;
            }
        }
        return false;
    }
}

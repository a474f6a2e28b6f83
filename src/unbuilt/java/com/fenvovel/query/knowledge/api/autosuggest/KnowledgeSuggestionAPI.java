/*
 * Offers one static call that splits a free-text query, with a position, into search terms
 * carrying roles; it does this through one shared generator built from the admin and POI index
 * searchers.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.multifield.ExtendCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;

import java.io.IOException;
import java.util.List;

public class KnowledgeSuggestionAPI {
    /**
     * Built during class initialisation, so an exception from the searcher factory surfaces as an
     * ExceptionInInitializerError on first use of this class.
     */
    public static ExtendCandidateGenerator generator = new ExtendCandidateGenerator(SearcherFactory.getAdminSearcher()
            .getIndexSearcher(), SearcherFactory.getPoiSearcher().getIndexSearcher());

    public static List<ExtendSearchTerm> understandQuery(String query, GeoCode pos) throws IOException {
        return generator.identifySearchTermRole(query, pos, null);
    }

}

package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.address.multifield.ExtendCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;

import java.io.IOException;
import java.util.List;

/**
 * API used to identify query type and fill the search term roles for an input query
 */

public class KnowledgeSuggestionAPI {

    /**
     * This is built once, when the class loads. If SearcherFactory fails here, the class fails to
     * initialize and every later call fails.
     */
    public static ExtendCandidateGenerator generator = new ExtendCandidateGenerator(SearcherFactory.getAdminSearcher().getIndexSearcher(),
            SearcherFactory.getPoiSearcher());

    /**
     * parse the query to search term roles
     *
     * @param query
     * @param geoCode
     * @return the identified search terms
     * @throws IOException
     */
    public static List<ExtendSearchTerm> understandQuery(String query, GeoCode geoCode) throws IOException {

        // Every call goes through the one shared generator.
        return generator.identifySearchTermRole(query, geoCode, null);
    }
}

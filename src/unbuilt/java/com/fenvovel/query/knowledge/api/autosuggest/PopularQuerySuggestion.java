package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.IndexSearcher;

/**
 * Suggest popular query
 */
public class PopularQuerySuggestion {

    static String AIRPORT_CATEGORY = String.valueOf(InsensitiveCategoryHelper.AIRPORT_CATEGORY);

    static IndexSearcher poiSearcher = SearcherFactory.getPoiSearcher().getIndexSearcher();
    static Analyzer queryAnalyzer = SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer();

    String searchTerm;
    GeoCode userLocation;
    Locale locale;

    public PopularQuerySuggestion(String searchTerm, GeoCode userLocation, Locale locale) {
        // Lowercased once with Locale.ROOT, as the index's lowercase filter does, so neither the
        // JVM locale nor the given one changes a letter. A null searchTerm throws
        // NullPointerException.
        this.searchTerm = searchTerm.toLowerCase(Locale.ROOT);
        this.userLocation = userLocation;
        this.locale = locale;
    }

}

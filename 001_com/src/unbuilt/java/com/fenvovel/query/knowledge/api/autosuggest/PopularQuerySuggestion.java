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
        // Lowercased once with the default locale. A null searchTerm throws NullPointerException,
        // and results can depend on the JVM locale.
        this.searchTerm = searchTerm.toLowerCase();
        this.userLocation = userLocation;
        this.locale = locale;
    }

}

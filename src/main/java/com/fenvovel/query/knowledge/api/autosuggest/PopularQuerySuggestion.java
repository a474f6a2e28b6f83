/*
 * Bundles one autosuggest request's search term, user location and locale. Alongside these it
 * keeps class-wide handles to the POI searcher, the place query analyzer and the airport category
 * as text, which are fetched once at class loading and shared by every instance.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.knowledge.InsensitiveCategoryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;

public class PopularQuerySuggestion {
    static String  AIRPORT_CATEGORY=String.valueOf(InsensitiveCategoryHelper.AIRPORT_CATEGORY);
    static POISearcher poiSearcher = SearcherFactory.getPoiSearcher();
    static Analyzer queryAnalyzer = SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer();
    String searchTerm;
    GeoCode userLocation;
    Locale locale;

    public PopularQuerySuggestion(String searchTerm, GeoCode userLocation, Locale locale) {
        // The term is lowercased with Locale.ROOT so its casing does not shift with the user's
        // locale, and a null term throws here.
        this.searchTerm = searchTerm.toLowerCase(Locale.ROOT);
        this.userLocation = userLocation;
        this.locale = locale;
    }
}

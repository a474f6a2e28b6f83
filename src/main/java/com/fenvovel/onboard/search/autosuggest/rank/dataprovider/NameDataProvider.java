/*
 * Gives a name-oriented view of one candidate for the name rankers to compare: the typed input,
 * suggestion labels, brand and street names, languages and task name.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider;

import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.util.StructuredQuery;

import java.util.Collection;
import java.util.List;

public interface NameDataProvider extends DataProvider {
    List<String> getInputNames();

    List<String> getSuggestionNames();

    String getTaskName();

    List<String> getBrandNames();

    List<String> getStreetNames();

    Collection<String> getLanguages();

    /**
     * Callers set the structured query here before rankers such as AddressNameRanker read it back.
     */
    void setStructuredQuery(StructuredQuery sq);

    StructuredQuery getStructuredQuery();

    Suggestion getSuggestion();

}

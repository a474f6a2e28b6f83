/*
 * Country lookups by name and by ISO code: identification, translated display names, exact-name
 * checks and prefix completion.
 */
package com.fenvovel.search.knowledge.country;

import java.util.List;

public interface CountryKnowledgeRepository {
    CountryKnowledgeType getCountry(String name);

    String getCountryName(String countryIso, String langIso);

    boolean isCountryName(String name, String langIso);

    List<String> getCountryNamesByPrefix(String prefix, String langIso);
}

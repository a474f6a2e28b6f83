/*
 * Adapts one Suggestion plus the user's input, task type and languages to every provider interface
 * the rankers read, so a single object can be handed to each ranker. Distance, weight, label,
 * brand, importance and street data are all derived from the suggestion on each call. The
 * structured query starts null and is filled in by the caller through setStructuredQuery before
 * address ranking.
 */
package com.fenvovel.onboard.search.autosuggest.rank.dataprovider.impl;

import com.fenvovel.onboard.commons.datatypes.Language;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.DistanceDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.NameDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.PoiImportanceDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.TaskScoreDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.TopBrandDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.dataprovider.WeightDataProvider;
import com.fenvovel.onboard.search.autosuggest.rank.ranker.util.StructuredQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class DefaultRankDataProvider implements NameDataProvider, DistanceDataProvider, TaskScoreDataProvider,
        TopBrandDataProvider, WeightDataProvider, PoiImportanceDataProvider {
    /**
     * Marked transient so Java serialization skips these fields; input holds exactly the one
     * string passed to the constructor.
     */
    protected transient List<String> input = new ArrayList<>();
    protected transient Suggestion suggestion;
    protected transient String taskType;
    protected transient Collection<String> languages;
    protected transient StructuredQuery structuredQuery;

    /**
     * The suggestion must be non-null for getDistance, getWeight, getSuggestionNames,
     * getBrandNames and getPoiImportance, which dereference it directly; languages is stored as
     * given and may be null.
     */
    public DefaultRankDataProvider(String input, Suggestion suggestion, String taskType, Collection<String> languages) {
        this.input.add(input);
        this.suggestion = suggestion;
        this.taskType = taskType;
        this.languages = languages;
    }

    @Override
    public String getTaskName() {
        return taskType;
    }

    @Override
    public double getDistance() {
        return suggestion.getDistance();
    }

    @Override
    public List<String> getInputNames() {
        return input;
    }

    @Override
    public double getWeight() {
        return suggestion.getWeight();
    }

    /**
     * Builds a fresh one-element list holding the label on every call, so callers may add to it
     * without touching the suggestion.
     */
    @Override
    public List<String> getSuggestionNames() {
        List<String> list = new ArrayList<>();
        list.add(suggestion.getLabel());
        return list;
    }

    /**
     * Empty unless the suggestion is a place with a non-null name.
     */
    @Override
    public List<String> getBrandNames() {
        List<String> list = new ArrayList<>();
        if (getBrandName(suggestion) != null) {
            list.add(getBrandName(suggestion));
        }
        return list;
    }

    /**
     * Returns null unless the suggestion is of type PLACE with a place attached; then it is the
     * place's name, which may still be blank.
     */
    protected String getBrandName(Suggestion suggestion) {
        String brandName = null;
        if (suggestion.getType() == Suggestion.SuggestionType.PLACE && suggestion.getPlace() != null) {
            brandName = suggestion.getPlace().getName();
            if (StringUtils.isBlank(brandName)) {
                for (Language language : Language.values()) {
                    brandName = suggestion.getPlace().getName();
                    if (StringUtils.isNotBlank(brandName))
                        break;
                }
            }
        }
        return brandName;
    }

    /**
     * Returns null, not an empty list, when the suggestion is not a place or has no importances.
     * Otherwise it returns a fixed-size Arrays.asList view over the importances array.
     */
    @Override
    public List<PoiImportance> getPoiImportance() {
        List<PoiImportance> poiImportance = null;
        if (suggestion.getType() == Suggestion.SuggestionType.PLACE && suggestion.getPlace() != null
                && suggestion.getPlace().getImportances() != null) {
            poiImportance = Arrays.asList(suggestion.getPlace().getImportances());
        }
        return poiImportance;
    }

    /**
     * Only STREET-type address suggestions that carry a street give names; every other suggestion
     * yields an empty list.
     */
    @Override
    public List<String> getStreetNames() {
        List<String> list = new ArrayList<>();
        if (suggestion != null && suggestion.getType() == Suggestion.SuggestionType.ADDRESS && suggestion.getAddress() != null
                && suggestion.getAddress().getAddressType() != null
                && suggestion.getAddress().getAddressType() == AddressType.STREET
                && suggestion.getAddress().getAddress() != null && suggestion.getAddress().getAddress().getStreet() != null) {

            String originalName = suggestion.getAddress().getAddress().getStreet().getOriginalName();
            String body = suggestion.getAddress().getAddress().getStreet().getBody();
            // A null suffix becomes the empty string, so with body "Main" and no suffix fullName
            // is also "Main". With suffix "St" it is "MainSt", joined with no separator.
            String fullName = body == null ? null : body
                    + Objects.toString(suggestion.getAddress().getAddress().getStreet().getSuffixStreetType(), "");

            // Order is original name, full name, body; blanks are dropped but duplicates are not,
            // so the no-suffix case above adds "Main" twice.
            if (StringUtils.isNotBlank(originalName))
                list.add(originalName);
            if (StringUtils.isNotBlank(fullName))
                list.add(fullName);
            if (StringUtils.isNotBlank(body))
                list.add(body);
        }
        return list;
    }

    /**
     * Returns the constructor's collection itself, possibly null.
     */
    @Override
    public Collection<String> getLanguages() {
        return languages;
    }

    @Override
    public Suggestion getSuggestion() {
        return suggestion;
    }

    @Override
    public void setStructuredQuery(StructuredQuery sq) {
        this.structuredQuery = sq;
    }

    @Override
    public StructuredQuery getStructuredQuery() {
        return structuredQuery;
    }

}

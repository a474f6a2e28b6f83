/*
 * Holds one autosuggest result whose kind is fixed by the constructor used: a place, a geocoded
 * address, or a bare query that carries only label and tag query. The other fields are filled
 * through setters after construction. Scores build up in a string-keyed map, and the matched field
 * list starts empty and never goes back to empty once set.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * Suggestion
 * 
 * 
 */
public class Suggestion
{
    /**
     * Set by the constructor, and changed later only through setType.
     */
    public static enum SuggestionType
    {
        PLACE, ADDRESS, QUERY;
    }

    private String label;
    private String tagquery;
    private String id;
    private SuggestionType type;
    /**
     * Stays 0 until setDistance is called.
     */
    private float distance;
    /**
     * Starts at 1.0 rather than 0, so a suggestion that is never weighted still carries a weight
     * of one.
     */
    private double weight = 1.0;
    private POI place;
    private TaskType taskType;
    private GeoCodedAddress address;
    /**
     * Filled by addSingleScore, and a second score under the same key replaces the first.
     */
    private Map<String, Double> scoreMap = new HashMap<String, Double>();
    /**
     * Starts as the immutable shared empty list, so adding to the list returned by
     * getMatchedFieldList before a set throws UnsupportedOperationException.
     */
    private List<Tag> matchedFieldList = Collections.emptyList();

    /**
     * Marks the suggestion as PLACE and leaves address null.
     */
    public Suggestion(POI place)
    {
        this.place = place;
        this.type = SuggestionType.PLACE;
    }

    /**
     * Marks the suggestion as ADDRESS and leaves place null.
     */
    public Suggestion(GeoCodedAddress address)
    {
        this.address = address;
        this.type = SuggestionType.ADDRESS;
    }

    /**
     * Marks the suggestion as QUERY with neither place nor address, so label and tag query carry
     * its content.
     */
    public Suggestion()
    {
        this.type = SuggestionType.QUERY;
    }

    /**
     * Prints neither id, place, address nor the score map.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Suggestion [");
        sb.append("label=").append(label);
        sb.append(", tagquery=").append(tagquery);
        sb.append(", type=").append(type);
        sb.append(", weight=").append(weight);
        sb.append(", distance=").append(distance);
        sb.append(", taskType=").append(taskType);
        sb.append(", matchedFields=").append(matchedFieldList);
        sb.append("]");
        return sb.toString();
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getTagQuery()
    {
        return tagquery;
    }

    public void setTagQuery(String tagquery)
    {
        this.tagquery = tagquery;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public POI getPlace()
    {
        return place;
    }

    public void setPlace(POI place)
    {
        this.place = place;
    }

    public GeoCodedAddress getAddress()
    {
        return address;
    }

    /**
     * @param address
     *            the address to set
     */
    public void setAddress(GeoCodedAddress address)
    {
        this.address = address;
    }

    public SuggestionType getType()
    {
        return type;
    }

    /**
     * Changing the type does not set place or address, and a PLACE suggestion needs a non-null
     * place, because SuggestionContext reads the place id for every PLACE it counts.
     */
    public void setType(SuggestionType type)
    {
        this.type = type;
    }

    public float getDistance()
    {
        return distance;
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public double getWeight()
    {
        return weight;
    }

    public void setWeight(double weight)
    {
        this.weight = weight;
    }

    public void addSingleScore(String key, double value)
    {
        this.scoreMap.put(key, value);
    }

    /**
     * Returns the live map, so changes made through it change this suggestion's scores.
     */
    public Map<String, Double> getScoreMap()
    {
        return scoreMap;
    }

    public void setTaskType(TaskType type)
    {
        this.taskType = type;
    }

    public TaskType getTaskType()
    {
        return this.taskType;
    }

    public List<Tag> getMatchedFieldList()
    {
        return matchedFieldList;
    }

    /**
     * A null or empty list is ignored and the current list is kept, so this setter cannot clear a
     * list that was already set.
     */
    public void setMatchedFieldList(List<Tag> matchedFieldList)
    {
        if (CollectionUtils.isNotEmpty(matchedFieldList))
            this.matchedFieldList = matchedFieldList;
    }
}

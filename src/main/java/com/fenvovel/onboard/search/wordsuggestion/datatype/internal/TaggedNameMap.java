package com.fenvovel.onboard.search.wordsuggestion.datatype.internal;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This container is used for lookup service with returned primitive data.
 *
 * All lookup service will return tag & value map, one value may be categorized by several tag.
 */
public class TaggedNameMap {
    private Map<Tag, Set<String>> nameMap;

    /**
     * Create an empty TaggedNameMap.
     */
    public TaggedNameMap() {
        this.nameMap = new HashMap<Tag, Set<String>>();
    }

    /**
     * Get all of Tag included in TaggedNameMap
     *
     * @return Tag set instance
     */
    public Set<Tag> getTags() {
        // This is the map's live key-set view, so removing a tag here removes its names from the
        // map.
        return this.nameMap.keySet();
    }

    /**
     * Get count of names in this map object.
     *
     * @return Count of all names (without duplicate).
     */
    public int getNameCount() {
        // Names are deduplicated across tags. Example: "main" under both STREET and CITY counts
        // once.
        Set<String> allNames = new HashSet<String>();
        for (Set<String> names : this.nameMap.values()) {
            allNames.addAll(names);
        }
        return allNames.size();
    }

    /**
     * Add a name into category indicated by tag.
     *
     * @param tag  Tag which indicate the type of name
     * @param name Name value to add
     */
    public void add(final Tag tag, final String name) {
        // A null tag or a null or empty name is ignored, so no tag is ever mapped to an empty set.
        // The has* methods therefore mean at least one name was added.
        if (null == tag || StringUtils.isEmpty(name)) {
            return;
        }

        Set<String> names = this.nameMap.get(tag);
        if (null == names) {
            // LinkedHashSet keeps insertion order per tag and drops repeated names within one tag.
            // The same name may still sit under several tags.
            names = new LinkedHashSet<String>();
            this.nameMap.put(tag, names);
        }

        names.add(name);
    }

    /**
     * Add a name as street.
     *
     * @param name Street name
     * @return this Object itself.
     */
    public TaggedNameMap addStreet(final String name) {
        this.add(Tag.STREET, name);
        return this;
    }

    /**
     * Add a name as locality.
     * @param name Locality name
     * @return this Object itself.
     */
    public TaggedNameMap addLocality(final String name) {
        this.add (Tag.LOCALITY, name);
        return this;
    }

    /**
     * Add a name as Zip code.
     *
     * @param name Zip code
     * @return this Object itself.
     */
    public TaggedNameMap addZip(final String name) {
        this.add(Tag.ZIP, name);
        return this;
    }

    /**
     * Add a name as city.
     *
     * @param name City name
     * @return this Object itself.
     */
    public TaggedNameMap addCity(final String name) {
        this.add(Tag.CITY, name);
        return this;
    }

    /**
     * Add a name as county.
     *
     * @param name County name
     * @return this Object itself.
     */
    public TaggedNameMap addCounty(final String name) {
        this.add(Tag.COUNTY, name);
        return this;
    }

    /**
     * Add a name as state.
     *
     * @param name State name
     * @return this Object itself.
     */
    public TaggedNameMap addState(final String name) {
        this.add(Tag.STATE, name);
        return this;
    }

    /**
     * Add a name as country.
     *
     * @param name Country name
     * @return this Object itself.
     */
    public TaggedNameMap addCountry(final String name) {
        this.add(Tag.COUNTRY, name);
        return this;
    }

    /**
     * Add a name as door.
     *
     * @param name Door number
     * @return this Object itself.
     */
    public TaggedNameMap addDoor(final String name) {
        this.add(Tag.DOOR, name);
        return this;
    }

    /**
     * Add a name as POI, stored under the brand tag.
     *
     * @param name POI name
     * @return this Object itself.
     */
    public TaggedNameMap addPoiName(final String name) {
        // POI names share the BRAND tag with addBrand, so the two cannot be told apart afterwards.
        this.add(Tag.BRAND, name);
        return this;
    }

    /**
     * Add a name as brand.
     *
     * @param name POI brand
     * @return this Object itself.
     */
    public TaggedNameMap addBrand(final String name) {
        this.add(Tag.BRAND, name);
        return this;
    }

    /**
     * Get all names in specified tag
     *
     * @param tag Tag indicate the category of names
     * @return set of names
     */
    public Set<String> getName(final Tag tag) {
        // A present tag returns the live set, so additions go into the map. An absent tag returns
        // a new, detached empty set.
        Set<String> names = this.nameMap.get(tag);
        if (names == null) {
            names = new LinkedHashSet<String>();
        }
        return names;
    }

    /**
     * Check if certain name is indicated by expected tag.
     *
     * @param name Name to check
     * @param tag  give expected tag to check if the name is the type.
     * @return if the name is indicated by expected tag.
     */
    public boolean isTag(final String name, final Tag tag) {
        if (StringUtils.isEmpty(name) && null == tag) {
            return false;
        }

        // A tag with no names, including a null tag, yields false.
        Set<String> names = this.nameMap.get(tag);
        if (null == names) {
            return false;
        }

        return names.contains(name);
    }

    /**
     * Check if there is ZIP tagged name.
     */
    public boolean hasZip() {
        return this.nameMap.containsKey(Tag.ZIP);
    }

    /**
     * Check if there is CITY tagged name.
     */
    public boolean hasCity() {
        return this.nameMap.containsKey(Tag.CITY);
    }

    /**
     * Check if there is Locality tagged name.
     *
     * @return If a locality has been added, return true; otherwise return false.
     */
    public boolean hasLocality() {
        return this.nameMap.containsKey(Tag.LOCALITY);
    }

    /**
     * Check if there is COUNTY tagged name.
     */
    public boolean hasCounty() {
        return this.nameMap.containsKey(Tag.COUNTY);
    }

    /**
     * Check if there is STATE tagged name.
     */
    public boolean hasState() {
        return this.nameMap.containsKey(Tag.STATE);
    }

    /**
     * Check if there is COUNTRY tagged name.
     */
    public boolean hasCountry() {
        return this.nameMap.containsKey(Tag.COUNTRY);
    }

    /**
     * Check if there is STREET tagged name.
     */
    public boolean hasStreet() {
        return this.nameMap.containsKey(Tag.STREET);
    }

    /**
     * Check if there is DOOR tagged name.
     */
    public boolean hasDoor() {
        return this.nameMap.containsKey(Tag.DOOR);
    }

    /**
     * Returning true if a {@link com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap} is empty
     */
    public boolean isEmpty() {
        return this.nameMap.isEmpty();
    }

    public void addCandidate(NameCandidate nc) {
        // Keyed by entity type and normalized name. add's null and empty checks apply.
        this.add(nc.getEntityType(), nc.getNormalizedName());
    }
}

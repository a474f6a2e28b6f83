/*
 * Defines which street-index fields an autosuggest command searches and how strongly each counts,
 * and derives from those fields the tags reported on matches. Each instance pairs a list of
 * GeocoderSearchField entries with a parallel tag list computed once in the constructor through
 * the static field-to-tag map. The predefined public static patterns are the instances the
 * suggestion commands compare against by identity.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeocoderMultifieldSearchPattern {

    private List<GeocoderSearchField> fieldList;
    private List<Tag> tagList;
    /**
     * This map and the static block below must stay above the predefined patterns, because static
     * initializers run in textual order: a pattern created before this declaration would hit a
     * null map, and one created between it and the block would get only null tags.
     */
    private static Map<String, Tag> fieldTagMapping = new HashMap<>();

    static{
        fieldTagMapping.put(AddressSchema.STR_INDEXED_COUNTRY.getField(), Tag.COUNTRY);
        fieldTagMapping.put(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), Tag.CITY);
        fieldTagMapping.put(AddressSchema.STR_INDEXED_STATE_EXACT.getField(), Tag.STATE);
        // Exact and gram variants of state share one tag, as do the two locality fields.
        fieldTagMapping.put(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField(), Tag.STATE);
        fieldTagMapping.put(AddressSchema.STR_INDEXED_LOCALITY_EXACT.getField(), Tag.LOCALITY);
        fieldTagMapping.put(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField(), Tag.LOCALITY);
        fieldTagMapping.put(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), Tag.STREET);
        fieldTagMapping.put(AddressSchema.STR_INDEXED_DOORNUM.getField(), Tag.DOOR);
        fieldTagMapping.put(AddressSchema.STR_INDEXED_POSTALCODE.getField(), Tag.ZIP);
    }

    public GeocoderMultifieldSearchPattern(List<GeocoderSearchField> fieldList) {
        this.fieldList = fieldList;
        // tagList is computed once and stays parallel to fieldList, so entry i is the tag for
        // field i; CITY_ZIP_PATTERN gets [CITY, ZIP].
        this.tagList = convertTagFromField(fieldList);
    }

    private static List<Tag> convertTagFromField(List<GeocoderSearchField> fieldList) {
        List<Tag> tagList = new ArrayList<>();
        for(GeocoderSearchField field : fieldList){
            // A field missing from the map adds null rather than being skipped, which keeps the
            // two lists aligned.
            tagList.add(fieldTagMapping.get(field.getField()));
        }
        return tagList;
    }

    public List<GeocoderSearchField> getFieldList() {
        return fieldList;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    /* ========================= Pre defined search pattern ========================= */
    public static GeocoderMultifieldSearchPattern DOOR_STREET_CITY_PATTERN = new GeocoderMultifieldSearchPattern(
            Arrays.asList(
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), 3f),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), 2f)
            ));

    /**
     * Weights become per-field boosts in the commands' DisjunctionMaxQuery clauses; street
     * outweighs city 3 to 2 here, and fields given no weight use 1.
     */
    public static GeocoderMultifieldSearchPattern DOOR_MULTIFIELD_PATTERN = new GeocoderMultifieldSearchPattern(
            Arrays.asList(
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), 3f),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), 2f),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField()),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_POSTALCODE.getField())
            ));

    /**
     * Street patterns raise the street weight to 5 against 2 for city.
     */
    public static GeocoderMultifieldSearchPattern STREET_CITY_PATTERN = new GeocoderMultifieldSearchPattern(
            Arrays.asList(
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), 5f),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), 2f)
            ));

    public static GeocoderMultifieldSearchPattern STREET_MULTIFIELD_PATTERN = new GeocoderMultifieldSearchPattern(
            Arrays.asList(
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_STREET_GRAM_EXACT.getField(), 5f),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), 2f),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField()),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_LOCALITY_GRAM_EXACT.getField()),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_POSTALCODE.getField())
            ));

    public static GeocoderMultifieldSearchPattern CITY_STATE_PATTERN = new GeocoderMultifieldSearchPattern(
            Arrays.asList(
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), 5f),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_STATE_GRAM_EXACT.getField())
            ));

    public static GeocoderMultifieldSearchPattern CITY_ZIP_PATTERN = new GeocoderMultifieldSearchPattern(
            Arrays.asList(
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_CITY_GRAM_EXACT.getField(), 5f),
                    new GeocoderSearchField(AddressSchema.STR_INDEXED_POSTALCODE.getField(), 3f)
            ));

    public static class GeocoderSearchField {
        private String field;
        /**
         * Stays at 1.0 when the one-argument constructor is used, so an unweighted field neither
         * raises nor lowers its clause's score.
         */
        private float weight = 1.0f;

        public GeocoderSearchField(String field, float weight) {
            this.field = field;
            this.weight = weight;
        }

        public GeocoderSearchField(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }

        public float getWeight() {
            return weight;
        }
    }
}

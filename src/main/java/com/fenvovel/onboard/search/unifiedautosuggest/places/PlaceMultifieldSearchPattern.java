/*
 * Describes which index fields a multifield place search covers, each with a boost weight, and
 * derives the matching Tag list through a static table from field name to tag. Two shared patterns
 * are predefined: name plus city, and a wider one over name, city, street, postal code, door,
 * state and build-up.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceMultifieldSearchPattern {

    public static class PlaceSearchField {
        /**
         * Name field with boost 5.0, returned by getNameField when a pattern has no field starting
         * with NAME_WORDGRAM.
         */
        public static PlaceSearchField DEFAULT_NAME_FIELD = new PlaceSearchField("NAME_WORDGRAM_EXACT", 5.0f);

        /*
         * Field name
         */
        private String field;

        /*
         * Field weight
         */
        private float weight = 1.0f;

        public PlaceSearchField(String field, float weight) {
            this.field = field;
            this.weight = weight;
        }

        /**
         * Leaves the weight at its default of 1.0.
         */
        public PlaceSearchField(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }

        public float getWeight() {
            return weight;
        }

    }

    /*
     * Field and weight list
     */
    private List<PlaceSearchField> fieldList = null;

    /*
     * Matched fields
     */
    private List<Tag> tagList;

    /**
     * Field names missing from this table map to null.
     */
    private static Map<String, Tag> fieldTagMapping = new HashMap<String, Tag>();

    static {
        fieldTagMapping.put("NAME_WORDGRAM_EXACT", Tag.BRAND);
        fieldTagMapping.put("CITY", Tag.CITY);
        fieldTagMapping.put("STREET", Tag.STREET);
        fieldTagMapping.put("POSTALCODE", Tag.ZIP);
        fieldTagMapping.put("DOOR", Tag.DOOR);
        fieldTagMapping.put("STATE", Tag.STATE);
        fieldTagMapping.put("BUILD_UP", Tag.LOCALITY);
    }

    /**
     * tagList is worked out once here, so later changes to the given fieldList do not show up in
     * tagList.
     */
    public PlaceMultifieldSearchPattern(List<PlaceSearchField> fieldList) {
        this.fieldList = fieldList;
        this.tagList = convertTagFromField(fieldList);
    }

    /**
     * The declaration and static block of fieldTagMapping come before this field, so the map is
     * already filled when convertTagFromField runs; were the order swapped, the map would still be
     * null during this initialisation.
     */
    public static PlaceMultifieldSearchPattern NAME_CITY_PATTERN = new PlaceMultifieldSearchPattern(
            Arrays.asList(new PlaceSearchField[] { new PlaceSearchField("NAME_WORDGRAM_EXACT", 5.0f),
                    new PlaceSearchField("CITY"), }));


    /**
     * Gives the tag list BRAND, CITY, STREET, ZIP, DOOR, STATE, LOCALITY, in field order.
     */
    public static PlaceMultifieldSearchPattern PLACE_MULTIFIELD_PATTERN = new PlaceMultifieldSearchPattern(
            Arrays.asList(new PlaceSearchField[] { new PlaceSearchField("NAME_WORDGRAM_EXACT", 5.0f),
                    new PlaceSearchField("CITY", 2.0f), new PlaceSearchField("STREET", 0.5f),
                    new PlaceSearchField("POSTALCODE"), new PlaceSearchField("DOOR"),
                    new PlaceSearchField("STATE"), new PlaceSearchField("BUILD_UP"), }));

    private static List<Tag> convertTagFromField(List<PlaceSearchField> fieldList) {
        List<Tag> list = new ArrayList<Tag>();
        for (PlaceSearchField field : fieldList) {
            // A field with no entry in the table adds a null tag, so the list keeps the same size
            // and order as fieldList.
            Tag tag = fieldTagMapping.get(field.getField());
            list.add(tag);
        }

        return list;
    }

    public List<PlaceSearchField> getFieldList() {
        return fieldList;
    }


    public List<Tag> getTagList() {
        return tagList;
    }

}

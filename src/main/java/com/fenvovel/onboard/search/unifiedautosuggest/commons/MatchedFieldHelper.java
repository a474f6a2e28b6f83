/*
 * Maps the field tags of a parsed query onto the shared Tag set.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.commons;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag.TagType;

import java.util.ArrayList;
import java.util.List;

public class MatchedFieldHelper {
	public static List<Tag> getMatchedField(FieldTaggedQuery taggedQuery) {
        // Keeps distinct tags in first-seen order and drops any types that have no mapping.
        List<Tag> fields = new ArrayList<Tag>();
        for(FieldTag fieldTag: taggedQuery.getFieldTagList()) {
            Tag field = convertToTag(fieldTag.getTag().getType());
            if(field != null && !fields.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }
	
	public static Tag convertToTag(TagType type) {
        // Postal code maps to ZIP; UNKNOWN and every unlisted type map to null.
        switch(type) {
        case CITY: return Tag.CITY;    
        case STATE: return Tag.STATE;
        case COUNTY: return Tag.COUNTY;
        case LOCALITY: return Tag.LOCALITY;
        case POSTALCODE: return Tag.ZIP;
        case BRAND: return Tag.BRAND;
        case STREET: return Tag.STREET;
        case DOOR: return Tag.DOOR;
        case UNKNOWN:
            return null;
        default:
            return null;
        }
    }
}

/*
 * Sorts EntitySchema values into three coarse groups for PatternValidator. Brand and category
 * schemas are POI; DOOR_NUMBER, STREET, XMARK and STREET2 are STREET; everything else, including
 * CONJ and null, is ADMIN. The eagerly created singleton fills its two sets once in the
 * constructor.
 */
package com.fenvovel.onebox.parser.patterns;

import com.fenvovel.onebox.parser.datatypes.EntitySchema;

import java.util.HashSet;
import java.util.Set;

public class SchemaUtils {

    private static SchemaUtils instance = new SchemaUtils();

    public static SchemaUtils getInstance() {
        return instance;
    }

    private Set<EntitySchema> whatSchema;

    private Set<EntitySchema> streetSchema;

    private SchemaUtils() {
        whatSchema = new HashSet<>();
        whatSchema.add(EntitySchema.BRAND_NAME);
        whatSchema.add(EntitySchema.CATEGORY);
        whatSchema.add(EntitySchema.CATEGORY_ALIAS);
        whatSchema.add(EntitySchema.CATEGORY_TRANSLATED);

        streetSchema = new HashSet<>();
        streetSchema.add(EntitySchema.DOOR_NUMBER);
        streetSchema.add(EntitySchema.STREET);
        streetSchema.add(EntitySchema.XMARK);
        streetSchema.add(EntitySchema.STREET2);
    }

    public boolean isPoi(EntitySchema schema) {
        return whatSchema.contains(schema);
    }

    public boolean isStreet(EntitySchema schema) {
        return streetSchema.contains(schema);
    }

    /**
     * Never returns null: any schema outside both sets, null included since HashSet.contains(null)
     * is false here, falls through to ADMIN.
     */
    public TagType getTagType(EntitySchema schema){
        if(isPoi(schema)){
            return  TagType.POI;
        } else if(isStreet(schema)){
            return  TagType.STREET;
        } else{
            return  TagType.ADMIN;
        }
    }

    public enum TagType {
        POI, STREET, ADMIN;
    }
}

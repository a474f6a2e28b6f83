/*
 * Holds five plain string fields for a related item, filled by gson from a nested JSON object. No
 * field carries a SerializedName, so each JSON key is the Java field name, and renaming a field
 * changes its key. Keys absent from the input leave their fields null, and the setters assign
 * values directly without checks.
 */
package com.fenvovel.entity.service.model.common.vendor;

public class Relationship {
    private String identifier;

    private String author;

    private String copyright;

    private String orientation;

    private String representative;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getRepresentative() {
        return representative;
    }

    public void setRepresentative(String representative) {
        this.representative = representative;
    }
}

package com.fenvovel.query.knowledge.address;

/**
 * One admin part of a tagged address query: the text as the user typed it, its normalized form,
 * its address type and the tagging score.
 */
public class AddressTag {
    private String value;
    private String normalizedValue;
    private AddressType type;
    private double score;

    public AddressTag(String value, AddressType type) {
        this.value = value;
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNormalizedValue() {
        return normalizedValue;
    }

    public void setNormalizedValue(String normalizedValue) {
        this.normalizedValue = normalizedValue;
    }

    public AddressType getType() {
        return type;
    }

    public void setType(AddressType type) {
        this.type = type;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "[value=" + value + ", normalizedValue=" + normalizedValue + ", type=" + type + ", score=" + score + "]";
    }
}

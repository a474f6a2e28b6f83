/*
 * Plain holder of five strings with getters and setters and no validation or other logic, so any
 * field may be null or empty and callers must check before use.
 */
package com.fenvovel.entity.service.model.common.vendor;

/**
 * Rich Attribute Data Object
 */
public class RichAttributeData {
    private String value;
    private String description;
    private String lang;
    /**
     * bmpFile and bmpFileDescription are independent fields; setting one neither sets nor requires
     * the other.
     */
    private String bmpFile;
    private String bmpFileDescription;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBmpFile() {
        return bmpFile;
    }

    public void setBmpFile(String bmpFile) {
        this.bmpFile = bmpFile;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBmpFileDescription() {
        return bmpFileDescription;
    }

    public void setBmpFileDescription(String bmpFileDescription) {
        this.bmpFileDescription = bmpFileDescription;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}

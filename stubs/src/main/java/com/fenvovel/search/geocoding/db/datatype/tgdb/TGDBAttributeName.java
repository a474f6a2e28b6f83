// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

import com.fenvovel.address.common.datatype.ACLanguage;

import java.util.ArrayList;
import java.util.List;

/** A name of an address or admin object with its language, type, form and translations. */
public class TGDBAttributeName {

    /** Name forms; the value is the one-letter code kept in the tables. */
    public enum Form {
        FULL("b"), ABBR("a"), SYNO("s"), EXON("e"), ADEX("f"), UNKNOWN("u");

        private final String value;

        Form(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** Parses a code or a constant name, any case; unknown or null text gives UNKNOWN. */
        public static Form parse(String text) {
            if (text != null) {
                for (Form f : values()) {
                    if (f.value.equalsIgnoreCase(text.trim()) || f.name().equalsIgnoreCase(text.trim())) {
                        return f;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    private String name;
    private ACLanguage language;
    private TGDBNameType type;
    private Form form = Form.UNKNOWN;
    private List<TGDBTransName> transNames = new ArrayList<>();

    public TGDBAttributeName(String name, String language, TGDBNameType type) {
        this.name = name;
        this.language = language == null || language.trim().isEmpty() ? null : ACLanguage.parse(language.trim());
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** Null when the name carries no language. */
    public ACLanguage getLanguage() {
        return language;
    }

    public TGDBNameType getType() {
        return type;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public List<TGDBTransName> getTransNames() {
        return transNames;
    }

    public void setTransNames(List<TGDBTransName> transNames) {
        this.transNames = transNames;
    }

    @Override
    public String toString() {
        return name;
    }
}

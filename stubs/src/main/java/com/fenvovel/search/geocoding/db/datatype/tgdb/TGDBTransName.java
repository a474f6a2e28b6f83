// Stand-in for the geocoding DB reader library (com.fenvovel.search.geocoding.db), which no registry serves:
// readers of the legacy compact address and admin-center tables over JDBC to PostgreSQL.
package com.fenvovel.search.geocoding.db.datatype.tgdb;

/** A translated (transliterated) form of a name. */
public class TGDBTransName {
    private final String transName;
    private final TGDBTransLangCode langCode;

    public TGDBTransName(String transName, TGDBTransLangCode langCode) {
        this.transName = transName;
        this.langCode = langCode;
    }

    public String getTransName() {
        return transName;
    }

    public TGDBTransLangCode getLangCode() {
        return langCode;
    }
}

/*
 * Pairs a display name with an acronym used for prefix matching, and converts between that pair
 * and a single tag string written as acronym|name. The two-argument constructor lower-cases the
 * acronym, while the tag constructor keeps the acronym part as written.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.Locale;

public class Acronym {
    private String name;

    private String acronym;

    /**
     * Only the first '|' in a tag splits it, so "ab|x|y" parses to acronym "ab" and name "x|y".
     */
    private static final char DELIMITER = '|';

    Acronym(String name, String acronym) {
        this.name = name;
        setAcronym(acronym);
    }

    /**
     * The tag must contain '|'; otherwise indexOf returns -1 and substring throws.
     */
    Acronym(String tag) {
        this.acronym = tag.substring(0, tag.indexOf(DELIMITER));
        this.name = tag.substring(acronym.length() + 1);
    }

    public String getName() {
        return name;
    }

    public String getAcronym() {
        return acronym;
    }

    /**
     * A null prefix matches everything, and a null acronym never matches a non-null prefix. The
     * prefix is lower-cased before comparing.
     */
    public boolean match(String prefix) {
        return prefix == null || (acronym != null && acronym.startsWith(prefix.toLowerCase(Locale.ROOT)));
    }

    public String getTag() {
        return acronym + DELIMITER + name;
    }

    /**
     * A null argument leaves the current acronym untouched, so the two-argument constructor keeps
     * acronym null when given null.
     */
    public void setAcronym(String acronymCn) {
        if (acronymCn != null) {
            this.acronym = acronymCn.toLowerCase(Locale.ROOT);
        }
    }

}

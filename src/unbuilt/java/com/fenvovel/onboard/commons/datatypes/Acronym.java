/*
 * Pairs a name with an acronym, converts them to and from an "acronym|name" tag, and matches
 * acronym prefixes without regard to case.
 */
package com.fenvovel.onboard.commons.datatypes;

public class Acronym {
    private String name;
    private String acronym;
    private final static char DELIMITER = '|';

    Acronym (String name, String acronym) {
        this.name = name;
        setAcronym(acronym);
    }

    Acronym (String tag) {
       // Splits at the first '|', so "ny|New York" gives acronym "ny" and name "New York"; a tag
       // without '|' throws StringIndexOutOfBoundsException. This path does not lowercase the
       // acronym.
       this.acronym = tag.substring(0, tag.indexOf(DELIMITER));
        this.name = tag.substring(this.acronym.length()+1);
    }

    public String getName() {
        return name;
    }

    public String getAcronym() {
        return acronym;
    }

    public boolean match(String acronymPrefix) {
         // A null prefix matches everything; a null acronym matches only a null prefix.
         return (acronymPrefix == null ||
                (acronym != null && acronym.startsWith(acronymPrefix.toLowerCase())));
    }

    public String getTag() {
        return (acronym + '|' + name);
    }

    public void setAcronym(String acronym) {
        // A null acronym leaves the field unset, so getTag then yields "null|name".
        if (acronym != null) {
            this.acronym = acronym.toLowerCase();
        }
    }
}

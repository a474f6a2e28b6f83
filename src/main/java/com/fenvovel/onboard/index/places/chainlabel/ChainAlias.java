/*
 * Holds one searchable chain name with its language code, upper-cased, and a flag for whether it
 * is a preferred name; equality lets sets drop repeated names.
 */
package com.fenvovel.onboard.index.places.chainlabel;

import java.util.Locale;

public class ChainAlias {

    public String term;
    
    public String language;
    
    public boolean isPreferred;
    
    public ChainAlias(String term, String language, boolean isPreferred)
    {
        super();
        this.term = term;
        this.language = language.toUpperCase(Locale.ROOT);
        this.isPreferred = isPreferred;
    }

    @Override
    public String toString()
    {
        return term;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        return term.hashCode() * prime + language.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChainAlias other = (ChainAlias) obj;
        
        // Terms compare ignoring case and languages compare exactly. isPreferred is not compared,
        // so a set keeps the flag of whichever entry was added first.
        if (!this.term.equalsIgnoreCase(other.term) || !this.language.equals(other.language))
            return false;
        return true;
    }    
}

/*
 * Pairs one root name with its set of aliases, keeping a null alias set as an empty one so readers
 * never need a null check.
 */
package com.fenvovel.address.common.datatype;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * A root name (e.g. a standard street type) with the set of its aliases.
 */
public class RootAliasName implements Serializable {

    private static final long serialVersionUID = 2218373962358161253L;

    private final String root;
    private final Set<String> aliasSet;

    public RootAliasName(String root, Set<String> aliasSet) {
        this.root = root;
        // A given set is stored as is, not copied, so later changes by the caller show through
        // here.
        this.aliasSet = aliasSet == null ? Collections.<String>emptySet() : aliasSet;
    }

    public String getRoot() {
        return root;
    }

    public Set<String> getAliasSet() {
        return aliasSet;
    }

    @Override
    public String toString() {
        // Sorting through a fresh TreeSet gives a stable order, e.g. root ST with {STR, ST.}
        // prints ST=[ST., STR].
        return root + "=" + new TreeSet<String>(aliasSet);
    }
}

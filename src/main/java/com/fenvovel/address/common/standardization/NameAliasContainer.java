/*
 * Holds one name's standard form and its aliases, answers exact alias membership, and prints the
 * aliases joined by '|'.
 */
package com.fenvovel.address.common.standardization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NameAliasContainer {
    private String holderName = "";

    private String standardName = "";

    private List<String> aliases;

    /**
     * A null or empty holderName stays "". A null standardName falls back to the first alias only
     * when holderName is non-empty, which then needs at least one alias; otherwise it stays "".
     */
    public NameAliasContainer(String holderName, String standardName, ArrayList<String> aliases) {

        if (StringUtils.isNotEmpty(holderName)) {
            this.holderName = holderName;
        }

        if (standardName != null) {
            this.standardName = standardName;
        } else if (StringUtils.isNotEmpty(holderName)) {
            this.standardName = aliases.get(0);
        }
        this.aliases = aliases;
    }

    public List<String> getAliases() {
        return this.aliases;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getStandardName() {
        return standardName;
    }

    /**
     * Exact, case-sensitive match; null or empty input is never an alias.
     */
    public boolean isAlias(String str) {
        if (StringUtils.isNotEmpty(str)) {
            return aliases.contains(str);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Iterator<String> iterator = this.aliases.iterator(); iterator.hasNext();) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append("|");
            }
        }
        return builder.toString();
    }
}

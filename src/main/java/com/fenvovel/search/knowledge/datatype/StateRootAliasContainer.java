package com.fenvovel.search.knowledge.datatype;

/**
 * One state alias record of the knowledge data: the country and language it holds for, the alias
 * and the root (normalized) state name it stands for.
 */
public class StateRootAliasContainer {
    private final String country;
    private final String language;
    private final String aliasName;
    private final String rootName;

    public StateRootAliasContainer(String country, String language, String aliasName, String rootName) {
        this.country = country;
        this.language = language;
        this.aliasName = aliasName;
        this.rootName = rootName;
    }

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getRootName() {
        return rootName;
    }

    @Override
    public String toString() {
        return "[country=" + country + ", language=" + language + ", alias=" + aliasName + ", root=" + rootName + "]";
    }
}

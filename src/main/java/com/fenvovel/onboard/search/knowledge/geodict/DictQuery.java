/*
 * Carries the parameters of one dictionary lookup: query text, anchor point, language, geohash and
 * type filters, scope, several flags and a result limit. It can only be created through
 * QueryBuilder. The builder starts from defaults (empty lists, a new GeoPoint, scope ALL, every
 * flag false, limit Integer.MAX_VALUE), is adjusted by chained calls and then produces the query
 * with build. DictQuery itself has getters only.
 */
package com.fenvovel.onboard.search.knowledge.geodict;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;

import java.util.ArrayList;
import java.util.List;

public class DictQuery {
    /*
     * Query string.
     */
    private String query;

    /*
     * Center point of query.
     */
    private GeoPoint anchorPoint;

    /*
     * Queried language list, can be in single language or multiple language.
     */
    private List<String> langList;

    /*
     * Geohash list for geo-filter.
     */
    private List<String> geoHashList;

    /*
     * Query type list as a filter, can be multiple type filter.
     */
    private List<Tag> queryTypeList;

    /*
     * Scope of query, can be LOCAL, GLOBAL, TOP or ALL
     */
    private DictQueryScope queryScope;

    /*
     * Query is a prefix query
     */
    private boolean isPrefixQuery;

    /*
     * Query contains consider about adjacent geohash.
     */
    private boolean searchInAdjencentGeoHash;

    /*
     * Whether the document should be retrieved for query results.
     */
    private boolean retrieveDocument;

    /*
     * Whether query all possible languages
     */
    private boolean searchAllLanguages;

    /*
     * Whether only query preferred dictionary.
     */
    private boolean queryPreferred;

    /*
     * Result limit.
     */
    private int limit;

    public String getQuery() {
        return query;
    }

    public GeoPoint getAnchorPoint() {
        return anchorPoint;
    }

    public List<String> getLangList() {
        return langList;
    }

    public List<String> getGeoHashList() {
        return geoHashList;
    }

    public List<Tag> getQueryTypeList() {
        return queryTypeList;
    }

    public DictQueryScope getQueryScope() {
        return queryScope;
    }

    public boolean isPrefixQuery() {
        return isPrefixQuery;
    }

    public boolean isSearchInAdjencentGeoHash() {
        return searchInAdjencentGeoHash;
    }

    public boolean needToRetrieveDocument() {
        return retrieveDocument;
    }

    public boolean searchInAllLanguages() {
        return searchAllLanguages;
    }

    /**
     * Returns the flag set through QueryBuilder.setQueryPreferred, false by default.
     */
    public boolean isPreferredQuery() {
        return queryPreferred;
    }

    /**
     * Returns Integer.MAX_VALUE, 2147483647, unless setResultLimit was called.
     */
    public int getResultLimit() {
        return limit;
    }

    /**
     * Copies the builder's references, not its lists. The built query shares langList, geoHashList
     * and queryTypeList with the builder, so adding to the builder after build also changes every
     * query already built from it.
     */
    private DictQuery(QueryBuilder builder) {
        this.query = builder.query;
        this.anchorPoint = builder.anchorPoint;
        this.langList = builder.langList;
        this.geoHashList = builder.geoHashList;
        this.queryTypeList = builder.queryTypeList;
        this.queryScope = builder.queryScope;
        this.isPrefixQuery = builder.isPrefixQuery;
        this.searchInAdjencentGeoHash = builder.searchInAdjencentGeoHash;
        this.retrieveDocument = builder.retrieveDocument;
        this.searchAllLanguages = builder.searchAllLanguages;
        this.queryPreferred = builder.queryPreferred;
        this.limit = builder.limit;
    }

    /**
     * Each setter or add method returns this for chaining. The add methods append without checking
     * for duplicates, so adding the same language twice lists it twice.
     */
    public static class QueryBuilder {
        private String query;
        private GeoPoint anchorPoint = new GeoPoint();
        private List<String> langList = new ArrayList<String>();
        private List<String> geoHashList = new ArrayList<String>();
        private List<Tag> queryTypeList = new ArrayList<Tag>();
        /**
         * Scope defaults to ALL; a null passed to setQueryScope is stored as is.
         */
        private DictQueryScope queryScope = DictQueryScope.ALL;
        boolean isPrefixQuery = false;
        boolean searchInAdjencentGeoHash = false;
        boolean retrieveDocument = false;
        boolean searchAllLanguages = false;
        boolean queryPreferred = false;
        int limit = Integer.MAX_VALUE;

        /**
         * The query string is the only value the constructor takes; it is stored as given, null
         * included, and build never checks it.
         */
        public QueryBuilder(String query) {
            this.query = query;
        }

        public DictQuery build() {
            return new DictQuery(this);
        }

        /**
         * Replaces the default GeoPoint; passing null makes getAnchorPoint return null.
         */
        public QueryBuilder setAnchorPoint(GeoPoint anchorPoint) {
            this.anchorPoint = anchorPoint;
            return this;
        }

        public QueryBuilder addLang(String lang) {
            langList.add(lang);
            return this;
        }

        public QueryBuilder addGeoHash(String geoHash) {
            geoHashList.add(geoHash);
            return this;
        }

        public QueryBuilder addQueryType(Tag queryType) {
            queryTypeList.add(queryType);
            return this;
        }

        public QueryBuilder setQueryScope(DictQueryScope queryScope) {
            this.queryScope = queryScope;
            return this;
        }

        public QueryBuilder setPrefixQuery(boolean isPrefixQuery) {
            this.isPrefixQuery = isPrefixQuery;
            return this;
        }

        public QueryBuilder setSearchInAdjencentGeoHash(boolean searchInAdjencentGeoHash) {
            this.searchInAdjencentGeoHash = searchInAdjencentGeoHash;
            return this;
        }

        /**
         * Stored as given; zero or negative values are not rejected here or in build.
         */
        public QueryBuilder setResultLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public QueryBuilder setRetrieveDocument(boolean retrieveDocument) {
            this.retrieveDocument = retrieveDocument;
            return this;
        }

        public QueryBuilder setSearchAllLanguages(boolean searchAllLanguages) {
            this.searchAllLanguages = searchAllLanguages;
            return this;
        }

        public QueryBuilder setQueryPreferred(boolean queryPreferred) {
            this.queryPreferred = queryPreferred;
            return this;
        }
    }
}

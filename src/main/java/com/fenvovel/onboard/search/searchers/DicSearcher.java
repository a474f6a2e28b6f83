/*
 * Answers name lookups against a Lucene dictionary whose terms are grouped into local, top and
 * global scopes. Subclasses supply two MySearcher indexes, a general one and a preferred one. Each
 * exact or prefix search builds a term with a TermGenerator, picks a field from DicSchema by
 * scope, type and language, and asks the matching MySearcher. The answer comes back as a
 * QueryResult whose nameType is the searched Tag mapped to its scope variant. The retrieve*Names
 * methods then take a successful result, read the stored documents behind its term and expand it
 * into one result per stored name. A MySearcher answers only after initialize(indexPath) has
 * opened its index; until then, and after release(), every query returns false or an empty list.
 */
package com.fenvovel.onboard.search.searchers;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermGenerator;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermPattern;
import com.fenvovel.onboard.search.knowledge.geodict.term.TermPatternParser;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicDirectoryHelper;
import com.fenvovel.onboard.search.knowledge.geodict.util.DicSchema;
import com.fenvovel.onboard.search.knowledge.geodict.util.MetaInfoParser;
import com.fenvovel.onboard.search.knowledge.geodict.util.StoreFieldParser;
import com.fenvovel.search.cose.common.utils.lucene.DocIdsCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixTermsEnum;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * DicSearcher is an abstract base class for all Searchers who search dictionary. Common methods are
 * defined in this class including query method and processed result method and etc.
 *
 */
public abstract class DicSearcher implements Searcher {

    protected static final String DEFAULT_LANG_FOR_WARM_UP = "eng";

    /**
     * General index holder. release() closes it and sets it to null; the query helpers reach
     * indexes through getSearcher() and getPreferredSearcher() rather than reading this field.
     */
    protected MySearcher searcher;
    /**
     * Preferred index holder, released and nulled by release() just like searcher. The top scope
     * is always queried here, and local queries come here when isPreferred is true.
     */
    protected MySearcher preferredSearcher;
    /**
     * Languages accepted by isInvalidLang; it must be set before that method runs or the contains
     * call throws NullPointerException.
     */
    protected Set<String> langSet;
    protected DicDirectoryHelper dirHelper;
    /**
     * Source of the per-scope, per-type TermPattern used by getTermGenerator; it must be assigned
     * before any generator is requested.
     */
    protected TermPatternParser patternParser;

    /**
     * Scope in which a name matched. UNKNOWN is what a fresh QueryResult carries until a
     * successful search replaces it.
     */
    public enum QueryScope {
        UNKNOWN, LOCAL, GLOBAL, TOP;
        public boolean isLocal() {
            return equals(LOCAL);
        }

        public boolean isGlobal() {
            return equals(GLOBAL);
        }

        public boolean isTop() {
            return equals(TOP);
        }

        public boolean isUnknown() {
            return equals(UNKNOWN);
        }
    }

    /**************************************************
    * some local types
    **************************************************/

    /**
     * query action result.
     */
    public class QueryResult {
        /**
         * Name read from the stored field by the retrieve*Names methods; until then it stays
         * empty, while normalizedName holds the indexed form that matched.
         */
        private String name;
        private String normalizedName;
        /**
         * nameType is the scope-adjusted tag (for example GLOBAL_CITY for a global CITY hit),
         * while searcherType keeps the unmapped Tag that was searched.
         */
        private Tag nameType;
        private Tag searcherType;
        /**
         * Single geohash taken from the query input or decoded from a matched term; geohashList
         * holds the geohashes parsed from stored values when the index stores them.
         */
        private String geohash;
        private List<String> geohashList;
        private String lang;
        /**
         * Index field in which the term was found; the retrieve*Names methods query this field
         * again to fetch stored documents.
         */
        private String field;
        private String country;
        private QueryScope queryScope;
        private boolean isPreferred;
        private boolean isSuccesful;

        /**
         * Copies every field and gives the copy its own ArrayList of geohashes, so when
         * retrieve*Names overwrites one expanded result's list, the source and its siblings are
         * untouched. If geohashList is null, which setGeohashList(null) allows, the ArrayList
         * constructor throws NullPointerException.
         */
        public QueryResult(QueryResult rhs) {
            this.name = rhs.name;
            this.normalizedName = rhs.normalizedName;
            this.nameType = rhs.nameType;
            this.searcherType = rhs.searcherType;
            this.geohash = rhs.geohash;
            this.geohashList = new ArrayList<String>(rhs.geohashList);
            this.lang = rhs.lang;
            this.field = rhs.field;
            this.country = rhs.country;
            this.queryScope = rhs.queryScope;
            this.isPreferred = rhs.isPreferred;
            this.isSuccesful = rhs.isSuccesful;
        }

        /**
         * Starts as a failed result with empty strings, an empty list and UNKNOWN tags and scope.
         * toString and the isEmpty checks can therefore run without null guards, and a search that
         * finds nothing returns this state unchanged.
         */
        public QueryResult() {
            this.name = "";
            this.normalizedName = "";
            this.nameType = Tag.UNKNOWN;
            this.searcherType = Tag.UNKNOWN;
            this.geohash = "";
            this.geohashList = new ArrayList<String>();
            this.lang = "";
            this.field = "";
            this.country = "";
            this.queryScope = QueryScope.UNKNOWN;
            this.isPreferred = false;
            this.isSuccesful = false;
        }

        /**
         * Only a successful result is detailed. Normalized name, both tags and the scope are
         * always printed; the name, geohash, geohash list, field and country appear only when
         * non-empty, and the preferred flag only when true. The language is never printed.
         */
        @Override
        public String toString() {
            StringBuilder ss = new StringBuilder();
            if (this.isSuccesful) {
                ss.append("Query is succesful.\t");
                ss.append("[normalized=").append(this.normalizedName).append(";");
                if (!this.name.isEmpty())
                    ss.append(" name=").append(this.name).append(";");
                ss.append(" name type=").append(this.nameType.toString()).append(";");
                ss.append(" searcher type=").append(this.searcherType.toString()).append(";");
                if (!this.geohash.isEmpty())
                    ss.append(" gh=").append(this.geohash).append(";");
                if (!this.geohashList.isEmpty())
                    ss.append(" ghlist=").append(this.geohashList).append(";");
                if (!this.field.isEmpty())
                    ss.append(" field=").append(this.field).append(";");
                if (!this.country.isEmpty())
                    ss.append(" country=").append(this.country).append(";");
                ss.append(" scope=").append(this.queryScope.toString()).append(";");
                if (this.isPreferred)
                    ss.append(" isPreferred=true").append(";");
                ss.append("]");
            } else
                ss.append("Query is failed.");

            return ss.toString();
        }

        public String getName() {
            return name;
        }


        /**
         * Every setter returns this, so the search methods chain several assignments in one
         * statement.
         */
        public QueryResult setName(String name) {
            this.name = name;
            return this;
        }


        public String getNormalizedName() {
            return normalizedName;
        }


        public QueryResult setNormalizedName(String normalizedName) {
            this.normalizedName = normalizedName;
            return this;
        }


        public Tag getNameType() {
            return nameType;
        }


        public QueryResult setNameType(Tag nameType) {
            this.nameType = nameType;
            return this;
        }


        public Tag getSearcherType() {
            return searcherType;
        }


        public QueryResult setSearcherType(Tag searcherType) {
            this.searcherType = searcherType;
            return this;
        }


        public String getGeohash() {
            return geohash;
        }


        public QueryResult setGeohash(String geohash) {
            this.geohash = geohash;
            return this;
        }


        public List<String> getGeohashList() {
            return geohashList;
        }


        /**
         * Keeps the caller's list itself, not a copy; later changes to that list show through this
         * result.
         */
        public QueryResult setGeohashList(List<String> geohashList) {
            this.geohashList = geohashList;
            return this;
        }


        public String getLang() {
            return lang;
        }


        public QueryResult setLang(String lang) {
            this.lang = lang;
            return this;
        }


        public String getField() {
            return field;
        }


        public QueryResult setField(String field) {
            this.field = field;
            return this;
        }


        public String getCountry() {
            return country;
        }


        public QueryResult setCountry(String country) {
            this.country = country;
            return this;
        }


        public QueryScope getQueryScope() {
            return queryScope;
        }


        public QueryResult setQueryScope(QueryScope queryScope) {
            this.queryScope = queryScope;
            return this;
        }


        /**
         * Shorthand for setQueryScope(QueryScope.LOCAL); setTopResult and setGlobalResult do the
         * same for their scopes.
         */
        public QueryResult setLocalResult() {
            this.queryScope = QueryScope.LOCAL;
            return this;
        }


        public QueryResult setTopResult() {
            this.queryScope = QueryScope.TOP;
            return this;
        }


        public QueryResult setGlobalResult() {
            this.queryScope = QueryScope.GLOBAL;
            return this;
        }

        /**
         * The null check matters only after setQueryScope(null), since both constructors leave a
         * non-null scope.
         */
        public boolean isLocalResult() {
            if (queryScope == null) {
                return false;
            }
            return queryScope.equals(QueryScope.LOCAL);
        }

        public boolean isTopResult() {
            if (queryScope == null) {
                return false;
            }
            return queryScope.equals(QueryScope.TOP);
        }

        public boolean isGlobalResult() {
            if (queryScope == null) {
                return false;
            }
            return queryScope.equals(QueryScope.GLOBAL);
        }

        public boolean isPreferred() {
            return isPreferred;
        }


        public QueryResult setPreferred(boolean isPreferred) {
            this.isPreferred = isPreferred;
            return this;
        }


        public boolean isSuccesful() {
            return isSuccesful;
        }


        public QueryResult setSuccesful(boolean isSuccesful) {
            this.isSuccesful = isSuccesful;
            return this;
        }


        /**
         * Marks the result as a hit; the exact searches call this before filling in the other
         * fields.
         */
        public QueryResult setSuccess() {
            this.isSuccesful = true;
            return this;
        }
    }
    
    /**
     * Maps a searched type to its preferred-name variant for results from the preferred index, for
     * example BRAND to PREFERRED_BRAND. Unlisted types come back unchanged, so callers can pass
     * any type; a null tag makes the switch throw NullPointerException.
     */
    protected Tag getPreferredTag(Tag tag) {
        switch (tag) {
            case BRAND:
                return Tag.PREFERRED_BRAND;
            case STREET:
                return Tag.PREFERRED_STREET;
        	case CITY:
        		return Tag.PREFERRED_CITY;
        	case COUNTY:
        		return Tag.PREFERRED_COUNTY;
        	case LOCALITY:
        		return Tag.PREFERRED_LOCALITY;
            default:
                return tag;
        }
    }

    /**
     * Top-scope variant of a type. Only BRAND, CITY, COUNTY and LOCALITY have one; STREET and
     * every other type come back unchanged.
     */
    protected Tag getTopTag(Tag tag) {
        switch (tag) {
            case BRAND:
                return Tag.TOP_BRAND;
            case CITY:
                return Tag.TOP_CITY;
            case COUNTY:
                return Tag.TOP_COUNTY;
            case LOCALITY:
                return Tag.TOP_LOCALITY;
            default:
                return tag;
        }
    }

    /**
     * Global-scope variant of a type. Only CITY, COUNTY and LOCALITY map to one, so a global BRAND
     * hit keeps nameType BRAND.
     */
    protected Tag getGlobalTag(Tag tag) {
        switch (tag) {
            case CITY:
                return Tag.GLOBAL_CITY;
            case COUNTY:
                return Tag.GLOBAL_COUNTY;
            case LOCALITY:
                return Tag.GLOBAL_LOCALITY;
            default:
                return tag;
        }
    }

    public abstract int getGeohashLengthForLocalEntity(Tag tag);

    public abstract List<QueryResult> retrieveOriginalNames(QueryResult results);

    public abstract void warmup(GeoCode geocode);

    /**
     * Nothing need to be done for initialization. Loading indices are taken care by the member
     * "MySearcher". So we just implement this interface without any action.
     */
    @Override
    public void initialize() throws Exception {

    }

    /**
     * Releases both indexes and nulls the fields, so a second call does nothing.
     */
    @Override
    public void release() throws Exception {
        if (null != searcher) {
            searcher.release();
            searcher = null;
        }
        if (null != preferredSearcher) {
            preferredSearcher.release();
            preferredSearcher = null;
        }
    }

    /************************************
     * 
     *  auxiliary methods
     * 
     * *********************************/
    
    @Override
    public String getVersion() {
        return "";
    }

    /**
     * Get term generator from pattern parser.
     * 
     * @param scope
     * @param type
     * @return the generator, or null if the pattern is not valid
     */
    protected TermGenerator getTermGenerator(QueryScope scope, Tag type) {
        // Returns null for an invalid pattern. Callers must check before passing the generator on,
        // because every search helper here calls it without a null guard.
        TermPattern pattern = patternParser.getPattern(scope, type);
        if (pattern.isValidPattern()) {
            return new TermGenerator(pattern);
        }
        return null;
    }

    /**
     * A language is invalid only when it is non-empty and missing from langSet; the empty string
     * counts as valid. With langSet {"eng"}: "eng" gives false, "" gives false, "fra" gives true.
     * A null lang throws NullPointerException.
     */
    protected boolean isInvalidLang(String lang) {
        boolean isEmpty = lang.isEmpty();
        boolean isContain = langSet.contains(lang);
        if (isEmpty == false && isContain == false) {
            return true;
        }
        return false;
    }

    /*********************************************
     * Searcher Helper
     *********************************************/

    protected abstract MySearcher getSearcher();

    protected abstract MySearcher getPreferredSearcher();

    /**
     * Local names live in both indexes, and the flag decides which one answers. Preferred local
     * results come from the preferred index.
     */
    protected MySearcher getLocalSearcher(boolean isPreferred) {
        if (isPreferred) {
            return getPreferredSearcher();
        } else {
            return getSearcher();
        }
    }

    /**
     * Retrieve the stored names of a global exact search result.
     * 
     * @param result        : QueryResult is a container.
     * @param genrator      : generator used to build the query term.
     * @param geohashLength : length of the geohashes parsed from the stored values.
     * @return
     */
    protected List<QueryResult> retrieveGlobalNames(QueryResult result, TermGenerator genrator, int geohashLength) {

        // Expects a successful globalExactSearch result whose field and normalized name locate the
        // term. The query term is rebuilt from the normalized name alone, just as
        // globalExactSearch built it, and each matching document expands the input into one or
        // more copies.
        List<QueryResult> resultList = new ArrayList<QueryResult>();
        String field = result.getField();
        String queryText = genrator.buildTermForQuery(result.getNormalizedName());

        MySearcher searcher = getSearcher();
        // If no index is available, an empty list is returned, the same as when no document
        // matches.
        if (null == searcher) {
            return resultList;
        }
        List<Document> docs = searcher.retrieveDocuments(field, queryText);
        for (Document doc : docs) {
            // When the index metadata says geohashes are stored, a document carries several values
            // in the additional data field. Each value is parsed into its own result with a name
            // and a geohash list cut to geohashLength, plus a country when countries are stored
            // too.
            if (MetaInfoParser.getInstance().isGeohashStored()) {
                final String dataField = DicSchema.getAdditionalDataField();
                String[] storeValues = doc.getValues(dataField);
                for (String storedValue : storeValues) {
                    StoreFieldParser storedValueParser = new StoreFieldParser();
                    // Working on a copy leaves the caller's result untouched and gives each
                    // expansion its own geohash list.
                    QueryResult result2 = new QueryResult(result);
                    if (null != result2) {
                        String nameText = storedValueParser.getStoreName(storedValue);
                        result2.setName(nameText).setGeohashList(storedValueParser.getGeohashList(storedValue, geohashLength));
                        if (MetaInfoParser.getInstance().isCountryStored()) {
                            result2.setCountry(storedValueParser.getCountry(storedValue));
                        }
                        resultList.add(result2);
                    }
                }
            } else {
                // Without stored geohashes, each document yields at most one result named from the
                // plain store field; a document with no stored name is skipped.
                String storeValue = doc.get(DicSchema.getStoreField());
                QueryResult result2 = new QueryResult(result);
                if (null != storeValue && result2 != null) {
                    result2.setName(storeValue);
                    resultList.add(result2);
                }
            }
        }
        // When the term matched documents but none gave a stored name, one copy named after the
        // normalized name is returned instead. A matched term therefore never produces an empty
        // list, while an unmatched term still does.
        if (resultList.isEmpty() && !docs.isEmpty()) {
            QueryResult result2 = new QueryResult(result);
            if (null != result2) {
                result2.setName(result2.getNormalizedName());
                resultList.add(result2);
            }
        }

        return resultList;
    }

    /**
     * Retrieve the stored names of a top exact search result from the preferred searcher.
     *
     * @param result
     * @param generator
     * @param geohashLength
     * @return
     */
    protected List<QueryResult> retrieveTopNames(QueryResult result, TermGenerator generator, int geohashLength) {
        // Same expansion as retrieveGlobalNames, but run against the preferred index. The term is
        // rebuilt from the normalized name and the geohash that topExactSearch decoded, so the
        // input should come from that method.
        List<QueryResult> resultList = new ArrayList<QueryResult>();
        String field = result.getField();
        String queryText = generator.buildTermForQuery(result.getNormalizedName(), result.getGeohash());

        List<Document> docs = getPreferredSearcher().retrieveDocuments(field, queryText);
        for (Document doc : docs) {
            if (MetaInfoParser.getInstance().isGeohashStored()) {
                final String dataField = DicSchema.getAdditionalDataField();
                String[] storeValues = doc.getValues(dataField);
                for (String storedValue : storeValues) {
                    StoreFieldParser storedValueParser = new StoreFieldParser();
                    QueryResult result2 = new QueryResult(result);
                    if (null != result2) {
                        String nameText = storedValueParser.getStoreName(storedValue);
                        result2.setName(nameText);
                        result2.setGeohashList(storedValueParser.getGeohashList(storedValue, geohashLength));

                        if (MetaInfoParser.getInstance().isCountryStored()) {
                            result2.setCountry(storedValueParser.getCountry(storedValue));
                        }
                        resultList.add(result2);
                    }
                }
            } else {
                String storeValue = doc.get(DicSchema.getStoreField());
                QueryResult result2 = new QueryResult(result);
                if (null != storeValue && null != result2) {
                    result2.setName(storeValue);
                    resultList.add(result2);
                }
            }
        }
        if (resultList.isEmpty() && !docs.isEmpty()) {
            QueryResult result2 = new QueryResult(result);
            if (null != result2) {
                result2.setName(result2.getNormalizedName());
                resultList.add(result2);
            }
        }

        return resultList;
    }

    /**
     * Expands a local hit by querying whichever index its preferred flag names, with the term
     * rebuilt from normalized name and geohash. Only the plain store field is read, so local
     * results keep their single geohash and get no geohash list or country.
     */
    protected List<QueryResult> retrieveLocalNames(QueryResult result, TermGenerator generator) {
        List<QueryResult> resultList = new ArrayList<QueryResult>();
        String field = result.getField();
        String queryText = generator.buildTermForQuery(result.getNormalizedName(), result.getGeohash());

        List<Document> docs = getLocalSearcher(result.isPreferred()).retrieveDocuments(field, queryText);
        for (Document doc : docs) {
            String storeValue = doc.get(DicSchema.getStoreField());
            QueryResult result2 = new QueryResult(result);
            if (null != storeValue && null != result2) {
                result2.setName(storeValue);
                resultList.add(result2);
            }
        }
        // Same fallback as the other retrieve methods: the normalized name stands in when the
        // documents hold no stored name.
        if (resultList.isEmpty() && !docs.isEmpty()) {
            QueryResult result2 = new QueryResult(result);
            if (null != result2) {
                result2.setName(result2.getNormalizedName());
                resultList.add(result2);
            }
        }

        return resultList;
    }

    /**
     * Search exact name in the local dictionary field.
     *
     * @param name  A name is necessary for the query.
     * @param lang
     * @param geohash
     * @param type
     * @param generator
     * @param isPreferred
     * @return
     */

    protected QueryResult localExactSearch(String name, String lang, String geohash, Tag type, TermGenerator generator, boolean isPreferred) {
        // The term combines the name and the caller's geohash and must exist in at least one
        // document of the field for this type and language. On a hit the input name becomes the
        // normalized name unchanged. On a miss the default failed result is returned.
        QueryResult result = new QueryResult();
        String term = generator.buildTermForQuery(name, geohash);
        String field = DicSchema.getLocalFieldName(type, lang);
        if (getLocalSearcher(isPreferred).contains(field, term)) {
            result.setSuccess().setLocalResult();
            result.setSearcherType(type).setLang(lang).setGeohash(geohash).setField(field);
            result.setNormalizedName(name);
            // Preferred hits get the preferred tag variant and the preferred flag, so
            // retrieveLocalNames later queries the same index.
            if (isPreferred) {
                result.setNameType(getPreferredTag(type));
                result.setPreferred(true);
            } else {
                result.setNameType(type);
            }
        }

        return result;
    }

    /**
     * Top terms are searched by name alone, but a matched term also encodes a geohash that the
     * caller needs. The method therefore first confirms the exact term exists and then reads it
     * back to decode it.
     */
    protected QueryResult topExactSearch(String name, String lang, Tag type, TermGenerator generator) {
        QueryResult result = new QueryResult();
        String term = generator.buildTermForQuery(name);
        String field = DicSchema.getTopFieldName(type, lang);

        MySearcher searcher = getPreferredSearcher();
        if (searcher.contains(field, term)) {
            // Prefix enumeration runs in byte order, and a term sorts before every longer term
            // that starts with it. With limit 1, the single term returned is the exact term that
            // contains just confirmed.
            List<String> termTextList = searcher.getTermTextListByPrefix(field, term, 1);
            for (String td : termTextList) {
                String nm = generator.getName(td);
                String gh = generator.getGeohash(td);
                // The decoded name must equal the input ignoring case. Otherwise the default
                // failed result is returned even though the term exists.
                if (nm.equalsIgnoreCase(name)) {
                    result.setSuccess().setTopResult();
                    result.setField(field).setLang(lang).setSearcherType(type);
                    result.setNormalizedName(nm).setGeohash(gh).setPreferred(true).setNameType(getTopTag(type));
                    return result;
                }
            }
        }

        return result;
    }

    /* just check whether the name exists in the global index */
    protected QueryResult globalExactSearch(String name, Tag type, String lang, TermGenerator generator) {

        // Global terms carry no geohash, so the term is built from the name alone. A hit records
        // the input name as the normalized name and maps the type to its global variant.
        QueryResult result = new QueryResult();
        String term = generator.buildTermForQuery(name);
        String field = DicSchema.getGlobalFieldName(type, lang);
        if (getSearcher().contains(field, term)) {
            result.setSuccess().setGlobalResult();
            result.setField(field).setSearcherType(type).setLang(lang);
            result.setNormalizedName(name).setNameType(getGlobalTag(type));
        }

        return result;
    }

    /**
     * Check whether any local term starts with the given prefix name.
     *
     * @param prefixName
     * @param type
     * @param lang
     * @param geohash
     * @param generator
     * @param isPreferred
     * @return
     */

    protected QueryResult localPrefixSearch(String prefixName, Tag type, String lang, String geohash, TermGenerator generator, boolean isPreferred) {
        // Success only means some term in the field starts with the name-plus-geohash prefix. No
        // term is chosen, so the normalized name stays empty; getLocalNameByPrefix lists the
        // actual candidates.
        QueryResult result = new QueryResult();
        String field = DicSchema.getLocalFieldName(type, lang);
        String term = generator.buildTermForQuery(prefixName, geohash);

        MySearcher searcher = getLocalSearcher(isPreferred);
        // A missing index yields a failed result rather than an exception.
        if (null == searcher) {
            return result;
        }
        if (searcher.isPrefix(field, term)) {
            result.setSuccess().setLocalResult();
            result.setSearcherType(type).setGeohash(geohash);
            result.setLang(lang).setField(field);
            if (isPreferred) {
                result.setNameType(getPreferredTag(type));
                result.setPreferred(true);
            } else {
                result.setNameType(type);
            }
        }

        return result;
    }

    /**
     * top prefix search
     * 
     * @param prefixName
     * @param type
     * @param lang
     * @param generator
     * @return
     */
    protected QueryResult topPrefixSearch(String prefixName, Tag type, String lang, TermGenerator generator) {
        // Walks the terms under the prefix in index order and returns the first one whose decoded
        // name starts with prefixName. This comparison is case-sensitive, unlike the
        // case-insensitive check in topExactSearch. Its geohash comes from the same term.
        QueryResult result = new QueryResult();
        String term = generator.buildTermForQuery(prefixName);
        String field = DicSchema.getTopFieldName(type, lang);

        MySearcher searcher = getPreferredSearcher();
        if (null == searcher) {
            return result;
        }
        if (searcher.isPrefix(field, term)) {
            List<String> termTextList = searcher.getTermTextListByPrefix(field, term);
            for (String td : termTextList) {
                String nm = generator.getName(td);
                String gh = generator.getGeohash(td);
                // A term can share the byte prefix without its decoded name starting with
                // prefixName, so the name is checked again after decoding and such terms are
                // skipped.
                if (nm.startsWith(prefixName)) {
                    result.setNormalizedName(nm).setLang(lang);
                    result.setGeohash(gh).setPreferred(true).setQueryScope(QueryScope.TOP);
                    result.setField(field).setSuccesful(true).setNameType(getTopTag(type));
                    result.setSearcherType(type);
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Same walk as topPrefixSearch, but over the general index and global fields. The first
     * qualifying term gives a non-preferred GLOBAL result.
     */
    protected QueryResult globalPrefixSearch(String prefix, Tag type, String lang, TermGenerator generator) {

        QueryResult result = new QueryResult();
        String term = generator.buildTermForQuery(prefix);
        String field = DicSchema.getGlobalFieldName(type, lang);

        MySearcher searcher = getSearcher();
        if (null == searcher) {
            return result;
        }
        if (searcher.isPrefix(field, term)) {
            List<String> termTextList = searcher.getTermTextListByPrefix(field, term);
            for (String td : termTextList) {
                String nm = generator.getName(td);
                String gh = generator.getGeohash(td);
                if (nm.startsWith(prefix)) {
                    result.setNormalizedName(nm).setLang(lang);
                    result.setGeohash(gh).setField(field).setPreferred(false).setQueryScope(QueryScope.GLOBAL);
                    result.setSuccesful(true).setNameType(getGlobalTag(type));
                    result.setSearcherType(type);
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * get all of possible names.
     * 
     * @param prefixName
     * @param lang
     * @param geohash
     * @param type
     * @param generator
     * @param isPreferred
     * @return
     */
    protected List<QueryResult> getLocalNameByPrefix(String prefixName, String lang, String geohash, Tag type, TermGenerator generator, boolean isPreferred) {
        // Lists every term under the name-plus-geohash prefix as its own successful LOCAL result,
        // with the geohash decoded from that term. Unlike the top and global listings, there is no
        // isPrefix precheck and no startsWith filter on the decoded name, so each enumerated term
        // is kept.
        List<QueryResult> results = new ArrayList<QueryResult>();
        String field = DicSchema.getLocalFieldName(type, lang);
        String term = generator.buildTermForQuery(prefixName, geohash);

        List<String> termTextList = getLocalSearcher(isPreferred).getTermTextListByPrefix(field, term);
        for (String td : termTextList) {
            String nm = generator.getName(td);
            String gh = generator.getGeohash(td);
            QueryResult result = new QueryResult();
            result.setNormalizedName(nm);
            if (isPreferred) {
                result.setNameType(getPreferredTag(type));
            } else {
                result.setNameType(type);
            }
            result.setSearcherType(type);
            result.setGeohash(gh).setLang(lang).setField(field);
            result.setQueryScope(QueryScope.LOCAL);
            result.setPreferred(isPreferred);
            result.setSuccesful(true);
            results.add(result);
        }
        return results;
    }

    /**
     * get the names list based on top fields
     * 
     * 
     * @param prefixName
     * @param lang
     * @param type
     * @param generator
     * @return
     */
    protected List<QueryResult> getTopNameByPrefix(String prefixName, String lang, Tag type, TermGenerator generator) {

        // Collects every top term whose decoded name starts with prefixName, in index order. Each
        // becomes a preferred TOP result with its own decoded geohash.
        List<QueryResult> results = new ArrayList<QueryResult>();
        String term = generator.buildTermForQuery(prefixName);
        String field = DicSchema.getTopFieldName(type, lang);
        MySearcher searcher = getPreferredSearcher();
        if (searcher.isPrefix(field, term)) {
            List<String> termTextList = searcher.getTermTextListByPrefix(field, term);
            for (String td : termTextList) {
                String nm = generator.getName(td);
                String gh = generator.getGeohash(td);
                if (nm.startsWith(prefixName)) {
                    QueryResult result = new QueryResult();
                    result.setNormalizedName(nm);
                    result.setGeohash(gh).setLang(lang).setField(field);
                    result.setPreferred(true).setQueryScope(QueryScope.TOP).setSuccesful(true);
                    result.setNameType(getTopTag(type));
                    result.setSearcherType(type);
                    results.add(result);
                }
            }
        }

        return results;
    }

    /**
     * get the names list based on global fields
     * 
     * @param prefixName
     * @param lang
     * @param type
     * @param generator This generator is based on the scope.
     * @return
     */
    protected List<QueryResult> getGlobalNameByPrefix(String prefixName, String lang, Tag type, TermGenerator generator) {

        // Global counterpart of getTopNameByPrefix. It queries the general index, returns
        // non-preferred GLOBAL results, and gives an empty list when no index is available.
        List<QueryResult> resultList = new ArrayList<QueryResult>();
        String term = generator.buildTermForQuery(prefixName);
        String field = DicSchema.getGlobalFieldName(type, lang);

        MySearcher searcher = getSearcher();
        if (null == searcher) {
            return resultList;
        }

        if (searcher.isPrefix(field, term)) {
            List<String> termTextList = searcher.getTermTextListByPrefix(field, term);
            for (String td : termTextList) {
                String nm = generator.getName(td);
                String gh = generator.getGeohash(td);
                if (nm.startsWith(prefixName)) {
                    QueryResult result = new QueryResult();
                    result.setNormalizedName(nm);
                    result.setGeohash(gh).setLang(lang).setField(field);
                    result.setPreferred(false).setQueryScope(QueryScope.GLOBAL).setSuccesful(true);
                    result.setNameType(getGlobalTag(type));
                    result.setSearcherType(type);
                    resultList.add(result);
                }
            }
        }

        return resultList;
    }

    /**
     * Wraps one on-disk Lucene index. The field names are cached at load time so that queries on a
     * field the index lacks return early without touching the reader, and read errors are turned
     * into false or empty results instead of exceptions.
     */
    protected class MySearcher {

        /**
         * Becomes true only after the reader opened and the fields were loaded; every public query
         * checks it first.
         */
        private boolean isInitialized = false;
        private IndexSearcher indexSearcher = null;
        /**
         * Field names present in the index, in the order the reader lists them; queries on any
         * other field are rejected.
         */
        private Set<String> fieldSet = new LinkedHashSet<String>();
        private File indexDirFile = null;

        public MySearcher() {
        }

        public Set<String> getFields() {
            return fieldSet;
        }

        /**
         * True when at least one document holds the exact term. An IOException leaves docFreq at
         * -1, so a read error reads as "not found".
         */
        public boolean contains(final String field, final String term) {

            if (isSearcherUninitialized()) {
                return false;
            }
            if (isInvalidField(field) || null == term) {
                return false;
            }

            int docFreq = -1;
            Term aterm = new Term(field, term);
            try {
                docFreq = indexSearcher.getIndexReader().docFreq(aterm);
            } catch (IOException e) {
            }

            return (docFreq > 0);
        }

        /**
         * Retrieve documents by a specific term in a given field.
         * 
         * @param field
         * @param term
         * @return return a List<Document> that can be empty. Like we do not find it in the index file.
         */
        public List<Document> retrieveDocuments(final String field, final String term) {

            // Runs a term query and collects the matching document ids, then loads each document's
            // stored fields. If loading fails partway, the documents read before the failure are
            // still returned; if the search itself fails, the list is empty.
            List<Document> resultList = new ArrayList<Document>();
            if (isSearcherUninitialized()) {
                return resultList;
            }
            if (isInvalidField(field) || null == term) {
                return resultList;
            }

            TermQuery query = new TermQuery(new Term(field, term));
            DocIdsCollector collector = new DocIdsCollector();
            try {
                indexSearcher.search(query, collector);
                List<Integer> docIdList = collector.getIds();
                Iterator<Integer> it = docIdList.iterator();
                Document doc;
                while (it.hasNext()) {
                    doc = indexSearcher.doc(it.next());
                    resultList.add(doc);
                }
            } catch (IOException e) {
            }

            return resultList;
        }

        /**
         * True when at least one term in the field starts with the given bytes. The
         * PrefixTermsEnum starts before its first entry, so one next() call either returns the
         * first match or returns null when there is none.
         */
        public boolean isPrefix(String field, String term) {
            if (isSearcherUninitialized()) {
                return false;
            }
            if (isInvalidField(field) || null == term) {
                return false;
            }
            try {
                Fields fds = null;
                Terms tms = null;
                TermsEnum ter = null;

                fds = MultiFields.getFields(indexSearcher.getIndexReader());
                tms = fds.terms(field);
                // A field known to the field cache can still have no terms in this reader; that
                // case counts as no prefix match.
                if (null == tms) {
                    return false;
                }

                ter = tms.iterator(null);
                PrefixTermsEnum prefixTerm = new PrefixTermsEnum(ter, new BytesRef(term));
                // here must to go next at first time
                BytesRef bytes = prefixTerm.next();
                if (null == bytes) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }

            return true;
        }

        /**
         * Lists every term under the prefix, with Integer.MAX_VALUE as the cap.
         */
        public List<String> getTermTextListByPrefix(String field, String prefix) {
            return getTermTextListByPrefix(field, prefix, Integer.MAX_VALUE);
        }

        /**
         * Returns up to limit terms under the prefix, in index order; for example, limit 1 returns
         * only the smallest matching term. A limit of zero or less, an unknown field or a read
         * error gives an empty list.
         */
        public List<String> getTermTextListByPrefix(String field, String prefix, int limit) {

            List<String> resultList = new ArrayList<String>();

            if (isSearcherUninitialized()) {
                return resultList;
            }
            if (isInvalidField(field) || null == prefix) {
                return resultList;
            }

            if (limit <= 0) {
                return resultList;
            }

            try {
                Fields fds = MultiFields.getFields(indexSearcher.getIndexReader());
                if (null != fds) {
                    Terms tms = fds.terms(field);
                    if (null != tms) {
                        resultList = this.getTermTextList(tms.iterator(null), prefix, limit);
                    }
                }
            } catch (IOException e) {
            }

            return resultList;
        }

        /**
         * The size is checked before each add, so at most limit terms are returned, and the walk
         * stops once that many are taken. Terms are decoded as UTF-8. An IOException ends the walk
         * and keeps the terms collected so far.
         */
        private List<String> getTermTextList(TermsEnum iter, String prefix, int limit) {

            PrefixTermsEnum prefixTerm = new PrefixTermsEnum(iter, new BytesRef(prefix));
            BytesRef bytes;
            List<String> resultList = new ArrayList<String>();
            try {
                while ((bytes = prefixTerm.next()) != null) {
                    if (resultList.size() >= limit) {
                        return resultList;
                    }

                    resultList.add(bytes.utf8ToString());
                }
            } catch (IOException e) {
            }

            return resultList;
        }

        /**
         * Opening is attempted only while uninitialized, so repeated calls return true without
         * reopening. If opening fails the flag stays false, and a later call can try again.
         */
        public boolean initialize(String indexPath) {
            if (isInitialized) {
                return true;
            }

            try {
                indexDirFile = new File(indexPath);
                // Opens a reader over the directory at indexPath. This throws IOException when no
                // readable index is there, which leaves the searcher uninitialized.
                DirectoryReader indexReader = DirectoryReader.open(FSDirectory.open(indexDirFile));
                indexSearcher = new IndexSearcher(indexReader);

                // Fields are cached before the flag is set. loadFields swallows its own errors, so
                // once the reader opens, initialization counts as successful even if the field set
                // stays empty, in which case every query is rejected.
                loadFields();
                isInitialized = true;
            } catch (IOException e) {
            }

            return isInitialized;
        }

        /**
         * A null or empty field name is invalid, and so is any field missing from the cached set.
         * An index with no fields therefore rejects every query.
         */
        private boolean isInvalidField(String field) {

            if (StringUtils.isEmpty(field)) {
                return true;
            }

            return !fieldSet.contains(field);
        }

        /**
         * The flag and the searcher are checked together, so a searcher that is missing for any
         * reason blocks queries.
         */
        private boolean isSearcherUninitialized() {
            return (!isInitialized || indexSearcher == null);
        }

        /**
         * Records every field name in the reader, merged across segments. A read error leaves the
         * set with whatever was added before the failure; an index with no documents (a preferred
         * part with no preferred names) has no fields.
         */
        private void loadFields() {
            if (null == indexSearcher) {
                return;
            }
            Fields fdss = null;
            try {
                fdss = MultiFields.getFields(indexSearcher.getIndexReader());
                if (null == fdss) {
                    return;
                }
                String str = null;
                for (String fd : fdss) {
                    str = fd;
                    fieldSet.add(str);
                }
            } catch (IOException e) {
            }
        }

        /**
         * Closes the reader and resets the state, so queries return false or empty lists until
         * initialize opens the index again. The cached field set is not cleared, and a later
         * initialize adds its fields to the existing set.
         */
        public void release() {
            if (!isInitialized) {
                return;
            }
            if (indexSearcher != null) {
                try {
                    // A close error is ignored, and the references are dropped anyway.
                    indexSearcher.getIndexReader().close();
                } catch (IOException e) {
                }
            }
            indexSearcher = null;
            indexDirFile = null;
            isInitialized = false;
        }

    }
}

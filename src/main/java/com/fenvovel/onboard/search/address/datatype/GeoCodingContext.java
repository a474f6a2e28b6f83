/*
 * Carries the working state of one geocoding search: the current Lucene query, the documents
 * collected so far, the standardization cache, searched and display languages, city center
 * references, a timeout, dedup history and addresses mapped per language. Documents are filtered
 * by their indexed id against a set of ids seen before. prepareSearchDocsSet moves the ids of the
 * current documents into that set and empties the list, so documents found in a later round are
 * kept by addDocument only when their id was not in an earlier round. The maps and lists start
 * empty and their getters return the live objects, so callers change this context directly.
 */
package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.search.address.lucene.AddressSearchQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;

public class GeoCodingContext {

    private AddressSearchQuery searchQuery;

    /**
     * Documents of the current round; prepareSearchDocsSet empties it after recording their ids.
     */
    private List<Document> documents = new ArrayList<Document>();

    /**
     * Ids of documents from earlier rounds; it only grows, through prepareSearchDocsSet.
     */
    private Set<String> setDocumentIds = new HashSet<String>();

    private RegionStdCache stdCache;
    private List<String> searchedLanguage;
    private GeoCode vdeCityCenter = null;// the location which user input the
                                         // city
    // name.

    private List<GeoCode> refCityCenter = null;
    private String currentQueryBuildCommandName;

    // display languages.
    private List<ACLanguage> displayLanguages;

    private long timeOut;

    private Map<String, List<GeoCodedAddress>> dedupHistory = new HashMap<String, List<GeoCodedAddress>>();

    //key is ACLanguage, value is mapped StdAddress.
    private Map<ACLanguage, StdAddress> mappedAddress = new HashMap<ACLanguage, StdAddress>();

    /**
     * @return the timeOut
     */
    public long getTimeOut() {
        return timeOut;
    }

    /**
     * @param timeOut
     *            the timeOut to set
     */
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    /**
     * @return the displayLanguages
     */
    public List<ACLanguage> getDisplayLanguages() {
        return displayLanguages;
    }

    /**
     * @param displayLanguages
     *            the displayLanguages to set
     */
    public void setDisplayLanguages(List<ACLanguage> displayLanguages) {
        this.displayLanguages = displayLanguages;
    }

    public List<GeoCode> getRefCityCenter() {
        return refCityCenter;
    }

    public void setRefCityCenter(List<GeoCode> refCityCenter) {
        this.refCityCenter = refCityCenter;
    }

    public GeoCode getVdeCityCenter() {
        return vdeCityCenter;
    }

    public void setVdeCityCenter(GeoCode vdeCityCenter) {
        this.vdeCityCenter = vdeCityCenter;
    }

    public AddressSearchQuery getAddressSearchQuery() {
        return searchQuery;
    }

    public void setAddressSearchQuery(AddressSearchQuery searchQuery) {
        this.searchQuery = searchQuery;
    }

    public Map<ACLanguage, StdAddress> getMappedAddress() {
        return mappedAddress;
    }

    public void setMappedAddress(Map<ACLanguage, StdAddress> mappedAddress) {
        this.mappedAddress = mappedAddress;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    public void prepareSearchDocsSet() {
        // Does nothing on an empty list. Otherwise each document's indexed id is added, and a null
        // id is stored as well, since a HashSet accepts null.
        if (!CollectionUtils.isEmpty(documents)) {
            for (Document doc : documents) {
                setDocumentIds.add(doc.get(AddressSchema.STR_INDEXED_ID
                        .getField()));
            }
            documents.clear();
        }
    }

    /**
     * @return the stdCache
     */
    public RegionStdCache getStdCache() {
        return stdCache;
    }

    /**
     * @param stdCache
     *            the stdCache to set
     */
    public void setStdCache(RegionStdCache stdCache) {
        this.stdCache = stdCache;
    }

    public void addDocuments(List<Document> docs) {
        // Null or empty input is ignored; each document goes through addDocument's filter.
        if (CollectionUtils.isEmpty(docs)) {
            return;
        }
        for (Document doc : docs) {
            addDocument(doc);
        }
    }

    public void addDocument(Document doc) {
        if (null == doc) {
            return;
        }
        String id = doc.get(AddressSchema.STR_INDEXED_ID.getField());
        // Checks only ids of earlier rounds, so two documents with the same id in the current
        // round are both kept.
        if (!setDocumentIds.contains(id)) {
            documents.add(doc);
        }
    }

    public List<String> getSearchedLanguage() {
        return searchedLanguage;
    }

    /**
     * Builds a new list on every call. searchedLanguage must be set first, or the loop throws.
     */
    public List<ACLanguage> getSearchedACLanguage() {
        List<ACLanguage> searchedACLanguage = new ArrayList<ACLanguage>();
        for (String lang : searchedLanguage) {
            searchedACLanguage.add(ACLanguage.parse(lang));
        }
        return searchedACLanguage;

    }

    public void setCurrentQueryBuildCommandName(
            String currentQueryBuildCommandName) {
        this.currentQueryBuildCommandName = currentQueryBuildCommandName;
    }

    public String getCurrentQueryBuildCommandName() {
        return currentQueryBuildCommandName;
    }

    public void setSearchedLanguage(List<String> searchedLanguage) {
        this.searchedLanguage = searchedLanguage;
    }

    public Map<String, List<GeoCodedAddress>> getDedupHistory() {
        return dedupHistory;
    }

    public void setDedupHistory(Map<String, List<GeoCodedAddress>> dedupHistory) {
        this.dedupHistory = dedupHistory;
    }
}

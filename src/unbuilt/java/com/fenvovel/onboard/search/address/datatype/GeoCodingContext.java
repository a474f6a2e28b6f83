/*
 * Holds per-request geocoding state: the search query, the standardization cache, languages, city
 * centers, a timeout and the Lucene documents found so far. Documents gather through addDocuments.
 * prepareSearchDocsSet then records their indexed ids and empties the list, and later addDocuments
 * calls drop documents with those ids. The id set lasts for the whole context, so calling
 * prepareSearchDocsSet between search rounds keeps only documents that were not kept in earlier
 * rounds.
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
    private List<Document> documents = new ArrayList<Document>();
    /**
     * Indexed ids of documents already handed off; only prepareSearchDocsSet fills this set.
     */
    private Set<String> setDocumentIds = new HashSet<String>();
    private RegionStdCache stdCache;
    private List<String> searchedLanguage;
    private GeoCode vdeCityCenter = null;
    private List<GeoCode> refCityCenter = null;
    private List<ACLanguage> displayLanguages;
    private long timeOut;
    private Map<ACLanguage, StdAddress> mappedAddress = new HashMap<ACLanguage, StdAddress>();

    public long getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public List<ACLanguage> getDisplayLanguages() {
        return displayLanguages;
    }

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

    /**
     * Must run only after the current documents have been used, because it clears the list; an
     * empty list leaves everything unchanged. getDocuments returns this same list, so a caller
     * still holding it sees it emptied.
     */
    public void prepareSearchDocsSet() {
        if (!CollectionUtils.isEmpty(documents)) {
            for (Document doc : documents) {
                setDocumentIds.add(doc.get(AddressSchema.STR_INDEXED_ID.getField()));
            }
            documents.clear();
        }
    }

    public RegionStdCache getStdCache() {
        return stdCache;
    }

    public void setStdCache(RegionStdCache stdCache) {
        this.stdCache = stdCache;
    }

    /**
     * Only ids recorded by an earlier prepareSearchDocsSet are filtered. Duplicates inside docs,
     * or across two addDocuments calls with no prepare between them, are all kept. Null or empty
     * input is ignored.
     */
    public void addDocuments(List<Document> docs) {
        if (CollectionUtils.isEmpty(docs)) {
            return;
        }
        for (Document doc : docs) {
            if (!setDocumentIds.contains(doc.get(AddressSchema.STR_INDEXED_ID.getField()))) {
                documents.add(doc);
            }
        }
    }

    public List<String> getSearchedLanguage() {
        return searchedLanguage;
    }

    /**
     * searchedLanguage must be set before this call. Each string is parsed with ACLanguage.parse
     * in order, and duplicates are kept.
     */
    public List<ACLanguage> getSearchedACLanguage() {
        List<ACLanguage> languages = new ArrayList<ACLanguage>();
        for (String language : searchedLanguage) {
            languages.add(ACLanguage.parse(language));
        }
        return languages;
    }

    public void setSearchedLanguage(List<String> searchedLanguage) {
        this.searchedLanguage = searchedLanguage;
    }

}

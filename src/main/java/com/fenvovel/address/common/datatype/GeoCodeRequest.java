/*
 * Bundles the query boxes of one request with its SearchArea, from which country, language and
 * anchor point are read. The request type is either given at construction or worked out on the
 * first call to getRequestType from the number of boxes and the text of a single box, and then
 * kept. getBoxQuery picks a box by attribute.
 */
package com.fenvovel.address.common.datatype;

import com.fenvovel.address.common.util.RequestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The geocode request which contains all information received from client. This request also carries
 * some basic attributes like attribute query, language, country and search area. Then, the engine
 * will analyze the request to understand what should be searched.
 */
public class GeoCodeRequest {
    
    private RequestType requestType = RequestType.UNKNOWN;
    
    private List<BoxQuery> requestBoxSet = new ArrayList<>();
    
    private final SearchArea searchArea;
    
    public GeoCodeRequest(List<BoxQuery> requestBoxSet, SearchArea searchArea) {
        this.requestBoxSet = requestBoxSet;
        this.searchArea = searchArea;
    }
    
    public GeoCodeRequest(List<BoxQuery> requestBoxSet, SearchArea searchArea, RequestType requestType) {
        this.requestBoxSet = requestBoxSet;
        this.searchArea = searchArea;
        this.requestType = requestType;
    }
    
    /**
     * Stores its result in requestType, so later calls skip the work; only a type still UNKNOWN is
     * worked out again. Zero boxes or two or more give MULTIPLE_BOX_ADDRESS, and a lone box
     * identified as ONE_BOX_ADDRESS whose attributes lack AddressAttribute.ALL becomes
     * MULTIPLE_BOX_ADDRESS as well.
     */
    public RequestType getRequestType() {
        if (RequestType.UNKNOWN.equals(this.requestType)) {
            if (requestBoxSet.size() == 1) {
                BoxQuery tempBox = requestBoxSet.toArray(new BoxQuery[requestBoxSet.size()])[0];
                this.requestType = RequestUtils.identifyOneBoxType(tempBox.getValue());
                if (this.requestType == RequestType.ONE_BOX_ADDRESS
                        && !requestBoxSet.get(0).getAttributeSet().contains(AddressAttribute.ALL)) {
                    this.requestType = RequestType.MULTIPLE_BOX_ADDRESS;
                }
            } else {
                this.requestType = RequestType.MULTIPLE_BOX_ADDRESS;
            }
        }
        return requestType;
    }
    
    public List<BoxQuery> getRequestBoxSet() {
        return requestBoxSet;
    }
    
    public SearchArea getSearchArea() {
        return searchArea;
    }
    
    public ACCountry getCountry() {
        return this.searchArea.getCountry();
    }
    
    public ACLanguage getLanguage() {
        return this.searchArea.getLanguage();
    }
    
    public GeoCode getAnchorPoint() {
        return this.searchArea.getAnchorPoint();
    }
    
    /**
     * Returns the first box in list order whose attribute set holds the attribute, or null when
     * none does.
     */
    public BoxQuery getBoxQuery(AddressAttribute attribute) {
        for (BoxQuery tempQuery : requestBoxSet) {
            if (tempQuery.getAttributeSet().contains(attribute)) return tempQuery;
        }
        return null;
    }
    
    /**
     * Both deprecated constructors copy the set into a list in its iteration order and build the
     * search area from an empty GeoCode, ACCountry.US and DataSet.TnGeo whatever country is
     * passed.
     */
    @Deprecated
    public GeoCodeRequest(RequestType rt, Set<BoxQuery> requestBox, ACCountry country) {
        this.requestType = rt;
        this.requestBoxSet = new ArrayList<>(requestBox);
        this.searchArea = new SearchArea(new GeoCode(), ACCountry.US, DataSet.TnGeo);
    }
    
    /**
     * Leaves the type UNKNOWN, so getRequestType derives it on first call.
     */
    @Deprecated
    public GeoCodeRequest(Set<BoxQuery> requestBox, ACCountry country) {
        this.requestBoxSet = new ArrayList<>(requestBox);
        this.searchArea = new SearchArea(new GeoCode(), ACCountry.US, DataSet.TnGeo);
    }
    
    @Override
    public String toString() {
        return "GeoCodeRequest{" + "requestType=" + requestType + ", requestBoxSet=" + requestBoxSet
                + ", searchArea=" + searchArea + '}';
    }
    
}

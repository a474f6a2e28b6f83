/*
 * Holds per-search flags and recognition results: a set of TagContext markers, nearby and
 * street-count switches, an indicated admin name with its tag, and an address identification
 * response. Each accessor reads or writes its field directly with no checks.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.query.knowledge.address.AddressIdentifyResponse;

import java.util.HashSet;
import java.util.Set;

public class SearchContext {
    public enum TagContext {
        HAS_SINGLE_TAG_ADMIN, BRAND_STREET, STREET_IS_CATEGORY, 
        DOOR_ZIP_OVERLAP, NAME_INDICATE_ADMIN
    }
    
	/**
	 * Defaults to true, so isNearby reports true unless setNearby(false) is called.
	 */
	private boolean isNearby = true;

    private boolean isStreetCntRestricted = false;

	// It records the parsing/recognition results.
    private Set<TagContext> tagContextSet = new HashSet<>();

    private String indicatedAdminName;

    /**
     * Starts as Tag.UNKNOWN with a null name until setIndicatedAdmin sets both together; neither
     * can be set without the other.
     */
    private Tag indicatedAdminTag = Tag.UNKNOWN;
    
    // It records the identification of KR address no matter user keying old address or road name is KR address
    private AddressIdentifyResponse addressIdentifyResponse;

    /**
     * Returns the set itself, so changes made through it affect this context. After
     * setTagContext(null), this returns null and addTagContext throws NullPointerException.
     */
    public Set<TagContext> getTagContext() {
        return tagContextSet;
    }

    public void setTagContext(Set<TagContext> tagContextSet) {
        this.tagContextSet = tagContextSet;
    }

    /**
     * Set semantics drop a marker already present, so adding BRAND_STREET twice leaves one entry.
     */
    public void addTagContext(TagContext tagContext) {
        tagContextSet.add(tagContext);
    }

    public boolean isNearby() {
        return isNearby;
    }

    public void setNearby(boolean isNearby) {
        this.isNearby = isNearby;
    }

	public void setIndicatedAdmin(String indicatedAdminName, Tag indicatedAdminTag) {
        this.indicatedAdminName = indicatedAdminName;
        this.indicatedAdminTag = indicatedAdminTag;
    }

    public String getIndicatedAdminName() {
        return indicatedAdminName;
    }

    public Tag getIndicatedAdminTag() {
        return indicatedAdminTag;
    }

    public AddressIdentifyResponse getAddressIdentifyResponse() {
		return addressIdentifyResponse;
	}

	public void setAddressIdentifyResponse(AddressIdentifyResponse addressIdentifyResponse) {
		this.addressIdentifyResponse = addressIdentifyResponse;
	}

	public boolean isStreetCntRestricted() {
        return isStreetCntRestricted;
    }

    public void setStreetCntRestricted(boolean isStreetCntRestricted) {
        this.isStreetCntRestricted = isStreetCntRestricted;
    }

}

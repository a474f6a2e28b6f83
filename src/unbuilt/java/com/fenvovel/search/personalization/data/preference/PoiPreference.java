/*
 * Keeps the older POI-named accessors working by passing each one to the matching EntityPreference
 * entity accessor. The class adds no state of its own, so POI values and entity values are the
 * same data.
 */
package com.fenvovel.search.personalization.data.preference;

import com.fenvovel.onboard.commons.tag.Tag;

/**
 * 
 * poi preference. <b>this class is deprecated, please use
 * com.fenvovel.search.
 * personalization.data.preference.EntityPreference</b>
 *
 */
@Deprecated
public class PoiPreference extends EntityPreference {

    public String getPoiId() {
        return getEntityId();
    }

    public void setPoiId(String poiId) {
        setEntityId(poiId);
    }

    public String getPoiName() {
        return getEntityName();
    }

    public void setPoiName(String poiName) {
        setEntityName(poiName);
    }

    /**
     * The POI category is the entity's category id, so setPoiCat and setCategoryId overwrite each
     * other.
     */
    public String getPoiCat() {
        return getCategoryId();
    }

    public void setPoiCat(String poiCat) {
        setCategoryId(poiCat);
    }

    public void setPoiCats(String[] poiCats) {
        setCategoryIds(poiCats);
    }
    
    /**
     * Returns P13N_POI no matter what data is set, which tags every instance as a POI entity.
     */
    @Override
    public Tag getEntityType() {
        return Tag.P13N_POI;
    }
}

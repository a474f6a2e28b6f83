package com.fenvovel.search.personalization.data;

import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;
import com.fenvovel.search.personalization.data.preference.PoiPreference;
import com.fenvovel.search.personalization.data.preference.QueryPreference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * user preference profile
 * 
 *
 */
public class PersonalRecord {
    /** user category preferences. */
    List<CategoryPreference> categoryRecords = new ArrayList<>();

    /** user brand preferences. */
    List<BrandPreference> brandRecords = new ArrayList<>();

    /** user poi preferences. */
    List<PoiPreference> poiRecords = new ArrayList<>();

    /** user entity preferences. */
    List<EntityPreference> entityRecords = new ArrayList<>();

    /** user query preferences. */
    List<QueryPreference> queryRecords = new ArrayList<>();
    
    /** user home work record. */
    List<HomeWorkRecord> homeworkRecords = new ArrayList<>();

    /**
     * get category records.
     * @return List<CategoryPreference>
     */
    public List<CategoryPreference> getCategoryRecords() {
        // This returns the live list, so adding to it changes this record; every getter in this
        // class behaves the same way.
        return categoryRecords;
    }

    /**
     * set category records.
     * @param categoryRecords
     */
    public void setCategoryRecords(List<CategoryPreference> categoryRecords) {
        // The caller's list replaces the default empty list by reference; null is accepted and
        // kept as is.
        this.categoryRecords = categoryRecords;
    }

    /**
     * get the brand records.
     * @return List<BrandPreference>
     */
    public List<BrandPreference> getBrandRecords() {
        return brandRecords;
    }

    /**
     * set the brand records.
     * @param brandRecords
     */
    public void setBrandRecords(List<BrandPreference> brandRecords) {
        this.brandRecords = brandRecords;
    }

    /**
     * get the poi preferences.
     * @return List<PoiPreference>
     */
    public List<PoiPreference> getPoiRecords() {
        return poiRecords;
    }

    /**
     * set the poi preferences
     * @param poiRecords
     */
    public void setPoiRecords(List<PoiPreference> poiRecords) {
        this.poiRecords = poiRecords;
    }

    /**
     * get entity preferences.
     * @return List<EntityPreference>
     */
    public List<EntityPreference> getEntityRecords() {
        return entityRecords;
    }

    /**
     * set entity preferences.
     * @param entityRecords
     */
    public void setEntityRecords(List<EntityPreference> entityRecords) {
        this.entityRecords = entityRecords;
    }

    /**
     * get query preferences.
     * @return List<QueryPreference>
     */
    public List<QueryPreference> getQueryRecords() {
        return queryRecords;
    }

    /**
     * set query preferences.
     * @param queryRecords
     */
    public void setQueryRecords(List<QueryPreference> queryRecords) {
        this.queryRecords = queryRecords;
    }

    public List<HomeWorkRecord> getHomeworkRecords() {
        return homeworkRecords;
    }

    public void setHomeworkRecords(List<HomeWorkRecord> homeworkRecords) {
        this.homeworkRecords = homeworkRecords;
    }

    @Override
    public String toString() {
        // Only non-empty lists are counted, and CollectionUtils.isNotEmpty skips null lists. With
        // 2 POIs, 3 brands and nothing else the result is "[2 pois; 3 brands; ]". Home/work
        // records are not counted.
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        if(CollectionUtils.isNotEmpty(poiRecords)){
            sb.append(poiRecords.size()).append(" pois; ");
        }
        if(CollectionUtils.isNotEmpty(brandRecords)){
            sb.append(brandRecords.size()).append(" brands; ");
        }
        if(CollectionUtils.isNotEmpty(categoryRecords)){
            sb.append(categoryRecords.size()).append(" categories; ");
        }
        if(CollectionUtils.isNotEmpty(entityRecords)){
            sb.append(entityRecords.size()).append(" entities; ");
        }
        if(CollectionUtils.isNotEmpty(queryRecords)){
            // The query entry has no trailing separator, so the text ends cleanly only when
            // queries are present.
            sb.append(queryRecords.size()).append(" quries");
        }
        sb.append("]");
        return sb.toString();
    }
}

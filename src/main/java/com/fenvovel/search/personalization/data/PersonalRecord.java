/*
 * Holds six preference lists for one user and prints three of them. Category, brand, POI and
 * home/work lists start null until a setter runs, while entity and query lists start empty.
 * Setters keep the given reference, so changes the caller later makes to that list show up here.
 */
package com.fenvovel.search.personalization.data;

import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;
import com.fenvovel.search.personalization.data.preference.PoiPreference;
import com.fenvovel.search.personalization.data.preference.QueryPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a user's preference lists. Any list may be null, and the getters return the stored list
 * itself rather than a copy.
 */
public class PersonalRecord {
     List<CategoryPreference> categoryRecords;
     List<BrandPreference> brandRecords;
     List<PoiPreference> poiRecords;
     /**
      * Starts as an empty list so callers can add to it at once, but a setter can still replace it
      * with null.
      */
     List<EntityPreference> entityRecords = new ArrayList<>();
     List<QueryPreference> queryRecords = new ArrayList<>();
     List<HomeWorkRecord> homeworkRecords;

    public List<CategoryPreference> getCategoryRecords() {
        return categoryRecords;
    }

    public void setCategoryRecords(List<CategoryPreference> categoryRecords) {
        this.categoryRecords = categoryRecords;
    }

    public List<BrandPreference> getBrandRecords() {
        return brandRecords;
    }

    public void setBrandRecords(List<BrandPreference> brandRecords) {
        this.brandRecords = brandRecords;
    }

    /*getter and setter method*/
    public List<PoiPreference> getPoiRecords() {
        return poiRecords;
    }

    public void setPoiRecords(List<PoiPreference> poiRecords) {
        this.poiRecords = poiRecords;
    }

    public List<EntityPreference> getEntityRecords() {
        return entityRecords;
    }

    /**
     * Passing null here drops the empty default, and getEntityRecords then returns null.
     */
    public void setEntityRecords(List<EntityPreference> entityRecords) {
        this.entityRecords = entityRecords;
    }

    public List<QueryPreference> getQueryRecords() {
        return queryRecords;
    }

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
        StringBuffer sb = new StringBuffer();
        // Null lists are skipped. Output order is POI, brand, then category, one per line;
        // homework records are not printed.
        if (poiRecords != null) {
            // Each PoiPreference prints its type and score, then a line break, then its actions,
            // so one POI spans two lines inside the list brackets.
            sb.append(poiRecords.toString()).append("\n");
        }
        if (brandRecords != null) {
            sb.append(brandRecords.toString()).append("\n");
        }
        if (categoryRecords != null) {
            sb.append(categoryRecords.toString()).append("\n");
        }
        // With all three printed lists null, this returns an empty string.
        return sb.toString();
    }
}

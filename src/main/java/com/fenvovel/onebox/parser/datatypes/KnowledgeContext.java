/*
 * Holds per-path flags, a score and admin centre values that parsing steps set and later read back
 * through plain getters and setters. Every field starts false, zero or null until it is set, and
 * no value here is derived from another.
 */
package com.fenvovel.onebox.parser.datatypes;

import com.fenvovel.address.common.datatype.GeoCode;

import java.util.List;

public class KnowledgeContext {

    private GeoCode adminCenterFromKnowledge;

    private boolean isWeekAdminCandidate = false;
    private boolean isTopAdminFromKnowledge = false;
    private boolean isAdminCategoryWithWholeBrand = false;
    private double knowledgePoiScore = 0.0d;
    private boolean hasHighConfidenceAdmin = false;
    private List<GeoCode> adminCenters = null;

    public void setWeekAdminCandidate(boolean isWeekAdminCandidate){
        this.isWeekAdminCandidate = isWeekAdminCandidate;
    }

    public boolean isWeekAdminCandidate(){
        return isWeekAdminCandidate;
    }

    /**
     * A null argument is ignored, so an earlier admin centre stays in place. Otherwise a new
     * GeoCode built from the argument is stored rather than the caller's instance.
     */
    public void setAdminCenter(GeoCode adminCenter){
        if(adminCenter != null){
            this.adminCenterFromKnowledge = new GeoCode(adminCenter);
        }
    }

    public GeoCode getAdminCenter(){
        return adminCenterFromKnowledge;
    }

    public void setTopAdminFlag(boolean isTopAdmin){
        this.isTopAdminFromKnowledge = isTopAdmin;
    }

    public boolean isTopAdmin(){
        return this.isTopAdminFromKnowledge;
    }

    public void setAdminCategoryWithWholeBrand(boolean flag){
        this.isAdminCategoryWithWholeBrand = flag;
    }

    public boolean isAdminCategoryWithWholeBrand(){
        return this.isAdminCategoryWithWholeBrand;
    }

    public double getKnowledgePoiScore() {
        return knowledgePoiScore;
    }

    public void setKnowledgePoiScore(double knowledgePoiScore) {
        this.knowledgePoiScore = knowledgePoiScore;
    }

    public boolean isHasHighConfidenceAdmin() {
        return hasHighConfidenceAdmin;
    }

    public void setHasHighConfidenceAdmin(boolean hasHighConfidenceAdmin) {
        this.hasHighConfidenceAdmin = hasHighConfidenceAdmin;
    }

    /**
     * The list is kept as passed, so later changes by the caller show through getAdminCenters.
     * Null is accepted and is also the default.
     */
    public void setAdminCenters(List<GeoCode> adminCenters) {
        this.adminCenters = adminCenters;
    }

    public List<GeoCode> getAdminCenters() {
        return adminCenters;
    }
}

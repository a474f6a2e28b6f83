/*
 * Carries the results of matching one candidate's admin tags: admin-centre geocodes, distances,
 * flags for same city, locality, state or county, exact-match flags, the matched admin status, a
 * top flag and a weak-candidate flag. It also holds Lucene documents keyed by integer. The class
 * only stores values that its callers set. TaggingAdjuster is the code shown here that sets the
 * weak flag.
 */
package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;

public class TaggingStatus {

    private List<GeoCode> adminCenters;
    private boolean isTop;
    private List<Double> distances;
    private boolean isSameCity;
    private boolean isSameLocality;
    private boolean isSameState;
    private boolean isSameCounty;
    private boolean isExactMatchCity;
    private boolean isExactMatchLocality;
    private boolean isExactMatchCounty;
    private AdminCandidateGenerateHelper.CityStatus matchedAdminStatus;   
    /**
     * TaggingAdjuster sets this on every candidate when any tuning policy changes the candidates
     * or the context reports a weak candidate.
     */
    private boolean isWeakCandidate;

    /**
     * Starts as an empty map and its setter ignores null, so getDetailInfoMap never returns null.
     * The getter returns this same map object, so callers add entries to it directly.
     */
    private Map<Integer, Document> detailInfoMap = new HashMap<Integer, Document>();

    /**
     * All flags start false and the lists and matched status start null until set.
     */
    public TaggingStatus() {
    }

    public TaggingStatus(List<GeoCode> adminCenters) {
        this.adminCenters = adminCenters;
    }

    /**
     * Sets only the centres and the top flag; every other field keeps its default.
     */
    public TaggingStatus(List<GeoCode> adminCenters, boolean isTop) {
        this.adminCenters = adminCenters;
        this.isTop = isTop;
    }

    public List<GeoCode> getAdminCenters() {
        return adminCenters;
    }

    public void setAdminCenters(List<GeoCode> adminCenters) {
        this.adminCenters = adminCenters;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public List<Double> getDistances() {
        return distances;
    }

    public void setDistances(List<Double> distances) {
        this.distances = distances;
    }

    public boolean isSameCity() {
        return isSameCity;
    }

    public void setSameCity(boolean isSameCity) {
        this.isSameCity = isSameCity;
    }

    public boolean isSameLocality() {
        return isSameLocality;
    }

    public void setSameLocality(boolean isSameLocality) {
        this.isSameLocality = isSameLocality;
    }

    public boolean isSameState() {
        return isSameState;
    }

    public void setSameState(boolean isSameState) {
        this.isSameState = isSameState;
    }

    public boolean isSameCounty() {
        return isSameCounty;
    }

    public void setSameCounty(boolean isSameCounty) {
        this.isSameCounty = isSameCounty;
    }

    public Map<Integer, Document> getDetailInfoMap() {
        return detailInfoMap;
    }

    public void setDetailInfoMap(Map<Integer, Document> detailInfoMap) {
        if (detailInfoMap != null)
            this.detailInfoMap = detailInfoMap;
    }

    public boolean isWeakCandidate() {
        return isWeakCandidate;
    }

    public void setWeakCandidate(boolean isWeakCandidate) {
        this.isWeakCandidate = isWeakCandidate;
    }    

    public AdminCandidateGenerateHelper.CityStatus getMatchedAdminStatus() {
        return matchedAdminStatus;
    }

    public void setMatchedAdminStatus(AdminCandidateGenerateHelper.CityStatus matchedAdminStatus) {
        this.matchedAdminStatus = matchedAdminStatus;
    }

    public boolean isExactMatchCity() {
        return isExactMatchCity;
    }

    public void setExactMatchCity(boolean isExactMatchCity) {
        this.isExactMatchCity = isExactMatchCity;
    }

    public boolean isExactMatchLocality() {
        return isExactMatchLocality;
    }

    public void setExactMatchLocality(boolean isExactMatchLocality) {
        this.isExactMatchLocality = isExactMatchLocality;
    }

    public boolean isExactMatchCounty() {
        return isExactMatchCounty;
    }

    public void setExactMatchCounty(boolean isExactMatchCounty) {
        this.isExactMatchCounty = isExactMatchCounty;
    }

    /**
     * Prints only the admin centres and the top flag, so the distances, match flags and documents
     * do not appear in logs built from it.
     */
    @Override
    public String toString() {
        return "TaggingStatus [adminCenters=" + adminCenters + ", isTop=" + isTop + "]";
    }
   
}

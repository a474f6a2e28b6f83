package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.query.knowledge.TaggingStatus;

import java.util.List;

/**
 * One tagging of an address query: its tags in query order, the status of the tagging and its
 * score.
 */
public class AddressQueryResult {
    private List<AddressTag> result;
    private TaggingStatus taggingStatus;
    private double score;

    public List<AddressTag> getResult() {
        return result;
    }

    public void setResult(List<AddressTag> result) {
        this.result = result;
    }

    public TaggingStatus getTaggingStatus() {
        return taggingStatus;
    }

    public void setTaggingStatus(TaggingStatus taggingStatus) {
        this.taggingStatus = taggingStatus;
    }

    /**
     * The centers of the admin areas this tagging found, as its tagging status holds them; null
     * without a status.
     */
    public List<GeoCode> getAdminCenters() {
        return taggingStatus == null ? null : taggingStatus.getAdminCenters();
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return "[result=" + result + ", score=" + score + "]";
    }
}

/*
 * Holds two lists of RichName under the Gson keys official_names and alternative_names.
 * RichAddress holds one of these for each level, and each list may be null when absent from the
 * JSON.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class RichField {
    @SerializedName("official_names")
    private List<RichName> officialNames;

    @SerializedName("alternative_names")
    private List<RichName> alternativeNames;

    public List<RichName> getOfficialNames() {
        return officialNames;
    }

    public void setOfficialNames(List<RichName> officialNames) {
        this.officialNames = officialNames;
    }

    public List<RichName> getAlternativeNames() {
        return alternativeNames;
    }

    public void setAlternativeNames(List<RichName> alternativeNames) {
        this.alternativeNames = alternativeNames;
    }
}

/*
 * Holds opening hours as display text, a gdf_time string, an all-day flag and a list of regular
 * Period entries.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Period;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class FacetOpenHours {
    @SerializedName("display_text")
    private String displayText;

    @SerializedName("gdf_time")
    private String gdfTime;

    private boolean open24hours;

    /**
     * Stored apart from displayText and gdfTime, and nothing here keeps the three in agreement.
     */
    @SerializedName("regular_open_hours")
    private List<Period> regularOpenHours;

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getGdfTime() {
        return gdfTime;
    }

    public void setGdfTime(String gdfTime) {
        this.gdfTime = gdfTime;
    }

    public boolean isOpen24hours() {
        return open24hours;
    }

    public void setOpen24hours(boolean open24hours) {
        this.open24hours = open24hours;
    }

    public List<Period> getRegularOpenHours() {
        return regularOpenHours;
    }

    public void setRegularOpenHours(List<Period> regularOpenHours) {
        this.regularOpenHours = regularOpenHours;
    }
}

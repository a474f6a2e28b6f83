package com.fenvovel.query.knowledge;

import com.fenvovel.address.common.datatype.GeoCode;

import java.util.List;

/**
 * This class is used to store tagging status, this is used to support tagging process, this can be used to storage whole query tagging logic holding tracking information
 *
 */
public class TaggingStatus
{
    private List<GeoCode> adminCenters;
    private boolean isTop;
    
    /**
     * Leaves adminCenters null and isTop false.
     */
    public TaggingStatus(){}
    
    public TaggingStatus(List<GeoCode> adminCenters)
    {
        this.adminCenters=adminCenters;
    }

    public TaggingStatus(List<GeoCode> adminCenters, boolean isTop)
    {
        this.adminCenters=adminCenters;
        this.isTop=isTop;
    }
    
    public List<GeoCode> getAdminCenters()
    {
        return adminCenters;
    }

    public void setAdminCenters(List<GeoCode> adminCenters)
    {
        this.adminCenters = adminCenters;
    }
    
    
    public boolean isTop()
    {
        return isTop;
    }

    public void setTop(boolean isTop)
    {
        this.isTop = isTop;
    }

    @Override
    public String toString()
    {
        return "TaggingStatus [adminCenters=" + adminCenters + ", isTop=" + isTop + "]";
    }
}

/*
 * Holds one address point as Gson reads it from JSON: ids, parity, arrival and link sides with
 * their link ids, navigation and display coordinates, and the doors at the point. The coordinates
 * arrive as separate lat/lon numbers and become GeoPoint objects only when first asked for.
 */
package com.fenvovel.onboard.db.model;

import com.google.gson.annotations.SerializedName;
import com.fenvovel.address.common.datatype.address.Parity;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.index.address.datatype.Side;

import java.util.List;

public class TgAddressPoint extends TgModel
{
    private long id;
    private long tngeoAddressId;
    private Parity parity;
    @SerializedName(value = "arriveside")
    private Side arriveSide;
    @SerializedName(value = "arrivelinkid")
    private long arriveLinkId;
    @SerializedName(value = "linkside")
    private Side linkSide;
    @SerializedName(value = "linkid")
    private long linkId;
    /**
     * These raw coordinates have no setters and are read only by getNavPoint().
     */
    @SerializedName(value = "navlat")
    private double navLat;
    @SerializedName(value = "navlon")
    private double navLng;
    private GeoPoint navPoint;
    @SerializedName(value = "displaylat")
    private double displayLat;
    @SerializedName(value = "displaylon")
    private double displayLng;
    private GeoPoint displayPoint;

    /**
     * Null when the JSON has no door_gather_by_name key.
     */
    @SerializedName("door_gather_by_name")
    private List<TgDoor> doorList;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getTngeoAddressId()
    {
        return tngeoAddressId;
    }

    public void setTngeoAddressId(long tngeoAddressId)
    {
        this.tngeoAddressId = tngeoAddressId;
    }

    public Parity getParity()
    {
        return parity;
    }

    public void setParity(Parity parity)
    {
        this.parity = parity;
    }

    public Side getArriveSide()
    {
        return arriveSide;
    }

    public void setArriveSide(Side arriveSide)
    {
        this.arriveSide = arriveSide;
    }

    public long getArriveLinkId()
    {
        return arriveLinkId;
    }

    public void setArriveLinkId(long arriveLinkId)
    {
        this.arriveLinkId = arriveLinkId;
    }

    public Side getLinkSide()
    {
        return linkSide;
    }

    public void setLinkSide(Side linkSide)
    {
        this.linkSide = linkSide;
    }

    public long getLinkId()
    {
        return linkId;
    }

    public void setLinkId(long linkId)
    {
        this.linkId = linkId;
    }

    /**
     * Builds the point from navLat/navLng on the first call and caches it. Missing navlat/navlon
     * keys leave both at 0.0, which gives a point at 0,0. Passing null to setNavPoint() makes the
     * next call rebuild the point.
     */
    public GeoPoint getNavPoint()
    {
        if (navPoint == null)
        {
            navPoint = new GeoPoint(navLat, navLng);
        }
        return navPoint;
    }

    public void setNavPoint(GeoPoint navPoint)
    {
        this.navPoint = navPoint;
    }

    /**
     * Same lazy build and caching as getNavPoint(), from displayLat and displayLng.
     */
    public GeoPoint getDisplayPoint()
    {
        if (displayPoint == null)
        {
            displayPoint = new GeoPoint(displayLat, displayLng);
        }
        return displayPoint;
    }

    public void setDisplayPoint(GeoPoint displayPoint)
    {
        this.displayPoint = displayPoint;
    }

    public List<TgDoor> getDoorList()
    {
        return doorList;
    }

    public void setDoorList(List<TgDoor> doorList)
    {
        this.doorList = doorList;
    }
}

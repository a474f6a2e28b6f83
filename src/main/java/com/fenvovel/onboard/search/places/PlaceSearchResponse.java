/*
 * Holds the result of a place search: a status, a message, lists of POIs, grouped POIs and exits,
 * query filters, and flags for more pages, local data and personalisation. Almost every member is
 * a plain accessor. getGroups hands out a read-only view. queryFilter has no setter, so callers
 * fill the list returned by getQueryFilter.
 */
package com.fenvovel.onboard.search.places;

import com.fenvovel.onboard.commons.datatypes.GroupPOI;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.entity.service.model.v4.EntityExit;
import com.fenvovel.onboard.commons.datatypes.QueryFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaceSearchResponse
{
    /**
     * Null until setStatus is called; there is no default of UNKNOWN.
     */
    private Status status;
    /**
     * Empty rather than null by default.
     */
    private String msg = "";
    private List<POI> pois;
    private List<GroupPOI> groups;
    private List<EntityExit> entityExitList;

    private boolean forceDataLocally = false;

    /**
     * False by default, meaning no further page.
     */
    private boolean hasMore;

    private List<QueryFilter> queryFilter = new ArrayList<QueryFilter>();

    private boolean personalized;

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public String getMsg()
    {
        return msg;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public List<POI> getPois()
    {
        return pois;
    }

    public void setPois(List<POI> pois)
    {
        this.pois = pois;
    }

    /**
     * Returns a read-only view over the stored list, so changes made through the list passed to
     * setGroups still show; a null list stays null.
     */
    public List<GroupPOI> getGroups()
    {
        return groups != null ? Collections.unmodifiableList(groups) : null;
    }

    public void setGroups(List<GroupPOI> groups)
    {
        this.groups = groups;
    }


    public boolean hasMore()
    {
        return hasMore;
    }

    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    public enum Status {
        SUCCESSFUL,
        FAILED,
        UNKNOWN
    }

    public boolean isForceDataLocally() {
        return forceDataLocally;
    }

    public void setForceDataLocally(boolean forceDataLocally) {
        this.forceDataLocally = forceDataLocally;
    }

    public List<EntityExit> getEntityExitList()
    {
        return entityExitList;
    }

    public void setEntityExitList(List<EntityExit> entityExitList)
    {
        this.entityExitList = entityExitList;
    }

    /**
     * Returns the live list, which starts empty; adding to it is the only way to fill it.
     */
    public List<QueryFilter> getQueryFilter() {
        return this.queryFilter;
    }

    public boolean isPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }
}

/*
 * Holds the street index areas located for a query. The no-argument form starts with an empty
 * list, while the other constructor and the setter store the list passed in rather than copying
 * it.
 */
package com.fenvovel.query.knowledge.cqu;

import java.util.ArrayList;
import java.util.List;

public class QueryLocationIdentifyResult
{
    private List<IdentifiedLocation> identifiedLocationList = new ArrayList<IdentifiedLocation>();

    public QueryLocationIdentifyResult()
    {
    }

    public QueryLocationIdentifyResult(List<IdentifiedLocation> identifiedLocationList)
    {
        this.identifiedLocationList = identifiedLocationList;
    }

    public List<IdentifiedLocation> getIdentifiedLocationList()
    {
        return identifiedLocationList;
    }

    public void setIdentifiedLocationList(List<IdentifiedLocation> identifiedLocationList)
    {
        this.identifiedLocationList = identifiedLocationList;
    }
}

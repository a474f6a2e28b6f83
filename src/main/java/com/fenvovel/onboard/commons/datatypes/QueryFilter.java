package com.fenvovel.onboard.commons.datatypes;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter a place query was understood to carry: the category ids or the brand names the query
 * names. The values list is created empty, callers add to it.
 */
public class QueryFilter
{
    public enum QueryFilterType
    {
        category, brand
    }

    private QueryFilterType type;
    private List<String> values = new ArrayList<String>();

    public QueryFilterType getType()
    {
        return type;
    }

    public void setType(QueryFilterType type)
    {
        this.type = type;
    }

    public List<String> getValues()
    {
        return values;
    }

    @Override
    public String toString()
    {
        return "QueryFilter [type=" + type + ", values=" + values + "]";
    }
}

/*
 * Enumerates the request query parameters, pairing each constant with the name it is sent or read
 * under and any number of alternate names given as trailing constructor arguments. Other code can
 * read getParamName and getParamAlias, but the setters change the single shared instance of each
 * constant, so a change is seen by every user in the process.
 */
package com.fenvovel.entity.service.commons.v4.datatypes;

public enum QueryParam
{

    API_KEY("api_key"), 
    USER_ID("user_id"), 
    QUERY("query"), 
    INTENT("intent"), 
    LOCALE("locale"), 
    LOCATION("location"), 
    /**
     * ROUTE and FILTER_BRAND are the only constants given an alias; every other constant gets an
     * empty alias array, not null, because the varargs parameter receives zero elements.
     */
    ROUTE("route", "location.route"),
    BBOX("bbox"), 
    LIMIT("limit"), 
    OFFSET("offset"), 
    SORT("sort"), 
    MATCH_TYPE("match_type"),
    FILTER_CATEGORY("f.cat.list"), 
    FILTER_EXCLUDED_CATEGORY("f.ex.cat.list"), 
    FILTER_RADIUS("f.radius"), 
    FILTER_BRAND("brand_id", "f.brand.list"), 
    ADDITIONAL_DATA("additional_data"), 
    ADDITIONAL_ATTRIBUTES("additional_attributes"),
    CONTEXT("context"), 
    SESSION_ID("sid"), 
    ENTITY_SOURCE("entity_source"), 
    GEO_SOURCE("geo_source"), 
    TNDEBUG("tndebug"),
    ENTITY_ID("entity_id"), 
    DETAIL_LEVEL("detail_level"), 
    FACET("facet"), 
    DATE("date"),
    PREFERRED_ENGINE("preferred_engine"), 
    FIX_ENGINE("fix_engine"),
    PAGINATION_CONTEXT_VERSION("pcv"),
    HERE_PAGINATION_CONTEXT("hctx");

    // ====================
    // member data
    // ====================

    private String paramName;
    private String[] paramAlias;
    // ====================
    // constructor
    // ====================
    private QueryParam(String param, String... alias)
    {
        this.paramName = param;
        // The varargs array is stored as passed, and getParamAlias hands back that same array.
        this.paramAlias = alias;
    }

    public String getParamName()
    {
        return paramName;
    }

    public void setParamName(String paramName)
    {
        this.paramName = paramName;
    }

    public String[] getParamAlias()
    {
        return paramAlias;
    }

    public void setParamAlias(String[] paramAlias)
    {
        this.paramAlias = paramAlias;
    }
}

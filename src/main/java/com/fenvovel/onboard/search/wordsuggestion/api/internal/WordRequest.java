/*
 * Mutable holder for one word request. Every field except serviceRequest starts with a default, so
 * a request built without setters still has an empty query, a default-constructed GeoPoint anchor,
 * English locale and the WS_DEFAULT intent.
 */
package com.fenvovel.onboard.search.wordsuggestion.api.internal;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.request.ServiceRequest;

import java.util.Locale;

public class WordRequest
{
    /**
     * No default here, so this stays null until setServiceRequest is called.
     */
    private ServiceRequest serviceRequest;
    private String query = "";
    private GeoPoint anchorPoint = new GeoPoint();
    private Locale locale = Locale.ENGLISH;
    private Intent intent = Intent.WS_DEFAULT;

    public ServiceRequest getServiceRequest()
    {
        return serviceRequest;
    }

    public void setServiceRequest(ServiceRequest serviceRequest)
    {
        this.serviceRequest = serviceRequest;
    }

    public Intent getIntent()
    {
        return intent;
    }

    public void setIntent(Intent intent)
    {
        this.intent = intent;
    }

    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Stores the value as given, with no null check, so a null here replaces the English default.
     */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public GeoPoint getAnchorPoint()
    {
        return anchorPoint;
    }

    public void setAnchorPoint(GeoPoint anchorPoint)
    {
        this.anchorPoint = anchorPoint;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    /**
     * Lists query, anchorPoint, locale and intent; serviceRequest is left out of the text.
     */
    @Override public String toString()
    {
        final StringBuilder sb = new StringBuilder("WordRequest [");
        sb.append("query=").append(query);
        sb.append(", anchorPoint=").append(anchorPoint);
        sb.append(", locale=").append(locale);
        sb.append(", intent=").append(intent);
        sb.append("]");
        return sb.toString();
    }
}

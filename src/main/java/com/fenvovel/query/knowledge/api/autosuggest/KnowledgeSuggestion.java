/*
 * Wraps one auto-suggest result, either a geocoded address or a POI, with a suggestion type and
 * the id taken from the wrapped object. Each constructor fills only one of the two and leaves the
 * other null. Equality and hashing rest on that id and on which kind is wrapped, so equal results
 * collapse in hash-based collections. toString renders a one-line summary of whichever object is
 * present.
 */
package com.fenvovel.query.knowledge.api.autosuggest;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

public class KnowledgeSuggestion
{
    // type of this knowledge
    KnowledgeSuggestionType type;

    // address suggestion
    GeoCodedAddress         address;

    // poi suggestion
    POI                     poi;

    // id of poi or address
    String                  id;

    /**
     * The id is read from the address at construction, so a null address throws
     * NullPointerException here; the POI constructor below does the same with its POI.
     */
    public KnowledgeSuggestion(KnowledgeSuggestionType type, GeoCodedAddress address)
    {
        this.type = type;
        this.address = address;
        this.id = address.getId();
    }

    public KnowledgeSuggestion(KnowledgeSuggestionType type, POI poi)
    {
        this.type = type;
        this.poi = poi;
        this.id = poi.getId();
    }

    public KnowledgeSuggestionType getType()
    {
        return type;
    }

    public GeoCodedAddress getAddress()
    {
        return address;
    }

    public POI getPoi()
    {
        return poi;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        KnowledgeSuggestion knowledge = (KnowledgeSuggestion) obj;
        // XOR is true when exactly one side wraps an address, so an address suggestion never
        // equals a POI suggestion, even when both carry the same id.
        if ((knowledge.address != null) ^ (address != null))
        {
            return false;
        }
        if ((knowledge.poi != null) ^ (poi != null))
        {
            return false;
        }
        // Type is not compared, so the same id under two types counts as equal. Two distinct
        // objects with null ids are not equal, though both hash to 0.
        if (knowledge.id != null && knowledge.id.equals(id))
        {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Only the two popular-city types count; every other type, and null, gives false.
     */
    public boolean isPopular()
    {
        if (KnowledgeSuggestionType.NEARBY_POPULAR_CITY == type
                || KnowledgeSuggestionType.FARAWAY_POPULAR_CITY == type)
        {
            return true;
        }
        return false;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(type.name()).append(":");

        // The POI and address parts are each appended only when present, e.g. a POI gives
        // TYPE:id,name,12 Main St,City, with door number and street joined by a space.
        if (poi != null)
        {
            sb.append(poi.getId()).append(",");
            sb.append(poi.getName()).append(",");
            sb.append(poi.getDoorNum()).append(" ");
            sb.append(poi.getStreet()).append(",");
            sb.append(poi.getCity());
        }

        if (address != null)
        {
            if (address.getAddress() != null) {
                sb.append(address.getAddress().getCity()).append(",");
            }
            // The state name is appended only when the whole chain is non-null; a missing state
            // leaves the output ending in the city and a comma.
            if (address.getAddress()!=null && address.getAddress().getState()!=null && address.getAddress().getState().getOriginalName()!=null) {
                sb.append(address.getAddress().getState().getOriginalName());
            }
            
        }
        return sb.toString();
    }

    public String getId()
    {
        return id;
    }
}

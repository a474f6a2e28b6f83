package com.fenvovel.onboard.search.address.datatype;

import com.fenvovel.onboard.commons.entityid.Entity;
import com.fenvovel.onboard.commons.request.ServiceRequest;

import java.util.Locale;

/**
 * Asks for the details of one address by its entity id. EntityIdDecoder fills the entity from the
 * id; AddressInfoSearchCommand then runs a geocoding or an RGC search for it.
 */
public class AddressInfoRequest extends ServiceRequest {

    private String entityId;
    private Entity entity;
    private Locale locale;

    private int startIndex = 0;
    /**
     * With these defaults every result is asked for, starting at index 0, as in GeoCodingRequest.
     */
    private int number = Integer.MAX_VALUE;

    public AddressInfoRequest(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}

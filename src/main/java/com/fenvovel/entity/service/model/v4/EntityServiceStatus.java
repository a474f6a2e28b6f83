package com.fenvovel.entity.service.model.v4;

/**
 * Status of an entity service response. The codes are "1" or "2" followed by the matching HTTP status (2 for errors), e.g. 12500 for an internal error.
 */
public enum EntityServiceStatus {
    SUCCESS("11000"), PARTIAL_SUCCESS("11206"), ENTITY_MOVED("12301"), INVALID_REQUEST("12400"), ENTITY_NOT_FOUND("12404"), MOTHOD_NOT_SUPPORTED("12405"), INTERNAL_SERVER_ERROR("12500"), SERVICE_TIMEOUT_ERROR("12504");

    private final String statusCode;

    EntityServiceStatus(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}

package com.fenvovel.search.user.insight.model.common;

/**
 * The status (code and message) UserInsightService names here: the entity service's ResponseStatus.
 */
public class ResponseStatus extends com.fenvovel.entity.service.model.common.ResponseStatus {
}

/*
 * Exception for an invalid request, carrying the INVALID_REQUEST service status code along with
 * the caller's message.
 */
package com.fenvovel.entity.bindings.android.embedded.exception;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.service.model.v4.EntityServiceStatus;

public class EntityInvalidRequestException extends EntityException {
	public EntityInvalidRequestException(String message) {
		super(EntityServiceStatus.INVALID_REQUEST.getStatusCode(), message);
	}
}

/*
 * Builds ResponseStatus objects from an EntityServiceStatus. The status code always comes from the
 * constant's status code.
 */
package com.fenvovel.entity.bindings.android.helper;

import com.fenvovel.entity.service.model.common.ResponseStatus;
import com.fenvovel.entity.service.model.v4.EntityServiceStatus;

/**
 *  Helper to create {@link ResponseStatus} object based on {@link EntityServiceStatus}
 *
 */
public class EntityServiceStatusHelper {

	/**
	 * The message is the constant name, the same result ResponseStatusUtil.createStatus gives.
	 */
	public static ResponseStatus createResponseStatus(EntityServiceStatus status) {
		ResponseStatus responseStatus = new ResponseStatus();
		responseStatus.setCode(status.getStatusCode());
		responseStatus.setMessage(status.name());
		return responseStatus;
	}
	
	/**
	 * Keeps the constant's status code but uses caller-supplied text, such as an error
	 * description, as the message.
	 */
	public static ResponseStatus createResponseStatus(EntityServiceStatus status, String message) {
        ResponseStatus responseStatus = new ResponseStatus();
        responseStatus.setCode(status.getStatusCode());
        responseStatus.setMessage(message);
        return responseStatus;
    }
	
}

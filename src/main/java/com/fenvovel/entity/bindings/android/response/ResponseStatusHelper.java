package com.fenvovel.entity.bindings.android.response;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.service.model.v4.EntityResponseBasic;

/**
 *  Helper to write an error, such as an {@link EntityException}, into the status of a response
 */
public class ResponseStatusHelper {

	/**
	 * Does nothing if either argument is null. Only an EntityException changes the code. Every
	 * other throwable keeps the existing code but overwrites the message with "class name:
	 * message".
	 */
	public static void handleError(Throwable t, EntityResponseBasic response) {
		if (t != null && response != null) {
			if (t instanceof EntityException) {
				response.getStatus().setCode(((EntityException) t).getStatus());
			}
			response.getStatus().setMessage(t.getClass().getName() + ": " + t.getMessage());
			t.printStackTrace();
		}
	}

}

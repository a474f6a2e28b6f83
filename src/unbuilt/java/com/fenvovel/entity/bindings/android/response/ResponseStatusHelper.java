/*
 * Copies a failure into a response's status: an EntityException also sets the status code, and any
 * error sets the message to its class name, a colon and its message.
 */
package com.fenvovel.entity.bindings.android.response;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.service.model.v4.EntityResponseBasic;

public class ResponseStatusHelper
{
    public static void handleError(Throwable error, EntityResponseBasic response)
    {
        // If either argument is null, the method returns without changing anything.
        if (error == null || response == null)
        {
            return;
        }

        if (error instanceof EntityException)
        {
            response.getStatus().setCode(((EntityException) error).getStatus());
        }
        response.getStatus().setMessage(error.getClass().getName() + ": " + error.getMessage());
        error.printStackTrace();
    }
}

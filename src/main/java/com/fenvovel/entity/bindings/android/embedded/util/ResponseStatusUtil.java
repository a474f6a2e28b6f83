/*
 * Builds entity-service response statuses and writes error outcomes into existing responses. Each
 * status pairs an EntityServiceStatus code with that constant's name as the message.
 * handleErrorResponse maps a caught throwable to one of these codes on the response's own status
 * object. For debug requests it then attaches the stack trace to the response's debug map through
 * addExceptionToDebug. The handelNull factories return a fresh response already marked as an
 * internal server error.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.entity.bindings.android.EntityException;
import com.fenvovel.entity.service.model.common.ResponseStatus;
import com.fenvovel.entity.service.model.v4.EntityDetailResponse;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntityResponseBasic;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntityServiceStatus;
import com.fenvovel.entity.service.model.v4.EntitySuggestionResponse;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionResponse;
import com.fenvovel.onboard.commons.searchprocess.InvalidRequestException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Util class for entity service response statuses
 *
 */
public class ResponseStatusUtil {

    public static ResponseStatus createEntityNotFoundStatus() {
        return createStatus(EntityServiceStatus.ENTITY_NOT_FOUND);
    }

    public static ResponseStatus createEntityMovedStatus() {
        return createStatus(EntityServiceStatus.ENTITY_MOVED);
    }

    public static ResponseStatus createPartialSuccessStatus() {
        return createStatus(EntityServiceStatus.PARTIAL_SUCCESS);
    }

    public static ResponseStatus createSuccessStatus() {
        return createStatus(EntityServiceStatus.SUCCESS);
    }

    /**
     * The message is the enum constant name, so SUCCESS yields a status whose message is the
     * string "SUCCESS" and whose code is that constant's status code.
     */
    public static ResponseStatus createStatus(EntityServiceStatus status) {
        ResponseStatus responseStatus = new ResponseStatus();
        responseStatus.setCode(status.getStatusCode());
        responseStatus.setMessage(status.name());
        return responseStatus;
    }

    /**
     * Writes nothing unless the request is non-null and has tndebug set. The debug map is created
     * and stored on the response only when absent, so existing debug entries are kept.
     */
    public static void addExceptionToDebug(EntityRequest request, EntityResponseBasic response, Throwable t) {
        if (request != null && request.isTndebug()) {
            Map<String, Object> debug = response.getDebugInfo();
            if (debug == null) {
                debug = new HashMap<>();
                response.setDebugInfo(debug);
            }
            // Stores the full stack trace text under the key "exception", replacing any earlier
            // value under that key.
            debug.put("exception", ExceptionUtils.getStackTrace(t));
        }
    }

    /**
     * Assumes response.getStatus() is non-null, since code and message are written onto that
     * existing object rather than a new one.
     */
    public static void handleErrorResponse(EntityRequest request, EntityResponseBasic response, Throwable t) {
        // Logging happens before the null-response check, so the throwable is printed even when
        // there is no response to update.
        if (t != null) {
            System.err.println("Search Exception:" + (t.getMessage()));
            t.printStackTrace();
        }
        if (response == null) {
            return;
        }
        // An EntityException supplies its own code and message. The request and timeout exceptions
        // map to fixed statuses. Anything else, including a null throwable, falls through to
        // INTERNAL_SERVER_ERROR.
        if (t instanceof EntityException) {
            response.getStatus().setCode(((EntityException)t).getStatus());
            response.getStatus().setMessage((t.getMessage()));
        } else if (t instanceof InvalidRequestException) {
            response.getStatus().setCode(EntityServiceStatus.INVALID_REQUEST.getStatusCode());
            response.getStatus().setMessage(EntityServiceStatus.INVALID_REQUEST.name());
        } else if (t instanceof SearchFlowTimeoutException) {
            response.getStatus().setCode(EntityServiceStatus.SERVICE_TIMEOUT_ERROR.getStatusCode());
            response.getStatus().setMessage(EntityServiceStatus.SERVICE_TIMEOUT_ERROR.name());
        } else {
            response.getStatus().setCode(EntityServiceStatus.INTERNAL_SERVER_ERROR.getStatusCode());
            response.getStatus().setMessage(EntityServiceStatus.INTERNAL_SERVER_ERROR.name());
        }
        addExceptionToDebug(request, response, t);
    }

    /**
     * For calls that produced no response, the caller gets an empty search response whose status
     * already reports INTERNAL_SERVER_ERROR.
     */
    public static EntitySearchResponse handelNullSearchResponse() {
        EntitySearchResponse response = new EntitySearchResponse();
        handelNullResponse(response);
        return response;
    }
    
    public static EntityDetailResponse handelNullDetailResponse() {
        EntityDetailResponse response = new EntityDetailResponse();
        handelNullResponse(response);
        return response;
    }
    
    public static EntitySuggestionResponse handelNullSuggestionResponse() {
        EntitySuggestionResponse response = new EntitySuggestionResponse();
        handelNullResponse(response);
        return response;
    }
    
    public static EntityWordSuggestionResponse handelNullWordSuggestionResponse() {
        EntityWordSuggestionResponse response = new EntityWordSuggestionResponse();
        handelNullResponse(response);
        return response;
    }
    
    /**
     * Relies on a newly constructed response already holding a non-null status object.
     */
    private static void handelNullResponse(EntityResponseBasic response) {
        response.getStatus().setCode(EntityServiceStatus.INTERNAL_SERVER_ERROR.getStatusCode());
        response.getStatus().setMessage(EntityServiceStatus.INTERNAL_SERVER_ERROR.name());
    }
}

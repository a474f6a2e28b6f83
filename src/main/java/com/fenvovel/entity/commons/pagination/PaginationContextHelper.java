package com.fenvovel.entity.commons.pagination;

import com.fenvovel.entity.service.commons.v4.datatypes.PageType;
import com.fenvovel.entity.service.model.json.EntityJsonConverter;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Paging context of a search: the request of the neighbouring page, as JSON in URL-safe Base64. A search that carries such a context replaces its request with the decoded one.
 */
public class PaginationContextHelper {
    /**
     * The context of the previous or next page, or null when there is no such page: no next page
     * unless the response says it has more results, no previous page from offset 0.
     */
    public static String encodeContext(EntitySearchRequest request, EntitySearchResponse response, PageType pageType) {
        if (request == null || response == null || pageType == null) {
            return null;
        }
        int offset = Math.max(request.getOffset(), 0);
        int pageSize = request.getLimit();
        if (pageSize <= 0) {
            pageSize = response.getResults() == null ? 0 : response.getResults().size();
        }
        if (pageSize <= 0) {
            return null;
        }
        int pageOffset;
        if (pageType == PageType.NextPage) {
            if (!response.isHasMore()) {
                return null;
            }
            pageOffset = offset + pageSize;
        } else {
            if (offset == 0) {
                return null;
            }
            pageOffset = Math.max(offset - pageSize, 0);
        }
        EntitySearchRequest pageRequest = EntityJsonConverter.fromJson(EntityJsonConverter.toJson(request),
                EntitySearchRequest.class);
        pageRequest.setContext(null);
        pageRequest.setRequestId(null);
        pageRequest.setApiConfiguration(null);
        pageRequest.setOffset(pageOffset);
        pageRequest.setLimit(pageSize);
        String json = EntityJsonConverter.toJson(pageRequest);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    public static EntitySearchRequest decodeContext(String context) {
        String json = new String(Base64.getUrlDecoder().decode(context.trim()), StandardCharsets.UTF_8);
        return EntityJsonConverter.fromJson(json, EntitySearchRequest.class);
    }
}

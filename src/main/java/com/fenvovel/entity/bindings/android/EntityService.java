/*
 * Declares the contract of an entity service. Thirteen operations each take a typed request from
 * the v4 model package plus an EntityServiceContext and return a matching response type, and
 * version takes no arguments. No method declares a throws clause, so implementations cannot throw
 * the checked EntityException from these methods and must report failures some other way.
 */
package com.fenvovel.entity.bindings.android;

import com.fenvovel.entity.service.model.v4.EntityActionReportingRequest;
import com.fenvovel.entity.service.model.v4.EntityActionReportingResponse;
import com.fenvovel.entity.service.model.v4.EntityCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityCategoryResponse;
import com.fenvovel.entity.service.model.v4.EntityDetailRequest;
import com.fenvovel.entity.service.model.v4.EntityDetailResponse;
import com.fenvovel.entity.service.model.v4.EntityDiscoverBrandRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverBrandResponse;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryRequest;
import com.fenvovel.entity.service.model.v4.EntityDiscoverCategoryResponse;
import com.fenvovel.entity.service.model.v4.EntityDtsFilterRequest;
import com.fenvovel.entity.service.model.v4.EntityDtsFilterResponse;
import com.fenvovel.entity.service.model.v4.EntityDtsRequest;
import com.fenvovel.entity.service.model.v4.EntityDtsResponse;
import com.fenvovel.entity.service.model.v4.EntityExitSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityExitSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchRequest;
import com.fenvovel.entity.service.model.v4.EntityGroupSearchResponse;
import com.fenvovel.entity.service.model.v4.EntityRgcRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionResponse;
import com.fenvovel.entity.service.model.v4.EntityVersionResponse;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionResponse;

/**
 * The context is passed on each call rather than held by the interface, so one implementation can
 * serve calls made with different contexts.
 */
public interface EntityService {
    EntitySuggestionResponse suggestions(EntitySuggestionRequest request, EntityServiceContext context);

    EntitySearchResponse search(EntitySearchRequest request, EntityServiceContext context);

    EntityWordSuggestionResponse wordSuggestion(EntityWordSuggestionRequest request, EntityServiceContext context);

    EntityDetailResponse detail(EntityDetailRequest request, EntityServiceContext context);

    /**
     * Shares EntityDetailResponse with detail, so both results can be handled by the same code,
     * though each takes its own request type.
     */
    EntityDetailResponse rgc(EntityRgcRequest request, EntityServiceContext context);

    EntityCategoryResponse categories(EntityCategoryRequest request, EntityServiceContext context);

    EntityGroupSearchResponse groupSearch(EntityGroupSearchRequest request, EntityServiceContext context);

    EntityActionReportingResponse action(EntityActionReportingRequest request, EntityServiceContext context);

    EntityDtsResponse drivingSearch(EntityDtsRequest request, EntityServiceContext context);

    /**
     * Takes and returns filter-specific types rather than the EntityDtsRequest and
     * EntityDtsResponse used by drivingSearch.
     */
    EntityDtsFilterResponse drivingFilterSearch(EntityDtsFilterRequest request, EntityServiceContext context);

    EntityExitSearchResponse exitSearch(EntityExitSearchRequest request, EntityServiceContext context);

    /**
     * discoverCategory and discoverBrand each have their own request and response types, so
     * neither accepts the other's request.
     */
    EntityDiscoverCategoryResponse discoverCategory(EntityDiscoverCategoryRequest request, EntityServiceContext context);

    EntityDiscoverBrandResponse discoverBrand(EntityDiscoverBrandRequest request, EntityServiceContext context);

    /**
     * The only operation with no request or context, so its result cannot depend on per-call input
     * passed through this interface.
     */
    EntityVersionResponse version();
}

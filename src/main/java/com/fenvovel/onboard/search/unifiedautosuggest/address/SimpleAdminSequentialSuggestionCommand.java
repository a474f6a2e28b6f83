/*
 * Runs admin-area suggestions from the raw query as a cascade of TaggedAdminSuggestionCommand runs
 * on the geocoder: CITY, COUNTY, LOCALITY, NEIGHBOURHOOD, then POSTALCODE. Each step is gated by
 * the constructor's type list and the current region's admin policy, and builds a one-tag prefix
 * query marked local or global. doExecute keeps a running total and stops early. After CITY or
 * COUNTY it stops only when results exist and an allowed city or county suggestion has a name the
 * query prefix-matches above 0.8. After LOCALITY or NEIGHBOURHOOD it stops as soon as the total is
 * positive.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderSuggestionCommandPolicyFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.wordsuggestion.util.GeocodingUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.query.knowledge.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class SimpleAdminSequentialSuggestionCommand extends AbstractSuggestionCommand {

    /**
     * Threshold for hasNameMatchedAdmin; a score must be strictly greater, so exactly 0.8 does not
     * end the cascade.
     */
    private static final double PREFIX_ADMIN_NAME_MATCH_SCORE = 0.8;

    /**
     * In runAdminCommand an empty list allows every type. In hasNameMatchedAdmin an empty list
     * matches no suggestion, so the early exit after CITY or COUNTY never fires.
     */
    private List<Tag.TagType> adminTypeList;

    /**
     * Selects both the task type passed to the admin policy and the local flag set on every built
     * query.
     */
    private boolean isLocal = true;

    public SimpleAdminSequentialSuggestionCommand(List<Tag.TagType> adminTypeList, boolean local) {
        this.adminTypeList = adminTypeList;
        isLocal = local;
    }

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        // Cumulative across steps, so a count from an earlier type also satisfies later checks.
        // Example: CITY gives 2 results with no name match and COUNTY gives 0. The COUNTY check
        // still sees 2 and rescans names; if none match, LOCALITY runs. The return after LOCALITY
        // is then taken whatever LOCALITY's own count, so NEIGHBOURHOOD is never tried.
        int results = 0;

        // CITY
        results += runAdminCommand(requestWrapper, contextWrapper,
                responseWrapper, Tag.TagType.CITY);
        // Without the name check any city result would end the cascade; with it, city results
        // whose names don't prefix-match the query still let COUNTY run.
        if (results > 0 && hasNameMatchedAdmin(requestWrapper, contextWrapper)) {
            return;
        }

        // COUNTY
        results += runAdminCommand(requestWrapper, contextWrapper,
                responseWrapper, Tag.TagType.COUNTY);
        if (results > 0 && hasNameMatchedAdmin(requestWrapper, contextWrapper)) {
            return;
        }

        // LOCALITY
        results += runAdminCommand(requestWrapper, contextWrapper,
                responseWrapper, Tag.TagType.LOCALITY);
        if (results > 0) {
            return;
        }

        // NEIGHBOURHOOD
        results += runAdminCommand(requestWrapper, contextWrapper,
                responseWrapper, Tag.TagType.NEIGHBOURHOOD);
        if (results > 0) {
            return;
        }

        // POSTAL CODE
        results += runAdminCommand(requestWrapper, contextWrapper,
                responseWrapper, Tag.TagType.POSTALCODE);

    }

    /**
     * Reads every GEOCODER suggestion in the context, not just those from the last step. Only
     * CITY, TOPCITY and COUNTY suggestions supply names; other allowed types leave adminNames null
     * and are skipped.
     */
    private boolean hasNameMatchedAdmin(RequestWrapper<SuggestionRequest> requestWrapper,
                                        ContextWrapper<SuggestionContext> contextWrapper) {
        String query = requestWrapper.getRequest().getQuery();
        List<Suggestion> suggestions = contextWrapper.getContext().getSuggestionsByCompnent(Component.GEOCODER);
        for (Suggestion suggestion : suggestions) {
            Tag.TagType tagType = GeocodingUtils.getKnowledgeTagTypeForAdminEntity(suggestion.getAddress());
            if (!adminTypeList.contains(tagType)) {
                continue;
            }
            Set<String> adminNames = null;
            if (Tag.TagType.CITY.equals(tagType) || Tag.TagType.TOPCITY.equals(tagType)) {
                adminNames = GeocodingUtils.getCityNames(suggestion.getAddress());
            } else if (Tag.TagType.COUNTY.equals(tagType)) {
                adminNames = GeocodingUtils.getCountyNames(suggestion.getAddress());
            }
            if (CollectionUtils.isNotEmpty(adminNames)) {
                for (String adminName : adminNames) {
                    double score = Util.calculatePrefixMatchScore(query, adminName);
                    // Returns on the first name scoring above the threshold: a score of 0.9 ends
                    // the scan, 0.8 does not.
                    if (score > PREFIX_ADMIN_NAME_MATCH_SCORE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 without searching when a non-empty adminTypeList excludes the type or the region's
     * admin policy refuses it. Otherwise it returns runSuggestionCommand's count.
     */
    protected int runAdminCommand(RequestWrapper<SuggestionRequest> requestWrapper,
                                              ContextWrapper<SuggestionContext> contextWrapper,
                                              ResponseWrapper<SuggestionResponse> responseWrapper,
                                              Tag.TagType tagType) throws SearchFlowTimeoutException, SearchFlowException {
        if (CollectionUtils.isNotEmpty(adminTypeList) && !adminTypeList.contains(tagType)) {
            return 0;
        }
        // The policy receives getTaskType(), so local and global instances can be gated
        // differently for the same tag type.
        if (!GeocoderSuggestionCommandPolicyFactory.getAdminPolicy(Region.getCurrentRegion())
                .runAdmin(requestWrapper.getRequest(), contextWrapper.getContext(), getTaskType(), tagType)) {
            return 0;
        }
        FieldTaggedQuery fieldTaggedQuery = getFieldTaggedQuery(requestWrapper.getRequest(), tagType);
        TaggedAdminSuggestionCommand command = new TaggedAdminSuggestionCommand(fieldTaggedQuery);
        return runSuggestionCommand(command, requestWrapper, contextWrapper,
                responseWrapper, Component.GEOCODER);
    }

    /**
     * Unlike the street command, uses the raw query text, tags it as a prefix with score 0.0, and
     * passes true as the FieldTag flag.
     */
    FieldTaggedQuery getFieldTaggedQuery(SuggestionRequest request, Tag.TagType tagType) {
        List<FieldTag> fieldTagList = new ArrayList<>();
        Tag tag = new Tag(tagType, request.getQuery(), 0.0);
        tag.setPrefix(true);
        fieldTagList.add(new FieldTag(tag, true));
        FieldTaggedQuery fieldTaggedQuery =  new FieldTaggedQuery(fieldTagList);
        fieldTaggedQuery.setLocal(isLocal);
        return fieldTaggedQuery;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        return null;
    }

    @Override
    protected TaskType getTaskType() {
        if (isLocal) {
            return TaskType.LOCAL_ADMIN;
        } else {
            return TaskType.GLOBAL_ADMIN;
        }
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return null;
    }

    @Override
    protected Component getComponent() {
        return null;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        return 0;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException {
        return null;
    }
}

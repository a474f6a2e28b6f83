/*
 * Suggests top-level admin areas for the raw query by running one admin lookup per level, in the
 * order CITY, COUNTY, LOCALITY. doExecute decides from the current region's
 * GeocoderAdminSuggestionCommandPolicy whether to run at all. runTopAdminCommand filters each
 * level by the configured type list and, for local runs, by the policy's per-level check.
 * getFieldTaggedQuery builds the single-tag query that is passed to a TaggedAdminSuggestionCommand
 * through runSuggestionCommand with Component.GEOCODER. The remaining overrides return fixed
 * values.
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
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderAdminSuggestionCommandPolicy;
import com.fenvovel.onboard.search.unifiedautosuggest.address.policy.GeocoderSuggestionCommandPolicyFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class TopAdminSuggestionCommand extends AbstractSuggestionCommand {
    /**
     * Lists the levels this command may query; a null or empty list allows all three levels.
     */
    private List<Tag.TagType> adminTypeList;
    private boolean isLocal=true;
    public TopAdminSuggestionCommand(List<Tag.TagType> adminTypes,boolean local){
        this.adminTypeList =adminTypes;
        isLocal=local;
    }
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        GeocoderAdminSuggestionCommandPolicy policy= GeocoderSuggestionCommandPolicyFactory.getAdminPolicy(Region.getCurrentRegion());
        // A local command always proceeds. A non-local one runs only when the policy's
        // runGlobalTopAdmin agrees, and no per-level policy check follows in that case.
        if (isLocal||policy.runGlobalTopAdmin(requestWrapper.getRequest(),contextWrapper.getContext())){
            // The levels always run in this fixed order, whatever the earlier levels returned.
            runTopAdminCommand(requestWrapper,contextWrapper,responseWrapper, Tag.TagType.CITY);
            runTopAdminCommand(requestWrapper,contextWrapper,responseWrapper, Tag.TagType.COUNTY);
            runTopAdminCommand(requestWrapper,contextWrapper,responseWrapper, Tag.TagType.LOCALITY);
        }
    }

    protected int runTopAdminCommand(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper,Tag.TagType tagType) throws SearchFlowTimeoutException, SearchFlowException {
        // With adminTypes set to [CITY], the COUNTY and LOCALITY calls return 0 here without
        // building a query.
        if (CollectionUtils.isNotEmpty(adminTypeList)&&!adminTypeList.contains(tagType))
            return 0;
        GeocoderAdminSuggestionCommandPolicy policy= GeocoderSuggestionCommandPolicyFactory.getAdminPolicy(Region.getCurrentRegion());
        // The per-level runAdmin check, made with TaskType.TOP_ADMIN and the current level,
        // applies only to local commands.
        if (isLocal&&!policy.runAdmin(requestWrapper.getRequest(),contextWrapper.getContext(),TaskType.TOP_ADMIN,tagType)) {
            return 0;
        }
        FieldTaggedQuery fieldTaggedQuery =getFieldTaggedQuery(requestWrapper.getRequest(),tagType);
        // Returns whatever runSuggestionCommand returns for the geocoder sub-command, or 0 when a
        // check above skipped the level.
        return runSuggestionCommand(new TaggedAdminSuggestionCommand(fieldTaggedQuery),requestWrapper,contextWrapper,responseWrapper,Component.GEOCODER);
    }

    private FieldTaggedQuery getFieldTaggedQuery(SuggestionRequest request, Tag.TagType tagType) {
        List<FieldTag> fieldTags=new ArrayList<>();
        // The whole query text becomes one prefix tag of the requested type with 0.0 as its value,
        // so the query "berl" asked at CITY level yields a prefix CITY tag named "berl".
        Tag tag=new Tag(tagType,request.getQuery(),0.0);
        tag.setPrefix(true);
        fieldTags.add(new FieldTag(tag,true));
        FieldTaggedQuery fieldTaggedQuery=new FieldTaggedQuery(fieldTags);
        // The query takes this command's local flag and is marked popular.
        fieldTaggedQuery.setLocal(isLocal);
        fieldTaggedQuery.setPopular(true);
        return fieldTaggedQuery;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        return null;
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.TOP_ADMIN;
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

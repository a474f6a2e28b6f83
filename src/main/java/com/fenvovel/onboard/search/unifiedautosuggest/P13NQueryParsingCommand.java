/*
 * Adds tagged queries drawn from a user's personalization record to the suggestion context, so
 * later commands can use them. It runs only for cloud-mode requests with personalization enabled,
 * and never for word prediction. doExecute fetches the personal record from the personalization
 * service. It turns query preferences that the typed text prefixes, then category, brand and
 * entity preferences, into TaggedQuery objects. Each one is appended to the context in that order.
 */
package com.fenvovel.onboard.search.unifiedautosuggest;

import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.ParserSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedToken;
import com.fenvovel.search.commons.types.SearchComponent;
import com.fenvovel.search.personalization.PersonalizationService;
import com.fenvovel.search.personalization.data.P13NRequest;
import com.fenvovel.search.personalization.data.PersonalRecord;
import com.fenvovel.search.personalization.data.PersonalizationInfo;
import com.fenvovel.search.personalization.data.preference.BrandPreference;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;
import com.fenvovel.search.personalization.data.preference.QueryPreference;
import com.fenvovel.search.personalization.utils.P13NUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Keeps no fields; every call works only from the request and the context passed in.
 */
public class P13NQueryParsingCommand extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<SuggestionRequest> request,
                                ContextWrapper<SuggestionContext> context,
                                ResponseWrapper<SuggestionResponse> response) {

        SuggestionRequest uaReq = request.getRequest();
        SearchComponent searchComponent = uaReq.getSearchComponent();

        // Word prediction is checked first, so it skips even when cloud mode and personalization
        // are both on.
        if (null != searchComponent
                && searchComponent.equals(SearchComponent.WORDPREDICTION))
            return true;

        // Runs only when both flags are true. For example, cloud mode with personalization off is
        // skipped, and so is personalization on outside cloud mode.
        return !(uaReq.isCloudMode() && uaReq.isEnablePersonalization());
    }

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> request,
                             ContextWrapper<SuggestionContext> context,
                             ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {

        SuggestionRequest uaReq = request.getRequest();
        SuggestionContext ctx = context.getContext();

        List<TaggedQuery> persQueries = buildTaggedQuery(uaReq, ctx);
        // Each tagged query is appended to the context one at a time, in the order
        // buildTaggedQuery produced them.
        for (TaggedQuery query : persQueries) {
            ctx.addTaggedQuery(query);
        }

    }

    private List<TaggedQuery> buildTaggedQuery(SuggestionRequest uaReq, SuggestionContext uaCtx) {
        List<TaggedQuery> result = new ArrayList<TaggedQuery>();

        PersonalRecord personalRecord = getPersonalRecord(uaReq);
        // With no personalization service or no personal info, nothing is added to the context.
        if (personalRecord == null) {
            return result;
        }
        // The order here sets the order in the context: query preferences, then categories, brands
        // and entities.
        result.addAll(convertP13NQuery(uaReq, personalRecord));
        result.addAll(convertP13NCategory(personalRecord));
        result.addAll(convertP13NBrand(personalRecord));
        result.addAll(convertP13NEntity(uaReq, personalRecord));

        return result;
    }

    private List<TaggedQuery> convertP13NQuery(SuggestionRequest uaReq, PersonalRecord personalRecord) {
        List<TaggedQuery> result = new ArrayList<TaggedQuery>();

        List<QueryPreference> queryRecord = personalRecord.getQueryRecords();
        if (CollectionUtils.isEmpty(queryRecord)) {
            return result;
        }

        // Preferences are visited in the order P13NUtils returns after sorting by frequency. Only
        // those the typed text prefixes produce a query.
        for (Iterator iterator = P13NUtils.sortQueryPreferenceByFreq(queryRecord).iterator(); iterator.hasNext(); ) {
            QueryPreference queryPreference = (QueryPreference) iterator.next();
            if (!isQueryPrefix(uaReq, queryPreference)) {
                continue;
            }

            result.add(buildTaggedQuery(uaReq, queryPreference));
        }
        return result;
    }

    private boolean isQueryPrefix(SuggestionRequest uaReq, QueryPreference queryPreference) {
        String query = uaReq.getQuery();
        // The typed text must be a case-insensitive prefix of the stored query. Typing "sta" keeps
        // "Starbucks" and drops "coffee"; an empty typed query keeps every preference.
        return StringUtils.startsWithIgnoreCase(queryPreference.getQuery(), query);
    }

    private TaggedQuery buildTaggedQuery(SuggestionRequest uaReq, QueryPreference queryPreference) {
        TaggedQuery query = new TaggedQuery();
        TaggedToken taggedToken = new TaggedToken();
        // The original token is the typed text and the token is the full stored query.
        taggedToken.setOriginalToken(uaReq.getQuery());
        taggedToken.setToken(queryPreference.getQuery());
        // Marked as expanded only when the two differ beyond case: "sta" versus "Starbucks" is
        // expanded, while "STARBUCKS" versus "starbucks" is not.
        if (!StringUtils.equalsIgnoreCase(uaReq.getQuery(), queryPreference.getQuery())) {
            taggedToken.setTokenExpanded(true);
        }
        taggedToken.setTokenType(Tag.P13N_QUERY);
        query.addTaggedToken(taggedToken);
        query.setOriginalQuery(uaReq.getQuery());
        // The normalized query is the raw typed text, without lowercasing.
        query.setNormalizedQuery(uaReq.getQuery());
        query.setParserSource(ParserSource.P13N);
        query.setEntityType(Tag.P13N_QUERY);
        return query;
    }

    private List<TaggedQuery> convertP13NBrand(PersonalRecord personalRecord) {
        List<TaggedQuery> result = new ArrayList<TaggedQuery>();

        List<BrandPreference> brandRecord = personalRecord.getBrandRecords();
        if (CollectionUtils.isEmpty(brandRecord)) {
            return result;
        }

        // Unlike query preferences, brands are not filtered by the typed text. Every brand record
        // yields one chain query.
        for (BrandPreference brandPreference : brandRecord) {
            result.add(TaggedQueryHelper.buildChainQueryFromBrandPreference(brandPreference));
        }
        return result;
    }

    private List<TaggedQuery> convertP13NCategory(PersonalRecord personalRecord) {
        List<TaggedQuery> result = new ArrayList<TaggedQuery>();

        List<CategoryPreference> categoryRecord = personalRecord.getCategoryRecords();
        if (CollectionUtils.isEmpty(categoryRecord)) {
            return result;
        }

        // Likewise, every category record yields one category query, with no prefix filter.
        for (CategoryPreference categoryPreference : categoryRecord) {
            result.add(TaggedQueryHelper.buildCategoryQuery(categoryPreference));
        }
        return result;
    }

    private List<TaggedQuery> convertP13NEntity(SuggestionRequest uaReq,
                                                PersonalRecord personalRecord) {
        List<TaggedQuery> result = new ArrayList<TaggedQuery>();

        List<EntityPreference> entityRecord = personalRecord.getEntityRecords();
        if (CollectionUtils.isEmpty(entityRecord)) {
            return result;
        }

        for (EntityPreference entityPreference : entityRecord) {
            TaggedQuery taggedQuery = TaggedQueryHelper
                    .buildEntityQuery(entityPreference);

            // The entity builder may return null, and those records are skipped. Kept queries take
            // the typed text as their original query.
            if (null != taggedQuery) {
                taggedQuery.setOriginalQuery(uaReq.getQuery());
                result.add(taggedQuery);
            }
        }
        return result;
    }

    private PersonalRecord getPersonalRecord(SuggestionRequest uaReq) {
        // The personalization request copies the user id, query, location, locale, search mode and
        // search component from the suggestion request.
        P13NRequest p13NRequest = new P13NRequest();
        p13NRequest.setUserId(uaReq.getUserId());
        p13NRequest.setQuery(uaReq.getQuery());
        p13NRequest.setUserLocation(new GeoPoint(uaReq.getUserLat(), uaReq.getUserLon()));
        p13NRequest.setLocale(uaReq.getLocale());
        p13NRequest.setSearchMode(uaReq.getSearchMode());
        p13NRequest.setSearchComponent(uaReq.getSearchComponent());

        PersonalizationService personalizationService = ServiceFactory.getPersonalizationService();
        if (null == personalizationService) {
            return null;
        }
        PersonalizationInfo personalizationInfo = personalizationService.getPersonalizationInfo(p13NRequest);

        // Null when the service returns no info; otherwise whatever record the info holds.
        return personalizationInfo == null ? null : personalizationInfo.getPersonalRecord();
    }

}

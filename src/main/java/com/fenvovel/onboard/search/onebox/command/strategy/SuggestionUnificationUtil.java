/*
 * Turns cached autosuggest suggestions for a onebox request into TagCandidate objects or entity
 * Results, and splices them into the caller's candidate or result lists. Each suggestion first
 * passes checkSuggestionForInclusionInOnebox, which tests its type and task type and then its
 * precision, distance and importance. fromSuggestion then either uses the parsed tag query as it
 * is or, for ENTITY_ID queries, rebuilds tags from the suggestion's field-tagged terms.
 * setMatchedTerms must run before isPartialInput and createTagCandidateFromMatchedFieldTags,
 * because it writes the matched terms they read. Lists passed in are changed in place: entries are
 * inserted into or removed from them.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.datatypes.QueryFilter;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.onebox.unifiedautosuggest.Features;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.TagWithMatchedTerm;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.TagCandidateGroup;
import com.fenvovel.onboard.search.onebox.aggregation.Distance;
import com.fenvovel.onboard.search.onebox.aggregation.Importance;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceSearchHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.UnifiedSuggestionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static helpers; the only state touched lives in the lists and suggestion
 * objects that callers pass in.
 */
public class SuggestionUnificationUtil
{

    /**
     * Convert suggestion into tag candidate and insert to candidate list.
     */
    public static void unifySuggestionAsCandidate(RequestWrapper<OneboxRequest> requestWrapper,
                                                  ContextWrapper<OneboxContext> contextWrapper,
                                                  List<TagCandidate> candidates)
    {
        // Unified autosuggest must be enabled first.
        if (!requestWrapper.getRequest().isEnableUnification())
            return;

        // Only the first cached suggestion is considered here, and the result is null when it does
        // not qualify or cannot be built.
        TagCandidate sugCandidate = getSuggestionCandidate(requestWrapper,
                contextWrapper.getContext().getCachedSuggestions());
        // The same bound caps both the duplicate scan and the insertion index, so the suggestion
        // never lands beyond slot upperBound - 1.
        int upperBound = ExactPreferredUtils.getMaxCandidates(requestWrapper.getRequest());

        if (isSuggestionQualifiedAsCandidate(sugCandidate, candidates, upperBound))
        {
            insertSuggestCandidate(candidates, sugCandidate, upperBound);
            // The flag is set only when the suggestion was actually inserted, not merely built.
            requestWrapper.getRequest().setHasGoodSuggestionCandidate(true);
        }
    }

    /**
     * Builds a tag candidate from the first suggestion, if that suggestion qualifies.
     */
    public static TagCandidate getSuggestionCandidate(RequestWrapper<OneboxRequest> requestWrapper, List<Suggestion> suggestions)
    {
        // A null or empty suggestion list yields null, which isSuggestionQualifiedAsCandidate
        // treats as not qualified.
        if (CollectionUtils.isEmpty(suggestions)) return null;

        if (!checkSuggestionForInclusionInOnebox(suggestions.get(0), requestWrapper.getRequest()))
            return null;

        return fromSuggestion(suggestions.get(0), requestWrapper);
    }

    private static boolean isSuggestionQualifiedAsCandidate(TagCandidate sugCandidate,
                                                            List<TagCandidate> candidates, int upperBound)
    {
        if (sugCandidate == null) return false;

        try
        {
            // A candidate whose map form is empty carries no tags worth adding, and a
            // SearchFlowException from toMap is treated the same way.
            if (CollectionUtils.sizeIsEmpty(sugCandidate.toMap()))
            {
                return false;
            }
        }
        catch (SearchFlowException e)
        {
            return false;
        }

        // Only the slots ahead of the last allowed insertion point are checked; with upperBound 5,
        // indices 0 to 3 are scanned. If any of them reports isSuperSetAndValuesMatch against the
        // suggestion, inserting it would add nothing new.
        for (int i = 0; i < upperBound - 1 && i < candidates.size(); ++i)
        {
            TagCandidate candidate = candidates.get(i);
            if (candidate.isSuperSetAndValuesMatch(sugCandidate))
            {
                return false;
            }
        }
        return true;
    }

    private static void insertSuggestCandidate(List<TagCandidate> candidates, TagCandidate suggestCandidate, int upperBound)
    {
        int targetIndex;
        // Finds the first candidate with a "maxent" source that is not all exact match. The
        // suggestion test does not depend on the loop, so a suggestion below MediumExact never
        // breaks and targetIndex ends at candidates.size().
        for (targetIndex = 0; targetIndex < candidates.size(); ++targetIndex)
        {
            TagCandidate candidate = candidates.get(targetIndex);
            if (StringUtils.contains(candidate.getSource(), "maxent") && !candidate.isAllExactMatch()
                    && betterThanMediumExact(suggestCandidate))
            {
                break;
            }
        }
        // When the config allows it, the suggestion goes one slot later than the found position.
        if (OneboxConfig.canSkipSuggestionCandidate())
        {
            ++targetIndex;
        }
        // Clamps the index to the list end and to upperBound - 1. With size 6 and upperBound 4, a
        // found index 2 plus the skip gives min(3, min(6, 3)) = 3. A weak suggestion gives 7 and
        // is clamped to 3 as well.
        targetIndex = Math.min(targetIndex, Math.min(candidates.size(), upperBound - 1));

        candidates.add(targetIndex, suggestCandidate);
    }

    private static boolean betterThanMediumExact(TagCandidate candidate)
    {
        // Returns true only when features and precision are present and precision is at least
        // MediumExact; a null candidate, null features or null precision gives false.
        boolean result = true;
        if (candidate != null && candidate.getFeaturesFromSuggest() != null
                && candidate.getFeaturesFromSuggest().getPrecision() != null)
        {
            if (!candidate.getFeaturesFromSuggest().getPrecision().betterOrEquals(Precision.MediumExact))
            {
                result = false;
            }
        } else
        {
            result = false;
        }
        return result;
    }

    /**
     * convert suggestions into tagcandidates
     */
    public static List<TagCandidate> getSuggestionCandidates(RequestWrapper<OneboxRequest> requestWrapper,
                                                             ContextWrapper<OneboxContext> contextWrapper)
    {

        // Unlike getSuggestionCandidate, every qualifying suggestion is converted. The result is
        // null when nothing is cached, but an empty list when suggestions exist and none qualify.
        List<Suggestion> suggestions = contextWrapper.getContext().getCachedSuggestions();
        if (CollectionUtils.isEmpty(suggestions))
        {
            return null;
        }

        List<TagCandidate> candidates = new ArrayList<>();
        for (Suggestion suggestion : suggestions)
        {
            if (checkSuggestionForInclusionInOnebox(suggestion, requestWrapper.getRequest()))
                candidates.add(fromSuggestion(suggestion, requestWrapper));
        }
        return candidates;
    }

    private static boolean checkSuggestionForInclusionInOnebox(Suggestion suggestion, OneboxRequest request)
    {
        // A Place suggestion is only allowed if its first matched pattern has BRAND
        if (suggestion.getType() == Suggestion.SuggestionType.PLACE &&
                CollectionUtils.isNotEmpty(suggestion.getActualMatchedPatterns()) &&
                !suggestion.getActualMatchedPatterns().get(0).contains(Tag.BRAND))
        {
            // A PLACE suggestion with no matched patterns passes this rule, because the brand
            // check applies only to a non-empty pattern list.
            return false;
        }

        // If autosuggest fuzzy parses query as a category query, then the category name must be exact same as trim query
        if (suggestion.getTaskType() == TaskType.CATEGORY_QUERY
                && !StringUtils.equalsIgnoreCase(suggestion.getLabel(), StringUtils.trim(request.getQuery())))
        {
            return false;
        }

        // GROUPED_POI suggestions are rejected whatever their features are.
        if (suggestion.getTaskType() == TaskType.GROUPED_POI)
            return false;

        Features feature = suggestion.getFeatures();
        Distance distance = feature.getDistance();
        Precision precision = feature.getPrecision();
        // A missing importance is compared as NoResult in the rules below. Precision and distance
        // are used without null checks.
        Importance importance = feature.getImportance() == null ? Importance.NoResult : feature.getImportance();
        // Rule 1. Exact matched suggestion is always good enough.
        if (precision.betterOrEquals(Precision.Exact))
            return true;

        // Rule 2. MediumExact with good distance or IR is also good enough.
        if (precision.betterOrEquals(Precision.MediumExact) &&
                (distance.betterOrEquals(Distance.Medium) || importance.betterOrEquals(Importance.LessImportant)))
            return true;

        // Rule 3. Medium needs a near distance, or a far distance together with some importance.
        if (precision.betterOrEquals(Precision.Medium) &&
                (distance.betterOrEquals(Distance.MediumNear) ||
                        (distance.betterOrEquals(Distance.FarAway) && importance.betterOrEquals(Importance.LessImportant))))
        {
            // For example, Medium precision with MediumNear distance passes here whatever the
            // importance; FarAway distance also needs importance of at least LessImportant.
            return true;
        }

        // Anything that fits none of the three rules is rejected, including every precision below
        // Medium.
        return false;
    }

    /**
     * Convert suggestion into entity result and insert to results list.
     */
    public static void unifySuggestionAsResult(RequestWrapper<OneboxRequest> requestWrapper,
                                               ContextWrapper<OneboxContext> contextWrapper,
                                               List<TagCandidateGroup> candidateGroups, List<Result> results)
    {
        // Unified autosuggest must be enabled first.
        if (!requestWrapper.getRequest().isEnableUnification())
            return;

        // filterSuggestion removes entries from the list returned here, so the results built from
        // it see only the surviving suggestions.
        List<Suggestion> suggestions = contextWrapper.getContext().getCachedSuggestions();
        // When merging is blocked, no suggestion result is added, and candidate groups that came
        // from suggestions are removed so that no suggestion data reaches the output.
        if (canMergeSuggestion(results))
        {
            filterSuggestion(suggestions, requestWrapper);
            addEntityResultsFromSuggestion(results, suggestions, requestWrapper.getRequest());
        }
        else
        {
            filterSuggestionCandidate(candidateGroups);
        }
    }

    ///////////////////entity result related methods///////////////////
    private static void filterSuggestion(List<Suggestion> suggestions, RequestWrapper<OneboxRequest> requestWrapper)
    {
        if (CollectionUtils.isEmpty(suggestions))
        {
            return;
        }

        // Walks backwards so that removing index i does not shift the entries still to be visited.
        for (int i = suggestions.size() - 1; i >= 0; i--)
        {
            Suggestion sug = suggestions.get(i);
            if (ExactPreferredUtils.addressEngineIsTnGeoCoder(requestWrapper, sug) ||
                    ExactPreferredUtils.intentNotMatch(sug, requestWrapper.getRequest().getIntent()))
            {
                suggestions.remove(i);
            }
        }
    }

    private static void addEntityResultsFromSuggestion(List<Result> results, List<Suggestion> suggestions, OneboxRequest request)
    {
        // ResponseHelper builds a single Result from the filtered suggestions; a null result means
        // nothing is inserted.
        Result suggResult = ResponseHelper.createResult(suggestions, request);
        if (suggResult == null)
            return;
        int index = 0;
        for (Result result : results)
        {
            // The suggestion is placed before the first result whose precision is MediumFuzzy or
            // worse, that it strictly beats in precision, and that it matches or beats in distance
            // and importance. If result 0 fails this test and result 1 passes, the suggestion
            // takes index 1 and the old result 1 moves to index 2.
            if (Precision.MediumFuzzy.betterOrEquals(result.getPrecision()) &&
                            suggResult.getPrecision().better(result.getPrecision()) &&
                            suggResult.getDistance().betterOrEquals(result.getDistance()) &&
                            suggResult.getImportance().betterOrEquals(result.getImportance()))
                break;
            ++index;
        }
        // When no result meets the test, index equals results.size() and the suggestion is
        // appended.
        results.add(index, suggResult);
    }

    ///////////////////candidate related methods///////////////////
    public static <T extends TagCandidate> void filterSuggestionCandidate(List<T> candidates)
    {
        if (CollectionUtils.isEmpty(candidates)) return;
        for (int i = candidates.size() - 1; i >= 0; --i)
        {
            if (candidates.get(i).isSuggestionCandidate())
            {
                candidates.remove(i);
            }
        }
    }

    public static boolean canMergeSuggestion(List<Result> entityResults)
    {
        // With no entity results there is nothing to conflict with, so merging is allowed.
        if (CollectionUtils.isEmpty(entityResults)) return true;

        for (Result result : entityResults)
        {
            // Results without a complete place request and response cannot veto merging and are
            // skipped.
            if (result.getPlaceRequestWrapper() == null || result.getPlaceRequestWrapper().getRequest() == null
                    || result.getPlaceResponseWrapper() == null || result.getPlaceResponseWrapper().getResponse() == null)
                continue;

            PlaceSearchRequest request = result.getPlaceRequestWrapper().getRequest();
            PlaceSearchResponse response = result.getPlaceResponseWrapper().getResponse();

            // A single category-search result, or a result that PlaceSearchHelper marks as not
            // mergeable, blocks merging for the whole list.
            if (isCategorySearchResponse(response) || !PlaceSearchHelper.isMergeSuggestion(request, response))
                return false;
        }
        return true;
    }

    private static boolean isCategorySearchResponse(PlaceSearchResponse response)
    {
        if (CollectionUtils.isNotEmpty(response.getQueryFilter()))
        {
            for (QueryFilter queryFilter : response.getQueryFilter())
            {
                // One category query filter is enough to treat the whole response as a category
                // search.
                if (queryFilter.getType() == QueryFilter.QueryFilterType.category)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static TagCandidate fromSuggestion(Suggestion suggestion, RequestWrapper<OneboxRequest> requestWrapper)
    {
        // The suggestion's tag query is parsed first. Non-entity queries are used as parsed;
        // entity queries are rebuilt from field terms only when the first matched pattern is
        // valid, and otherwise the candidate stays null.
        TagCandidate sugCandidate = TagCandidate.fromString(suggestion.getTagQuery());
        TagCandidate candidate = null;

        if (!isEntitySuggestion(sugCandidate))
        {
            candidate = sugCandidate;
        }
        else if (validateSuggestion(suggestion))
        {
            // Must run before isPartialInput and createTagCandidateFromMatchedFieldTags, which
            // read the matched terms it writes.
            setMatchedTerms(suggestion);

            // When every typed term is a prefix of its matched term, the completed words are used,
            // unless the task type is a chain or category one, in which case the original terms
            // are kept.
            if (isPartialInput(suggestion) && !isChainCategoryLabel(suggestion))
            {
                candidate = createTagCandidateFromMatchedFieldTags(suggestion.getUnifiedFieldTaggedTermList());
            }
            else
            {
                candidate = createTagCandidateFromOrginialFieldTags(suggestion.getUnifiedFieldTaggedTermList());
            }

            if (candidate != null)
            {
                // append the country when admin fields are present without one
                if (!candidate.isAdminEmpty() && StringUtils.isEmpty(candidate.getCountry()))
                {
                    // A candidate without a brand takes its country from the address's ISO3 name;
                    // a candidate with a brand takes the place's country.
                    if (candidate.isBrandEmpty())
                        candidate.addTags(suggestion.getAddress().getRichAddress().getCountry().getIso3Name(), TagCandidate.GEOCODER.COUNTRY.name());
                    else
                        candidate.addTags(suggestion.getPlace().getCountry(), TagCandidate.GEOCODER.COUNTRY.name());
                }

                // Stored so that betterThanMediumExact can later read the suggestion's precision
                // during insertion.
                candidate.setFeaturesFromSuggest(suggestion.getFeatures());
            }
        }

        // Every non-null candidate is tagged "autosuggest", including those taken directly from a
        // non-entity tag query.
        if (candidate != null)
            candidate.setSource("autosuggest");

        return candidate;
    }

    private static boolean validateSuggestion(Suggestion suggestion)
    {
        // The suggestion is valid only if its first matched pattern exists, is non-empty and has
        // no UNKNOWN tag. [BRAND, CITY] passes; [BRAND, UNKNOWN] fails.
        List<List<Tag>> matchPatterns = suggestion.getActualMatchedPatterns();
        if (CollectionUtils.isEmpty(matchPatterns))
        {
            return false;
        }

        List<Tag> tags = matchPatterns.get(0);
        if (CollectionUtils.isEmpty(tags))
        {
            return false;
        }

        for (Tag tag : tags)
        {
            if (tag == Tag.UNKNOWN)
            {
                return false;
            }
        }

        return true;
    }

    private static boolean isPartialInput(Suggestion suggestion)
    {
        // Returns true for an empty term list, since no term can fail the prefix test.
        for (TagWithMatchedTerm termWithTag : suggestion.getUnifiedFieldTaggedTermList())
        {
            if (!UnifiedSuggestionUtil.isPrefixMatch(termWithTag.getMatchedTerm(), termWithTag.getOriginalTerm()))
            {
                return false;
            }
        }

        return true;
    }


    private static boolean isChainCategoryLabel(Suggestion suggestion)
    {
        TaskType taskType = suggestion.getTaskType();

        // Exactly these four task types count as chain or category labels.
        switch (taskType){
            case CHAIN_LOCAL:
            case CHAIN_LABEL_LOCAL:
            case CATEGORY_LOCAL:
            case BRAND_CATEGORY_LOCAL_ALLFIELD:
                return true;
            default:
                return false;
        }
    }

    private static TagCandidate createTagCandidateFromOrginialFieldTags(List<TagWithMatchedTerm> unifiedFieldTags)
    {
        TagCandidate tagCandidate = new TagCandidate();

        // Each term adds its original text under the name of its first filtered tag. A single
        // empty original term makes the whole candidate null.
        for (TagWithMatchedTerm tagWithMatchedTerm : unifiedFieldTags)
        {
            if (StringUtils.isEmpty(tagWithMatchedTerm.getOriginalTerm()))
            {
                return null;
            }

            tagCandidate.addTags(tagWithMatchedTerm.getOriginalTerm(), tagWithMatchedTerm.getFilteredTags().get(0).name());
        }

        mergeTags(tagCandidate);

        return tagCandidate;
    }

    private static TagCandidate createTagCandidateFromMatchedFieldTags(List<TagWithMatchedTerm> unifiedFieldTags)
    {
        TagCandidate tagCandidate = new TagCandidate();

        // Same as the original-term builder but uses the matched terms. A term that
        // setMatchedTerms left empty because no result token matched makes the candidate null.
        for (TagWithMatchedTerm tagWithMatchedTerm : unifiedFieldTags)
        {
            if (StringUtils.isEmpty(tagWithMatchedTerm.getMatchedTerm()))
            {
                return null;
            }
            tagCandidate.addTags(tagWithMatchedTerm.getMatchedTerm(), tagWithMatchedTerm.getFilteredTags().get(0).name());
        }

        mergeTags(tagCandidate);

        return tagCandidate;
    }


    // Joins the names of consecutive entries that share the same tag.
    private static void mergeTags(TagCandidate tagCandidate)
    {
        // Joins only adjacent equal tags: tags [BRAND, BRAND, CITY] with names [a, b, c] become
        // [BRAND, CITY] with ["a b", "c"], while [CITY, STATE, CITY] stays unchanged. The tag and
        // name lists are read by the same index.
        List<String> newTags = new ArrayList<>();
        List<String> newNames = new ArrayList<>();

        for (int i = 0; i < tagCandidate.getTag().size(); i++)
        {
            String tag = tagCandidate.getTag().get(i);
            String name = tagCandidate.getName().get(i);

            if (newTags.isEmpty())
            {
                newTags.add(tag);
                newNames.add(name);
            }
            else
            {
                String lastTag = newTags.get(newTags.size() - 1);
                String lastName = newNames.get(newNames.size() - 1);

                if (StringUtils.equals(lastTag, tag))
                {
                    newNames.set(newNames.size() - 1, lastName + " " + name);
                }
                else
                {
                    newTags.add(tag);
                    newNames.add(name);
                }
            }
        }

        tagCandidate.setTag(newTags);
        tagCandidate.setName(newNames);
    }


    /**
     * Replaces each term's matched term with whole tokens from the suggestion's own field text
     * that start with the typed tokens. For example, input tokens [new, yo] against result tokens
     * [new, york] give "new york".
     */
    private static void setMatchedTerms(Suggestion suggestion)
    {
        List<TagWithMatchedTerm> tags = suggestion.getUnifiedFieldTaggedTermList();
        if (CollectionUtils.isEmpty(tags))
        {
            return;
        }

        Map<Tag, List<String>> tagTokensMap = getResultTokenMap(suggestion);
        // A null map, returned when the first pattern has an unsupported tag, leaves every matched
        // term as it was.
        if (tagTokensMap == null)
        {
            return;
        }

        for (int i = 0; i < tags.size(); i++)
        {
            TagWithMatchedTerm taggedTerm = tags.get(i);
            List<String> inputTokens = getTokens(taggedTerm.getOriginalTerm());
            // Tokens are looked up by the term's first filtered tag, so terms that share a tag
            // draw from one shared list.
            List<String> resultTokens = tagTokensMap.get(taggedTerm.getFilteredTags().get(0));

            StringBuilder builder = new StringBuilder();
            for (String inputToken : inputTokens)
            {
                // Each input token takes the first result token it prefixes. The removal makes
                // each result token usable once, even by a later term with the same tag; input
                // tokens with no match add nothing.
                Iterator<String> iter = resultTokens.iterator();
                while (iter.hasNext())
                {
                    String resultToken = iter.next();
                    if (resultToken.startsWith(inputToken))
                    {
                        builder.append(resultToken).append(" ");
                        iter.remove();
                        break;
                    }
                }
            }

            // Trims the trailing space; the term is empty if no input token matched.
            taggedTerm.setMatchedTerm(builder.toString().trim());
        }
    }

    private static Map<Tag, List<String>> getResultTokenMap(Suggestion suggestion)
    {
        // Only the first matched pattern is mapped. Text from repeated tags is added to one list
        // per tag, and a null text adds no tokens.
        List<Tag> tags = suggestion.getActualMatchedPatterns().get(0);
        Map<Tag, List<String>> tokens = new HashMap<>();

        for (Tag unifiedTag : tags)
        {
            String text = null;
            switch (unifiedTag) {
                case BRAND:
                    // BRAND reads only the place name; the other tags prefer the address component
                    // and, for most, fall back to a place field.
                    text = suggestion.getPlace().getName();
                    break;
                case DOOR:
                    if (suggestion.getAddress() != null &&
                            suggestion.getAddress().getAddress() != null &&
                            suggestion.getAddress().getAddress().getDoor() != null)
                    {
                        text = suggestion.getAddress().getAddress().getDoor().getOriginalName();
                    }
                    else if (suggestion.getPlace() != null && suggestion.getPlace().getDoorNum() != null)
                    {
                        text = suggestion.getPlace().getDoorNum();
                    }
                    break;
                case STREET:
                    if (suggestion.getAddress() != null)
                    {
                        text = suggestion.getAddress().getAddress().getStreet().getOriginalName();
                    }
                    else if (suggestion.getPlace() != null)
                    {
                        text = suggestion.getPlace().getStreet();
                    }
                    break;
                case XSTREET:
                    if (suggestion.getAddress() != null)
                    {
                        // XSTREET has no place fallback, so without an address it contributes no
                        // tokens.
                        text = suggestion.getAddress().getAddress().getXstreet().getOriginalName();
                    }
                    break;
                case NEIGHBOURHOOD:
                    if (suggestion.getAddress() != null && suggestion.getAddress().getAddress().getNeighbourhood() != null)
                    {
                        text = suggestion.getAddress().getAddress().getNeighbourhood().getOriginalName();
                    }
                    break;
                case LOCALITY:
                    if (suggestion.getAddress() != null && suggestion.getAddress().getAddress().getLocality() != null)
                    {
                        text = suggestion.getAddress().getAddress().getLocality().getOriginalName();
                    }
                    else if (suggestion.getPlace() != null)
                    {
                        text = suggestion.getPlace().getBuildUp();
                    }
                    break;
                case CITY:
                    if (suggestion.getAddress() != null && suggestion.getAddress().getAddress().getCity() != null)
                    {
                        text = suggestion.getAddress().getAddress().getCity().getOriginalName();
                    }
                    else if (suggestion.getPlace() != null)
                    {
                        text = suggestion.getPlace().getCity();
                    }
                    break;
                case COUNTY:
                    if (suggestion.getAddress() != null && suggestion.getAddress().getAddress().getCounty() != null)
                    {
                        text = suggestion.getAddress().getAddress().getCounty().getOriginalName();
                    }
                    else if (suggestion.getPlace() != null)
                    {
                        text = suggestion.getPlace().getCounty();
                    }
                    break;
                case STATE:
                    if (suggestion.getAddress() != null && suggestion.getAddress().getAddress().getState() != null)
                    {
                        text = suggestion.getAddress().getAddress().getState().getOriginalName();
                    }
                    else if (suggestion.getPlace() != null)
                    {
                        text = suggestion.getPlace().getState();
                    }
                    break;
                case ZIP:
                    if (suggestion.getAddress() != null && suggestion.getAddress().getAddress().getPostalcode() != null)
                    {
                        text = suggestion.getAddress().getAddress().getPostalcode().getOriginalName();
                    }
                    else if (suggestion.getPlace() != null)
                    {
                        text = suggestion.getPlace().getPostalcode();
                    }
                    break;
                case COUNTRY:
                    if (suggestion.getAddress() != null && suggestion.getAddress().getAddress().getCountry() != null)
                    {
                        // COUNTRY reads the plain name, while the other address components use
                        // their original names.
                        text = suggestion.getAddress().getAddress().getCountry().getName();
                    }
                    else if (suggestion.getPlace() != null)
                    {
                        text = suggestion.getPlace().getCountry();
                    }
                    break;
                default:
                    // Any other tag aborts the whole map with null rather than skipping that tag.
                    return null;
            }
            addTokens(tokens, unifiedTag, text);
        }

        return tokens;
    }


    private static void addTokens(Map<Tag, List<String>> tokens, Tag tag, String text)
    {
        // Creates the per-tag list on first use so that repeated tags extend the same list.
        List<String> tokenList = tokens.get(tag);
        if (tokenList == null)
        {
            tokenList = new ArrayList<>();
            tokens.put(tag, tokenList);
        }

        tokenList.addAll(getTokens(text));
    }

    private static List<String> getTokens(String text)
    {
        List<String> result = new ArrayList<>();
        // Null text gives an empty, mutable list.
        if (text == null)
        {
            return result;
        }

        try
        {
            // Tokenizes with the gram ICU analyzer. An IOException is printed and yields an empty
            // list instead of being thrown.
            result = TokenUtility.getTokens("fake", text, CommonAnalyzer.getGramICUAnalyzer());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean isEntitySuggestion(TagCandidate tagCandidate)
    {
        boolean isEntity = false;
        // A candidate counts as an entity when its tag list holds the ENTITY_ID name as a string.
        if (tagCandidate.getTag().contains(Tag.ENTITY_ID.name()))
        {
            isEntity = true;
        }

        return isEntity;
    }

}

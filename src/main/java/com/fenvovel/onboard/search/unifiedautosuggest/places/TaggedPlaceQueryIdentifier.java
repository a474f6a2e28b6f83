/*
 * Detects brand (chain) and category intent for tagged place suggestions and records the results
 * on the context's place query identifier. Only candidates from dictionary-based query
 * understanding that carry a brand are used. Each candidate's admin-free query is first matched
 * against chains by prefix, with an optional fuzzy fallback. Category matching runs only when
 * fewer chains than the tier's "enough" number were found. Categories are resolved through their
 * closest alias and filtered by label confidence. With strict admin enabled, each label gets the
 * candidate's admin names pasted in a language-dependent order and a TagQuery built from the bare
 * label.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.QueryLabelSimilarityHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.UnifiedSuggestionUtil;
import com.fenvovel.onboard.search.unifiedautosuggest.config.TierCommandConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class TaggedPlaceQueryIdentifier extends
    SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse> {

    /**
     * Maximum number of chains requested per candidate from the chain searcher.
     */
    private static final int RECALL_SIZE_CHAIN = 10;
    /**
     * Maximum number of categories requested per candidate from the category searcher.
     */
    private static final int RECALL_SIZE_CATEGORY = 10;

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> request,
                             ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response) throws SearchFlowException {
        SuggestionRequest suggestionRequest = request.getRequest();
        SuggestionContext suggestionContext = context.getContext();

        // Prefers the locale's language and falls back to the first primary language when the
        // locale has none. The value only chooses how admin names are pasted onto labels.
        String language = StringUtils.isNotEmpty(suggestionRequest.getLocale().getLanguage()) ?
            suggestionRequest.getLocale().getLanguage() :
            suggestionRequest.getLanguageContext().getPrimaryLanguages().get(0);

        // Without at least one dictionary-based candidate, the command records nothing and
        // returns.
        if (null != suggestionContext
                && null != suggestionContext.getDictBasedQueryUnderstanding()
                && null != suggestionContext.getDictBasedQueryUnderstanding()
                .getCandidateList()
                && suggestionContext.getDictBasedQueryUnderstanding()
                .getCandidateList().size() >= 1) {

            List<UnifiedSearchTermCandidate> candidates = suggestionContext.
                    getDictBasedQueryUnderstanding().getCandidateList();

            STimer.push("Tagged place chain identification");
            Set<BrandConfidence> chainConfidences = new HashSet<>();
            // Only candidates with a brand are searched, and the category pass below uses the same
            // filter.
            for (UnifiedSearchTermCandidate candidate : candidates) {
                if (candidate.hasBrand()) {
                    try {
                        String query = candidate.getQueryRemovedAdmin();
                        // Prefix search on the candidate's query with admin terms removed, asking
                        // for up to RECALL_SIZE_CHAIN chains and passing the fixed 0.5 argument.
                        List<BrandConfidence> confidences = SearcherFactory
                                .getChainSearcher().getBrandConfidenceByPrefix(
                                        query, suggestionContext.getLanguages(),
                                        RECALL_SIZE_CHAIN, 0.5);
                        // The fuzzy lookup is tried only when the prefix search found nothing. It
                        // works on the whole request rather than the admin-free query.
                        if (confidences.isEmpty() && isFuzzyChainSuggestEnabled()) {
                            confidences = SearcherFactory
                                    .getChainSearcher()
                                    .getBrandConfidenceByFuzzy(suggestionRequest,
                                            suggestionContext.getLanguages(),
                                            RECALL_SIZE_CHAIN, 0.5);
                        }

                        if (FeatureManager.isStrictAdmin()) {
                            for (BrandConfidence conf : confidences) {
                                // The bare label is saved before it is overwritten, because the
                                // TagQuery must carry the brand label without the pasted admin
                                // names.
                                String bestMathLabel = conf.getBestMatchLabel();
                                conf.setBestMatchLabel(
                                    pasteAdminToLabelByLanguage(language,conf.getBestMatchLabel(),candidate.getAdminTagList()));
                                conf.setLabelTagQuery(generateLabelTagQuery(candidate,bestMathLabel));
                            }
                        }
                        // Results from all candidates merge into one HashSet, so equal
                        // BrandConfidence objects found through several candidates are kept once.
                        chainConfidences.addAll(confidences);
                    } catch (Exception e) {
                        // Any failure in chain lookup aborts the whole command as a
                        // SearchFlowException.
                        throw new SearchFlowException(e,e.getMessage());
                    }
                }
            }
            STimer.pop();
            suggestionContext.getPlaceQueryIdentifier().addPartialBrandConf(
                    chainConfidences);

            // Once enough chains are found for the tier, category identification is skipped
            // entirely and no category confidences are added.
            if(chainConfidences.size() >= TierCommandConfig.getTierEnoughNumber()){
                return ;
            }

            STimer.push("Tagged place category identification");

            Set<CategoryConfidence> categoryConfidences = new HashSet<>();
            for (UnifiedSearchTermCandidate candidate : candidates) {
                if (candidate.hasBrand()) {
                    try {
                        String query = candidate.getQueryRemovedAdmin();

                        List<Category> categories = SearcherFactory
                                .getCategorySearcher().getPopularCategoryByAliasPrefix(
                                        query, suggestionContext.getLanguages(),5, RECALL_SIZE_CATEGORY);

                        STimer.push("category label verification");
                        for (Category category : categories) {
                            // A blank label means no alias matched or resolution failed, so the
                            // category is dropped.
                            String bestMatchLabel = getBestMatchCategoryLabel(query, category);

                            if (StringUtils.isBlank(bestMatchLabel)){
                                continue;
                            }

                            double categoryConfidence = getCategoryConfidence(query, bestMatchLabel);
                            double categoryLabelConfidence  = getCategoryLabelConfidence(query, bestMatchLabel);

                            // Languages that include "SZM" bypass the label-confidence floor. For
                            // example, a label confidence of 0.55 drops the category for languages
                            // ["en"] but keeps it when "SZM" is present.
                            if (suggestionContext != null && suggestionContext.getLanguages()!=null && !suggestionContext.getLanguages().contains("SZM") && categoryLabelConfidence < 0.6) {
                                continue;
                            }

                            TagQuery tagQuery = null;

                            if (FeatureManager.isStrictAdmin()) {
                                // As for chains, the TagQuery is built from the label before the
                                // admin names are pasted.
                                String labelWithoutAmd = bestMatchLabel;
                                bestMatchLabel = pasteAdminToLabelByLanguage(language,bestMatchLabel,candidate.getAdminTagList());
                                tagQuery = generateLabelTagQuery(candidate,labelWithoutAmd);
                            }

                            // Only a non-empty label produces a CategoryConfidence. It stores the
                            // entity confidence, the label confidence and the final, possibly
                            // admin-pasted, label.
                            if (bestMatchLabel.length() > 0) {
                                CategoryConfidence catConf = new CategoryConfidence(
                                        category, categoryConfidence);
                                catConf.setLabelConfidence(categoryLabelConfidence);
                                catConf.setBestMatchLabel(bestMatchLabel);
                                if(null != tagQuery) {
                                    catConf.setLabelTagQuery(tagQuery);
                                }
                                categoryConfidences.add(catConf);
                            }
                        }
                        STimer.pop();
                    } catch (Exception e) {
                        throw new SearchFlowException(e,e.getMessage());
                    }
                }
            }
            STimer.pop();
            suggestionContext.getPlaceQueryIdentifier().addPartialCategoryConf(
                    categoryConfidences);

        }else{
            return ;
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<SuggestionRequest> request,
                                ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> response){
        SuggestionRequest suggestionRequest = request.getRequest();
        SuggestionContext suggestionContext = context.getContext();
        // The command is skipped for queries shorter than the context's minimum query length.
        return suggestionContext.lessThanMinQueryLength(suggestionRequest.getQuery());
    }


    /**
     * Reads the fuzzy chain switch from config and treats a missing key or any read error as
     * disabled.
     */
    private boolean isFuzzyChainSuggestEnabled() {
        try {
            return SearchConfig.getConf().getBoolean(
                "enable.fuzzy.chain.unifiedauto");
        } catch (Exception e) {
            return false;
        }
    }

    protected double getCategoryConfidence(String query, String bestMatchLabel) {
        return QueryLabelSimilarityHelper.getEntitySuggestConfidence(query,
                bestMatchLabel);
    }

    protected double getCategoryLabelConfidence(String query, String bestMatchLabel) {
        return QueryLabelSimilarityHelper.getLabelSuggestConfidence(query,
                bestMatchLabel);
    }

    /**
     * Resolves the display label for a category: the closest alias, capitalized. Any exception
     * yields null, which the caller treats as no match.
     */
    private String getBestMatchCategoryLabel(String query, Category category) {
        String bestMatch;
        try {
            String matchAlias = getAliasMatch(query, category.getAliases());
            // When no alias matches and Region.is(Region.CN) holds, the category's acronym label
            // for the query is tried first.
            if (matchAlias == null && Region.is(Region.CN)) {
                String acroMatch = category.getAcronymCategoryLabel(query);
                bestMatch = acroMatch != null ? acroMatch : getAliasMatch(query,
                        category.getAliases());
            } else {
                // Outside that case, a null match stays null, since StringUtils.capitalize returns
                // null for null.
                bestMatch = StringUtils.capitalize(matchAlias);
            }
        } catch (Exception ignored) {
            bestMatch = null;
        }
        return bestMatch;
    }


    /**
     * Picks the alias that a normalized form of the query prefixes, case-insensitively, with the
     * smallest length surplus. Returns the raw alias term, or null if none match. Each normalized
     * query form is compared with each normalized alias form. For query "cof", "coffee" scores
     * 6-3=3 and "coffee shop" scores 11-3=8, so "coffee" wins. On ties the first alias found is
     * kept.
     */
    private String getAliasMatch(String query,
                                 Set<Category.CategoryAlias> aliases) throws IOException {
        int minDistance = Integer.MAX_VALUE;
        String bestMatch = null;
        List<String> unifiedQueries = SearchQueryNormalizer.getNormalizedTermList(query);
        for (Category.CategoryAlias alias : aliases) {
            // An exact-length match (distance 0) cannot be beaten, so the remaining aliases are
            // not examined.
            if (minDistance == 0) {
                break;
            }
            List<String> normalizedAliases = SearchQueryNormalizer.getNormalizedTermList(alias.term);
            for (String query1 : unifiedQueries) {
                String normalizedQuery = CategorySearcher
                        .normalizeCategoryQuery(query1);
                for (String normalizedAlias : normalizedAliases) {
                    normalizedAlias = CategorySearcher
                            .normalizeCategoryQuery(normalizedAlias);
                    if (StringUtils.startsWithIgnoreCase(normalizedAlias,
                            normalizedQuery)) {
                        // The surplus is measured against the raw query length, not the normalized
                        // one.
                        int currDistance = normalizedAlias.length()
                                - query.length();
                        if (currDistance < minDistance) {
                            minDistance = currDistance;
                            bestMatch = alias.term;
                        }
                    }
                }
            }
        }
        return bestMatch;
    }

    /**
     * Builds the displayed label with admin names. For Asian languages the admins come largest to
     * smallest, then the label, joined with spaces. For English the label comes first, then admins
     * smallest to largest, joined with commas. Any other language gets the label alone.
     */
    protected String pasteAdminToLabelByLanguage(String locale, String label, List<Tag> adminList) {
        List<String> adminSequence = new ArrayList<>();
        List<String> result = new ArrayList<>();
        result.addAll(adminSequence);
        char seperator = ' ';
        if (UnifiedSuggestionUtil.isAsianLanguage(locale)) {
            result.addAll(mergeAndOrderAdmin(adminList, UnifiedSuggestionUtil.PatternType.LARGE_TO_SMALL));
            result.add(label); //firstly add all admin, then add the name-part at last
        } else if (ACLanguage.parse(locale).equals(ACLanguage.ENGLISH)) {
            result.addAll(mergeAndOrderAdmin(adminList, UnifiedSuggestionUtil.PatternType.SMALL_TO_LARGE));
            // Inserting at index 0 puts the label ahead of the already-added admin names.
            result.add(0,label);
            seperator = ',';
        } else {
            result.add(label);
        }

        return UnifiedSuggestionUtil.join(seperator,result);
    }

    /**
     * Maps admin tags onto five fixed levels and returns them in the requested order. Levels with
     * no tag stay as empty strings, so the list always has five entries. An empty or null input,
     * or an unmatched pattern type, returns an empty list.
     */
    protected List<String> mergeAndOrderAdmin(List<Tag> adminList, UnifiedSuggestionUtil.PatternType type) {
        List<String> adminSequence = new ArrayList<>();
        if (CollectionUtils.isEmpty(adminList)) return adminSequence;//return empty
        // Tags are merged by role first. If several tags still share a type, the last one
        // processed wins.
        adminList = AdminCandidateGenerateHelper.mergeRole(adminList);

        String city = "", state="", country="", localtiy="", district="";
        for (Tag admin : adminList) {
            if (admin.getType().equals(Tag.TagType.CITY)) {
                city = StringUtils.capitalize(admin.getName());
            } else if (admin.getType().equals(Tag.TagType.STATE)) {
                state = StringUtils.capitalize(admin.getName());
            } else if (admin.getType().equals(Tag.TagType.COUNTRY)) {
                country = StringUtils.capitalize(admin.getName());
            } else if (admin.getType().equals(Tag.TagType.LOCALITY)) {
                localtiy = StringUtils.capitalize(admin.getName());
            } else if (admin.getType().equals(Tag.TagType.COUNTY)) {
                district = StringUtils.capitalize(admin.getName());
            }
        }
        if (type.equals(UnifiedSuggestionUtil.PatternType.LARGE_TO_SMALL)) {
            adminSequence = Arrays.asList(country, state, district, city, localtiy);
        } else if (type.equals(UnifiedSuggestionUtil.PatternType.SMALL_TO_LARGE)) {
            adminSequence = Arrays.asList(localtiy, city, district, state, country);
        }
        return adminSequence;
    }

    /**
     * Builds a structured TagQuery with the given label as brand and the candidate's raw,
     * uncapitalized admin names in their matching fields, including postal code. Returns null when
     * the candidate is null or has no brand.
     */
    protected TagQuery generateLabelTagQuery(UnifiedSearchTermCandidate candidate, String prefix) {
        TagQuery tagQuery = null;
        if (null != candidate && candidate.hasBrand()) {
            tagQuery = new TagQuery();
            tagQuery.setBrand(prefix);
            // Each tag type sets its own field, and a repeated type overwrites the earlier value.
            for (Tag adm : candidate.getAdminTagList()) {
                if (Tag.TagType.LOCALITY.equals(adm.getType())) {
                    tagQuery.setLocality(adm.getName());
                }
                if (Tag.TagType.CITY.equals(adm.getType())) {
                    tagQuery.setCity(adm.getName());
                }
                if (Tag.TagType.COUNTY.equals(adm.getType())) {
                    tagQuery.setCounty(adm.getName());
                }
                if (Tag.TagType.STATE.equals(adm.getType())) {
                    tagQuery.setState(adm.getName());
                }
                if (Tag.TagType.POSTALCODE.equals(adm.getType())) {
                    tagQuery.setZip(adm.getName());
                }
                if (Tag.TagType.COUNTRY.equals(adm.getType())) {
                    tagQuery.setCountry(adm.getName());
                }
            }
        }
        return tagQuery;
    }
}

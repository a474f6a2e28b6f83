/*
 * Tags a free-text address query with administrative roles and returns ranked tagging candidates
 * as address results. identify builds a QueryIdentifierContext from the request and calls
 * generateTaggingCandidate. That method first produces candidates for the context's country list.
 * It returns early when toStop accepts them, when the request is exact-only, or when the query is
 * a popular street. Otherwise it tries each implicit country with a spell-corrected query and, in
 * the NA region, with exact-place verification, adding to one shared list until toStop accepts it.
 * Both paths then move implicit-country tags to the end of each tag list, deduplicate, rank, add
 * an unknown candidate, rank again and trim low scores.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.AddressQueryIdentifer;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingAdjuster;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.ExtendCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTerm;
import com.fenvovel.query.knowledge.address.multifield.ExtendSearchTermCandidate;
import com.fenvovel.query.knowledge.address.street.PopularStreetIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierPolicy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;

public class OnboardAdminTagger implements AddressQueryIdentifer {

    /**
     * Built over the address admin index and the POI index for the current region; sniffs the
     * country and generates the main candidates.
     */
    ExtendAdminCandidateGenerator adminCandidateGenerator;
    /**
     * Read once at construction; field initializers run before the constructor body, so the value
     * is already set when the constructor passes it on.
     */
    Region region = Region.getCurrentRegion();
    /**
     * Works over the admin and POI indexes; it splits the query into search terms and checks
     * spelling and exact places.
     */
    ExtendCandidateGenerator extendCandidateGenerator;
    /**
     * Together with a region other than CN, this flag enables the spell-check pass in tryFuzzy.
     */
    boolean isSpellCheck = true;

    public OnboardAdminTagger() {
        this.adminCandidateGenerator = new ExtendAdminCandidateGenerator(AddressSearcherFactory.getAddressAdminSearcher().getIndexSearcher(), SearcherFactory.getPoiSearcher().getIndexSearcher(), region);
        this.extendCandidateGenerator = new ExtendCandidateGenerator(SearcherFactory.getAdminSearcher().getIndexSearcher(), SearcherFactory.getPoiSearcher().getIndexSearcher());
    }

    public OnboardAdminTagger(boolean isSpellCheck) {
        // The default constructor builds both generators before the spell-check flag is
        // overridden.
        this();
        this.isSpellCheck = isSpellCheck;
    }

    @Override
    public AddressIdentifyResponse identify(AddressIdentifyRequest request) {
        String query = request.getQuery();
        ArrayList<AddressQueryResult> results = new ArrayList<>();
        // The results list is always returned in the response, empty when nothing is tagged.
        populateAddressQueryResult(results, query, request);
        AddressIdentifyResponse response = new AddressIdentifyResponse();
        response.setResults(results);
        return response;
    }

    private void populateAddressQueryResult(List<AddressQueryResult> results, String query,
                                            AddressIdentifyRequest request) {
        GeoCode location = new GeoCode(request.getLat(), request.getLon());
        QueryIdentifierContext context = new QueryIdentifierContext(location,
                ACCountry.parse(request.getCountry()));
        context.setRequestLanguage(request.getLanguage());
        // The exact-only flag is stored as containsGoodWhat, which later forces the early return
        // and skips the spell-check and exact-place loop.
        context.setContainsGoodWhat(request.isExactOnly());
        context.setLocationContext(request.getLocationContext());
        try {
            List<TaggingCandidate> taggingCandidates = generateTaggingCandidate(location, context, query);

            if (CollectionUtils.isNotEmpty(taggingCandidates)) {
                List<AddressCandidate> addrCandidates = AddressTagHelper.
                        transformToAddressCandidate(taggingCandidates, true);
                if (CollectionUtils.isNotEmpty(addrCandidates)) {
                    results.addAll(addrCandidates);
                }
            }
        } catch (IOException exp) {
            //ignore
        }
    }

    public List<TaggingCandidate> generateTaggingCandidate(GeoCode location, QueryIdentifierContext context,
                                                           String query) throws IOException {
        // Without a requested country, nearby countries come from the location and the query may
        // name one; with a country, the list holds just that one.
        if (context.getRequestCountry() == null) {
            context.setNearbyCountryList(QueryIdentifierHelper.getNearbyCountry(location));
            adminCandidateGenerator.sniffCountryFromQuery(query, location, null, context);
        } else {
            context.setNearbyCountryList(Arrays.asList(context.getRequestCountry()));
        }

        List<TaggingCandidate> taggingCandidateList = adminCandidateGenerator.genTaggingCandidateListByCountryList(query,
                location, context);
        TaggingAdjuster.adjustCandidate(taggingCandidateList, context);
        // isGoodEnough decides whether the per-country refinement loop below runs at all.
        boolean isGoodEnough = toStop(taggingCandidateList, context.getNearbyCountries());
        if (context.isContainsGoodWhat()) {
            isGoodEnough = true;
        }

        // A popular street takes the early path even when no candidate is good enough.
        boolean isPopularStreet = PopularStreetIdentifier.getInstance().identifyPopularStreet(query);
        if (isGoodEnough || isPopularStreet) {
            normalize(taggingCandidateList);
            List<TaggingCandidate> taggingCandidatesAfterDedup = dedupTaggingCandidate(taggingCandidateList);
            Collections.sort(taggingCandidatesAfterDedup, ExtendAdminCandidateGenerator.TAGGING_CANDIDATES_RANKER);
            // Sorted first so the popular-street unknown candidate (score 0.2, tag score 0) goes
            // in ahead of the ranked list; the second sort then sets its final place.
            if (isPopularStreet) {
                taggingCandidatesAfterDedup.add(0, new TaggingCandidate(
                        Arrays.asList(new Tag(Tag.TagType.UNKNOWN, query, 0.)), 0.2));
            } else {
                ExtendAdminCandidateGenerator.addUnknown(taggingCandidatesAfterDedup, query, context);
            }

            Collections.sort(taggingCandidatesAfterDedup, ExtendAdminCandidateGenerator.TAGGING_CANDIDATES_RANKER);

            return removeLowScoreTagging(taggingCandidatesAfterDedup);
        }

        // Each country can add candidates to the shared list; the loop ends at the first country
        // after which toStop accepts the list.
        for (ACCountry country : context.getImplicitCountries()) {
            // isGoodEnough is false on every entry here, so the fuzzy pass depends only on
            // tryFuzzy.
            if (!isGoodEnough && tryFuzzy()) {
                List<ExtendSearchTerm> searchTerms = extendCandidateGenerator.identifySearchTermRole(query, location,
                        country, context, QueryIdentifierPolicy.SPELL_CHECK);
                List<TaggingCandidate> taggingCandidates;
                // Candidates are rebuilt only when the term list reports a fuzzy attempt.
                if (extendCandidateGenerator.hasTryFuzzy(searchTerms)) {
                    extendCandidateGenerator.verifySpellCheckTagsByFuzzyQuery(searchTerms, location);
                    for (ExtendSearchTerm term : searchTerms) {
                        if (term.spellCheckTerm != null) {
                            // The query is lowercased and the first match of the term is replaced,
                            // treated as a regular expression; with term "sna" and correction
                            // "san", "Sna Jose" becomes "san jose".
                            String spellCheckQuery = query.toLowerCase()
                                    .replaceFirst(term.getTerm(), term.spellCheckTerm);
                            taggingCandidates = adminCandidateGenerator.genTaggingCandidateList(spellCheckQuery, location,
                                    country, context);
                            if (CollectionUtils.isNotEmpty(taggingCandidates)) {
                                for (TaggingCandidate t : taggingCandidates) {
                                    if (CollectionUtils.isNotEmpty(t.getTagList())) {
                                        // A lone UNKNOWN tag gets its original spelling back as
                                        // its name, keeps the corrected text as its normalized
                                        // name, and is added without a score penalty.
                                        if (t.getTagList().size() == 1 && Tag.TagType.UNKNOWN
                                                .equals(t.getTagList().get(0).getType())) {
                                            Tag tag = t.getTagList().get(0);
                                            final String name = tag.getName();
                                            tag.setName(name.replaceFirst(term.spellCheckTerm, term.getTerm()));
                                            tag.setNormalizedName(name);
                                            taggingCandidateList.add(t);
                                        } else {
                                            // For city tags holding the correction, the original
                                            // spelling is restored and the score drops by 1 minus
                                            // similarity. For example, a similarity of 0.8 lowers
                                            // 1.0 to 0.8. The break adds each candidate at most
                                            // once.
                                            for (Tag tag : t.getTagList()) {
                                                if ((tag.getType().equals(Tag.TagType.TOPCITY) || tag.getType()
                                                .equals(Tag.TagType.CITY))
                                                        && tag.getName().contains(term.spellCheckTerm)) {
                                                    final String name = tag.getName();
                                                    tag.setName(name.replaceFirst(term.spellCheckTerm, term.getTerm()));
                                                    tag.setNormalizedName(name);
                                                    t.setScore(t.getScore() - (1. - term.similarity));
                                                    taggingCandidateList.add(t);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Only the first term that has a spell-check suggestion is used.
                            break;
                        }
                    }
                }

                isGoodEnough = toStop(taggingCandidateList, context.getNearbyCountries());
                if (isGoodEnough) {
                    // Stopping here also skips the exact-place step for this country.
                    break;
                }
            }

            List<ExtendSearchTerm> searchTerms = extendCandidateGenerator.identifySearchTermRole(query, location,
                    country, context, QueryIdentifierPolicy.NOT_SPELL_CHECK);
            // Exact-place verification needs more than one term and a first term that is not all
            // digits.
            if (searchTerms.size() > 1 && !StringUtils.isNumeric(searchTerms.get(0).getTerm())) {
                if (Region.is(Region.NA)) {
                    ExtendSearchTermCandidate searchTermCandidate = extendCandidateGenerator.verifyTagsByExactPlace(
                            query, searchTerms, location, country);
                    if (searchTermCandidate != null) {
                        List<TaggingCandidate> outTa = extendCandidateGenerator.generateAddressCandidate(searchTermCandidate, country);
                        if (CollectionUtils.isNotEmpty(outTa)) {
                            // Roles are merged and the candidates rescored for this country before
                            // they join the shared list.
                            normalizeTagging(outTa, country);
                            taggingCandidateList.addAll(outTa);
                        }
                    }
                }
            }

            isGoodEnough = toStop(taggingCandidateList, context.getNearbyCountries());
            if (isGoodEnough) {
                break;
            }
        }

        // Reached when the loop ends or toStop accepts the list; unlike the early path, an unknown
        // candidate is always added through addUnknown.
        normalize(taggingCandidateList);
        List<TaggingCandidate> dedupedCandidatelist = dedupTaggingCandidate(taggingCandidateList);
        Collections.sort(dedupedCandidatelist, ExtendAdminCandidateGenerator.TAGGING_CANDIDATES_RANKER);
        ExtendAdminCandidateGenerator.addUnknown(dedupedCandidatelist, query, context);
        Collections.sort(dedupedCandidatelist, ExtendAdminCandidateGenerator.TAGGING_CANDIDATES_RANKER);
        return removeLowScoreTagging(dedupedCandidatelist);
    }

    /**
     * Keeps candidates in their ranked order. A candidate that is good enough with no unknown
     * tags, or scores at least 1, is kept and turns on the cut-off. After that, the first score of
     * 0.01 or less drops it and everything after it. Scores 1.2, 0.5, 0.005, 0.3 keep 1.2 and 0.5.
     * Candidates before any high one are kept whatever their score.
     */
    private List<TaggingCandidate> removeLowScoreTagging(List<TaggingCandidate> insTaggingCan) {
        if (CollectionUtils.isEmpty(insTaggingCan)) {
            // Null or empty input is returned unchanged.
            return insTaggingCan;
        }

        List<TaggingCandidate> out = new ArrayList<>();

        boolean hasSuperHighScoreTagging = false;
        for (TaggingCandidate thisTagging : insTaggingCan) {
            if (thisTagging.isGoodEnough() && AdminCandidateGenerateHelper.noUnknown(thisTagging.getTagList())) {
                hasSuperHighScoreTagging = true;
                out.add(thisTagging);
            } else if (thisTagging.getScore() >= 1.) {
                hasSuperHighScoreTagging = true;
                out.add(thisTagging);
            } else if (hasSuperHighScoreTagging && thisTagging.getScore() <= 0.01d) {
                break;
            } else {
                out.add(thisTagging);
            }
        }
        return out;
    }

    /**
     * Moves every IMPLICIT_COUNTRY tag to the end of its tag list in place, keeping the order of
     * the other tags, so tag lists must be mutable. [COUNTRY, CITY, STREET] becomes [CITY, STREET,
     * COUNTRY].
     */
    private void normalize(List<TaggingCandidate> candidateList) {
        if (CollectionUtils.isNotEmpty(candidateList)) {
            for (TaggingCandidate t : candidateList) {
                List<Tag> tags = t.getTagList();
                int end = tags.size();
                for (int i = 0; i < end; i++) {
                    if ((tags.get(i)).getType() == Tag.TagType.IMPLICIT_COUNTRY) {
                        // A tag already in last place stays put.
                        if (i != tags.size() - 1) {
                            Tag tag = tags.get(i);
                            tags.remove(tag);
                            tags.add(tag);
                            // The next tag has shifted into slot i, so i is revisited. Lowering
                            // end keeps the moved tags from being visited again.
                            i--;
                            end--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes duplicate tagging candidates, keeping the first occurrence.
     */
    private List<TaggingCandidate> dedupTaggingCandidate(List<TaggingCandidate> candidates) {
        // Compares candidates with equals over every pair. The same list instance is returned when
        // there are no duplicates or fewer than two items, and a new list otherwise.
        if (candidates != null && candidates.size() > 1) {
            boolean[] isDup = new boolean[candidates.size()];
            for (int i = 0; i < isDup.length; i++) {
                isDup[i] = false;
            }
            boolean hasDulpicates = false;
            for (int i = 0; i < candidates.size() - 1; i++) {
                for (int j = i + 1; j < candidates.size(); j++) {
                    // Pairs with an already marked member are skipped, so each group of equal
                    // candidates keeps only its lowest index.
                    if (!isDup[i] && !isDup[j] && candidates.get(i).equals(candidates.get(j))) {
                        isDup[j] = true;
                        hasDulpicates = true;
                    }
                }
            }
            if (hasDulpicates) {
                List<TaggingCandidate> out = new ArrayList<>();
                for (int i = 0; i < candidates.size(); i++) {
                    if (!isDup[i]) {
                        out.add(candidates.get(i));
                    }
                }
                candidates = null;
                candidates = out;
            }
        }
        return candidates;
    }

    /**
     * Returns true at the first candidate that is good enough or, failing that, has exactly one
     * admin role with an acceptable unknown tag. A city candidate also qualifies when it has a
     * valid non-city role or an acceptable unknown, and a pattern cost below 1. A candidate with
     * no UNKNOWN tag counts as having an acceptable unknown. With several UNKNOWN tags, only the
     * last one's check decides.
     */
    private static boolean toStop(List<TaggingCandidate> taggingCandidates, Collection<ACCountry> countries) {
        if (CollectionUtils.isNotEmpty(taggingCandidates)) {
            for (TaggingCandidate t : taggingCandidates) {
                if (t.isGoodEnough()) {
                    return true;
                }

                boolean hasCity = false;
                boolean goodUnknown = true;
                boolean hasValidNonCity = false;
                List<Tag> tags = t.getTagList();
                for (Tag tag : tags) {
                    if (tag.getType() == Tag.TagType.CITY || tag.getType() == Tag.TagType.TOPCITY) {
                        hasCity = true;
                    } else if (tag.getType() == Tag.TagType.POSTALCODE || tag.isUnknown() || tag.isCountryTag()) {
                        ;
                    } else {
                        hasValidNonCity = true;
                    }

                    if (tag.getType() == Tag.TagType.UNKNOWN) {
                        // Each unknown tag triggers index lookups in isGoodUnknown.
                        goodUnknown = isGoodUnknown(tag.getName(), countries);
                    }
                }

                if (AdminCandidateGenerateHelper.adminRoleCount(tags) == 1 && goodUnknown) {
                    return true;
                } else if (hasCity && (hasValidNonCity || goodUnknown)) {
                    if (t.getPatternCost() < 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean tryFuzzy() {
        // Fuzzy spell checking runs only outside the CN region and only when the spell-check flag
        // is set.
        return Region.CN != this.region && isSpellCheck;
    }

    private void normalizeTagging(List<TaggingCandidate> candidates, ACCountry country) {
        for (TaggingCandidate candidate : candidates) {
            candidate.setTagList(AdminCandidateGenerateHelper.mergeRole(candidate.getTagList()));
            ExtendAdminCandidateGenerator.score(candidate, country);
        }
    }

    /**
     * Returns true when the name exactly matches a category label in the languages of the given
     * countries. It is also true when a chain id tagged with the name has at least one POI
     * document. Null or empty countries, and any exception, give false.
     */
    private static boolean isGoodUnknown(String unknownName, Collection<ACCountry> countries) {
        boolean isGoodUnknown = false;
        try {
            if (CollectionUtils.isNotEmpty(countries)) {
                Collection languages = PoiMultilangHelper.getLanguages(countries);
                CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();
                if (CollectionUtils.isNotEmpty(categoryLabelUnderstander.matchExactCategoryLabel(unknownName, languages))) { // category check
                    return true;
                }

                Set<String> chainIds = SearcherFactory.getChainSearcher().getChainIdByTagTerm(
                        Arrays.asList(unknownName), languages);
                if (CollectionUtils.isNotEmpty(chainIds)) { //Chain check
                    for (String chainId : chainIds) {
                        // A document frequency above zero means the POI index holds at least one
                        // document with that CHAIN_ID term.
                        if (SearcherFactory.getPoiSearcher().getIndexSearcher().getIndexReader().docFreq(
                                new Term("CHAIN_ID", chainId)) > 0) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return isGoodUnknown;
    }
}

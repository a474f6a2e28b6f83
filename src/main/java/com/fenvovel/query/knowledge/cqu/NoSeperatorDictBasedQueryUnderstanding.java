/*
 * Turns an address search query into ranked lists of role-tagged terms (city, locality, county,
 * state, street, cross street, door, brand) by matching admin names from a dictionary and then
 * classifying the text left over. parse picks a rule-based token splitter for the context and runs
 * ruleBasedTagging. It sorts the surviving candidates and, when there are any, stores the result
 * in a static cache keyed by query and location. A single-box query goes through the admin tagger,
 * and each admin candidate's leftover text is tried as street, brand, admin or a split street
 * pattern; a multi-box query builds alternatives per box and combines them into every cross
 * product. Each combination must pass the validator chosen by verifyCandidate before
 * populateTaggingResult keeps it, and the QueryIdentifierContext is shared mutable state that
 * earlier steps write and later steps read.
 */
package com.fenvovel.query.knowledge.cqu;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.onboard.commons.analyzers.langs.CommonAnalyzer;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.api.AddrSearchKey;
import com.fenvovel.onebox.parser.datatypes.MultiboxAdminType;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.address.multifield.Token;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class NoSeperatorDictBasedQueryUnderstanding {
    /**
     * Static, so every instance shares it. With maximumWeightedCapacity 100 and the library's
     * default weigher of one per entry, it holds at most 100 results and evicts the least recently
     * used when a new key goes past that. parse only writes to it, replacing any earlier result
     * stored under the same key.
     */
    private static Map<String, DictBasedQueryUnderstanding> queryUnderstandingCache = new ConcurrentLinkedHashMap.Builder<String, DictBasedQueryUnderstanding>().maximumWeightedCapacity(100L).build();
    private UnifiedSearchTermRoleIdentifier roleIdentifier;
    /**
     * Reassigned at the start of every parse call from that call's context and read by the three
     * detect methods, so they depend on parse having set it first; it is per instance, not per
     * call.
     */
    private IRuleBaseTokenSplitter ruleBaseTokenSplitter;

    public NoSeperatorDictBasedQueryUnderstanding(UnifiedSearchTermRoleIdentifier roleIdentifier) {
        this.roleIdentifier = roleIdentifier;
    }

    public DictBasedQueryUnderstanding parse(QueryIdentifierContext context) {
        ruleBaseTokenSplitter = RuleBaseTokenSplitterFactory.getRuleBaseTokenSplitter(context);

        DictBasedQueryUnderstanding result = new DictBasedQueryUnderstanding();
        try {

            // An IOException from tagging is swallowed below, so result keeps only what was set
            // before the failure, possibly no candidate list at all, and then nothing is cached.
            DictBasedTaggingResult dictBasedTaggingResult = this.ruleBasedTagging(context);
            // Holds the terms of the last candidate that passed verification, because
            // populateTaggingResult overwrites this list on every accepted candidate rather than
            // merging them.
            result.setExtendSearchTermList(dictBasedTaggingResult.getExtendSearchTermList());
            List<UnifiedSearchTermCandidate> candidates = new ArrayList();
            candidates.addAll(dictBasedTaggingResult.getTaggingCandidates());
            // Sorting works on this new list, so the order inside dictBasedTaggingResult is left
            // untouched.
            Collections.sort(candidates, UnifiedSearchTermCandidate.PATTERN_COMPARATOR);
            result.setCandidateList(candidates);
        } catch (IOException e) {
        }

        if (CollectionUtils.isNotEmpty(result.getCandidateList())) {
            // The key always uses count 0 and MultiboxAdminType.Unknown, so single- and multi-box
            // queries with the same text and point share one key; context.getLocation() must be
            // non-null when candidates exist.
            AddrSearchKey key = createAddrSearchKey(context.getQuery(), new GeoPoint(context.getLocation().getLatitude(), context.getLocation().getLongitude()), 0, MultiboxAdminType.Unknown);
            queryUnderstandingCache.put(key.getKey(), result);
        }

        return result;

    }

    public DictBasedTaggingResult ruleBasedTagging(QueryIdentifierContext context) throws IOException {
        // Queries split into several tagged boxes take the per-box path; only a single free-text
        // box goes through admin tagging of the whole query.
        if (!context.getTagQuery().isOneboxQuery()) {
            return ruleBasedTaggingForMultipleBox(context);
        }
        DictBasedTaggingResult result = new DictBasedTaggingResult();
        List<TaggingCandidate> baseMatchedCandidates = getAdminTaggingTaggingCandidate(context);
        // May append a whole-query UNKNOWN candidate, so the query is also tried as if no admin
        // name had matched it.
        baseMatchedCandidates = rewriteBaseCandidates(baseMatchedCandidates, context);

        // Each admin candidate can expand into several term lists, one per role found for its
        // leftover text, and each list is verified on its own.
        List<List<UnifiedSearchTerm>> baseAdminCandidateList = convertAdminTaggingCandidates2UnifiedSearchTerms(baseMatchedCandidates, context);
        for (List<UnifiedSearchTerm> baseCandidate : baseAdminCandidateList) {
            boolean verity = this.verifyCandidate(baseCandidate, context);
            if (verity) {
                this.populateTaggingResult(result, context, baseCandidate);
            }
        }
        return result;
    }

    private DictBasedTaggingResult ruleBasedTaggingForMultipleBox(QueryIdentifierContext context) throws IOException {
        DictBasedTaggingResult result = new DictBasedTaggingResult();
        // Saved because admin boxes overwrite the context query with their own text; it is put
        // back only after every combination has been verified.
        String currentQuery = context.getQuery();
        // Keys are 0, 1, 2 and so on with no gaps, because index only grows when an entry is put;
        // expandCandidate relies on that to fetch boxes by position.
        Map<Integer, List<List<UnifiedSearchTerm>>> eachBoxCandidate = new LinkedHashMap();
        int index = 0;
        Map<Tag, String> pairs = context.getTagQuery().getTagPairs();
        for (Map.Entry<Tag, String> entry : pairs.entrySet()) {
            List<TagType> tagTypeList = TagConverter.convertToMutipleKnowledgeTags(entry.getKey());
            String eachBoxQuery = entry.getValue();
            // Set before the box is matched, so code reading the token tag types from the context
            // sees this box's types; afterwards it is left holding the last box's types.
            context.setTokenTagTypeCandidateList(tagTypeList);
            // The tokens are used only in the street or brand branch, which reads the first
            // token's offsets and so needs at least one token.
            List<Token> tokenList = AdminCandidateGenerateHelper.getTokens("fake", eachBoxQuery, CommonAnalyzer.getKeywordAnalyzer());
            if (!tagTypeList.contains(TagType.STREET) && !tagTypeList.contains(TagType.BRAND)) {
                if (entry.getKey() == Tag.ADMIN) {
                    // From here the context query stays set to this box's text, also while later
                    // boxes are handled and while the combinations are verified and populated,
                    // until it is restored below.
                    context.setQuery(eachBoxQuery);
                    List<TaggingCandidate> baseMatchedCandidates = getAdminTaggingTaggingCandidate(context);
                    List<List<UnifiedSearchTerm>> baseAdminCandidateList = convertAdminTaggingCandidates2UnifiedSearchTerms(baseMatchedCandidates, context);
                    eachBoxCandidate.put(index++, baseAdminCandidateList);
                } else if (tagTypeList.size() == 1) {
                    List<UnifiedSearchTerm> ans = new ArrayList();
                    assignAdminRole2UnifiedSearchTerm(new com.fenvovel.query.knowledge.Tag(tagTypeList.get(0), eachBoxQuery, 0.0D), ans, context);
                    eachBoxCandidate.put(index++, Arrays.<List<UnifiedSearchTerm>>asList(ans));
                }
            } else {
                // The term's start is the box index and its length is 1, while the last two
                // arguments take the offsets of the box's first token.
                UnifiedSearchTerm unkownToken = new UnifiedSearchTerm(eachBoxQuery, eachBoxQuery, index, 1, tokenList.get(0).start, tokenList
                        .get(0).end);
                // Passing null means existInAdminUnifiedSearchTerms returns true for every admin
                // type, so no admin role is excluded for this box.
                eachBoxCandidate.put(index++, identifySearchTermRoleForUnknownToken(null, unkownToken, context));
            }
        }
        // Verification and populateTaggingResult read the context query, which is still the last
        // admin box's text if there was one, or the original query otherwise.
        for (List<UnifiedSearchTerm> baseCandidate : expandCandidate(eachBoxCandidate, context)) {
            boolean verity = this.verifyCandidate(baseCandidate, context);
            if (verity) {
                this.populateTaggingResult(result, context, baseCandidate);
            }
        }
        context.setQuery(currentQuery);
        return result;
    }

    private List<List<UnifiedSearchTerm>> expandCandidate(Map<Integer, List<List<UnifiedSearchTerm>>> data, QueryIdentifierContext context) {
        List<List<UnifiedSearchTerm>> result = new ArrayList();
        expandCandidate(data, new ArrayList(), result, 0);
        return result;
    }

    /**
     * Builds the cross product depth-first over boxes 0 to size-1. For example, box 0 with
     * [[A],[B]] and box 1 with [[C]] give [A,C] and [B,C]. With no boxes, index 0 equals size 0
     * and one empty combination is added.
     */
    private void expandCandidate(Map<Integer, List<List<UnifiedSearchTerm>>> data, List<UnifiedSearchTerm> current, List<List<UnifiedSearchTerm>> expand, int index) {
        if (index == data.size()) {
            // each call gets a list of its own, so the combination is kept as it is
            expand.add(current);
            return;
        }
        List<List<UnifiedSearchTerm>> each = data.get(index);
        // A box with no alternatives ends every branch here without adding anything, so the whole
        // expansion comes out empty; an empty inner list still passes through and simply adds no
        // terms.
        if (CollectionUtils.isNotEmpty(each)) {
            for (List<UnifiedSearchTerm> inner : each) {
                List<UnifiedSearchTerm> next = new ArrayList(current);
                next.addAll(inner);
                expandCandidate(data, next, expand, index + 1);
            }
        }
    }

    private List<List<UnifiedSearchTerm>> convertAdminTaggingCandidates2UnifiedSearchTerms(List<TaggingCandidate> baseMatchedCandidates, QueryIdentifierContext context) {

        // Empty or null input gives the shared immutable empty list, which callers only iterate.
        if (CollectionUtils.isEmpty(baseMatchedCandidates)) return Collections.EMPTY_LIST;
        List<List<UnifiedSearchTerm>> result = new ArrayList();
        for (TaggingCandidate adminMatchedCandidate : baseMatchedCandidates) {
            List<UnifiedSearchTerm> eachResult = new ArrayList();

            int adminRoleCount = AdminCandidateGenerateHelper.adminRoleCount(adminMatchedCandidate.getTagList());
            if (adminRoleCount > 0) {
                // Writes street and place index areas onto the context for this candidate; it must
                // run before identifySearchTermRoleForUnknownToken below, which reads them, and
                // the next candidate with admin roles overwrites them.
                setIndexAreaByAdmin(adminMatchedCandidate, context);
            }

            List<UnifiedSearchTerm> adminUnifiedSearchTermList = new ArrayList();
            for (com.fenvovel.query.knowledge.Tag tag : adminMatchedCandidate.getTagList()) {
                // Implicit country tags get no term, so they take up no offset space when the
                // positions of the following admin terms are worked out.
                if (tag.getType() == TagType.IMPLICIT_COUNTRY) {
                    continue;
                }
                assignAdminRole2UnifiedSearchTerm(tag, adminUnifiedSearchTermList, context);
            }

            String unknownQuery = AdminCandidateGenerateHelper.getUnknownSearchTerm(adminMatchedCandidate.getTagList());
            // With no leftover text the candidate is only its admin terms;
            // assignAdminRole2UnifiedSearchTerm may have dropped some tag types, so this can be an
            // empty list.
            if (StringUtils.isEmpty(unknownQuery)) {
                eachResult.addAll(adminUnifiedSearchTermList);
                result.add(getCopyOfCandidate(eachResult));
            } else {

                // The leftover text starts where the last admin term ends; for example, admin
                // terms ending at 8 give a start of 8, and with no admin terms it is 0.
                int unknownQueryStart = CollectionUtils.isEmpty(adminUnifiedSearchTermList) ? 0 : adminUnifiedSearchTermList.get(adminUnifiedSearchTermList.size() - 1).getEnd();

                // The position is the last occurrence of the leftover text in the current query,
                // or -1 if it does not appear; repeated text always resolves to the last copy.
                int pos = context.getQuery().lastIndexOf(unknownQuery);
                UnifiedSearchTerm unknownTerm = new UnifiedSearchTerm(unknownQuery, unknownQuery, unknownQueryStart, unknownQuery.length(), pos, pos + unknownQuery.length());

                List<List<UnifiedSearchTerm>> eachUnknownSearchTermList = identifySearchTermRoleForUnknownToken(adminUnifiedSearchTermList, unknownTerm, context);
                // If no role is found for the leftover text, this admin candidate adds nothing to
                // the result.
                for (List<UnifiedSearchTerm> item : eachUnknownSearchTermList) {

                    eachResult.addAll(adminUnifiedSearchTermList);
                    eachResult.addAll(item);
                    // The working list is reused and cleared for each role, so the stored
                    // candidate has to be a separate list built by getCopyOfCandidate.
                    result.add(getCopyOfCandidate(eachResult));
                    eachResult.clear();
                }
            }


        }
        return result;

    }

    private String normalizeUnknownQuery(String term, QueryIdentifierContext context) {
        // Removes every run of whitespace, for example "main st" becomes "mainst"; the context is
        // not used.
        return term.replaceAll("\\s+", "");

    }

    private List<UnifiedSearchTerm> getCopyOfCandidate(List<UnifiedSearchTerm> unifiedSearchTermList) {
        // Builds a new list of new terms made with the UnifiedSearchTerm copy constructor, so
        // later changes to the source list do not reach the copy.
        List<UnifiedSearchTerm> copy = new ArrayList(unifiedSearchTermList.size());
        for (int i = 0; i < unifiedSearchTermList.size(); ++i) {
            copy.add(new UnifiedSearchTerm(unifiedSearchTermList.get(i)));
        }

        return copy;
    }


    private void setIndexAreaByAdmin(TaggingCandidate adminMatchedCandidate, QueryIdentifierContext context) {
        Address address = new Address();
        for (com.fenvovel.query.knowledge.Tag tag : adminMatchedCandidate.getTagList()) {
            // When several tags share a type, the later tag overwrites the earlier one, and top
            // city fills the same city field as city.
            if (tag.getType() == TagType.CITY || tag.getType() == TagType.TOPCITY) {
                address.setCity(tag.getName());
            }
            if (tag.getType() == TagType.LOCALITY) {
                address.setLocality(tag.getName());
            }
            if (tag.getType() == TagType.COUNTY) {
                address.setCounty(tag.getName());
            }
            if (tag.getType() == TagType.STATE) {
                address.setState(tag.getName());
            }
        }
        if (context.getCurrentCountry() != null) {
            address.setCountry(context.getCurrentCountry().getIso3Name());
        }
        // Street index areas are read by the street prefix and exact checks during role
        // identification; the static areas are passed to PlaceTaggingValidator.
        context.setIndexAreaList(IndexAreaConfigHelper.getStreetIndexAreas(address, context.getCurrentCountry(), context.getLocation()));
        context.setPlaceIndexAreaList(IndexAreaConfigHelper.getStaticIndexAreas(address, context.getCurrentCountry(), context.getLocation()));

    }


    private void populateTaggingResult(DictBasedTaggingResult result, QueryIdentifierContext context, List<UnifiedSearchTerm> eachUnifiedSearchTermList) {
        List<UnifiedSearchTerm> extendList = new ArrayList(eachUnifiedSearchTermList.size());
        for (int i = 0; i < eachUnifiedSearchTermList.size(); ++i) {
            extendList.add(new UnifiedSearchTerm(eachUnifiedSearchTermList.get(i)));
        }

        // The candidate records the context query as it is at this point, which on the multi-box
        // path can be a box's text rather than the full query.
        UnifiedSearchTermCandidate termCandidate = new UnifiedSearchTermCandidate(extendList, context.getQuery(), context);
        result.addGoodCandidate(termCandidate);

        // Overwritten on every call, so the last accepted candidate wins.
        result.setExtendSearchTermList(extendList);
    }

    private boolean verifyCandidate(List<UnifiedSearchTerm> unifiedSearchTermList, QueryIdentifierContext context) {
        // The checks run in this order and only the first matching shape is validated. An empty
        // list counts as admin-only, and a list holding one street and one door term passes
        // isStreet, since door is not counted.
        if (isAdminOnly(unifiedSearchTermList)) {
            boolean verity = AdminTaggingValidator.checkMatch(unifiedSearchTermList, context);
            if (verity) return true;
        } else if (isStreet(unifiedSearchTermList)) {
            boolean verity = StreetTaggingValidator.checkMatch(unifiedSearchTermList, context);
            if (verity) return true;
        } else if (isBrand(unifiedSearchTermList)) {
            boolean verity = PlaceTaggingValidator.checkMatch(unifiedSearchTermList, context, context.getPlaceIndexAreaList());
            if (verity) return true;
        } else if (isXstreet(unifiedSearchTermList, context)) {
            boolean verity = StreetTaggingValidator.checkMatch(unifiedSearchTermList, context);
            if (verity) return true;
        } else if (isStreetPoi(unifiedSearchTermList, context)) {
            List<UnifiedSearchTerm> streetPart = new ArrayList<>();
            List<UnifiedSearchTerm> placePart = new ArrayList<>();
            // The street part is every term but the last, and the place part is the last two. For
            // example, [CITY, STREET, BRAND] gives [CITY, STREET] and [STREET, BRAND].
            for (int i = 0; i < unifiedSearchTermList.size() - 1; i++) {
                streetPart.add(unifiedSearchTermList.get(i));
            }
            for (int i = unifiedSearchTermList.size() - 2; i < unifiedSearchTermList.size(); i++) {
                placePart.add(unifiedSearchTermList.get(i));
            }
            boolean validateStreet = StreetTaggingValidator.checkMatch(streetPart, context);
            // The place validator runs only if the street part passed.
            boolean validatePlace = validateStreet && PlaceTaggingValidator.checkMatch(placePart, context, context.getPlaceIndexAreaList());
            if (validateStreet && validatePlace) {
                return true;
            }

        }
        // Any other mix, such as two streets or two brands without a cross street, always fails.
        return false;
    }

    private boolean isBrand(List<UnifiedSearchTerm> unifiedSearchTermList) {
        int countStreet = 0;
        int countBrand = 0;
        for (UnifiedSearchTerm unifiedSearchTerm : unifiedSearchTermList) {
            if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.STREET) {
                countStreet++;
            } else if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.BRAND) {
                countBrand++;
            }
        }
        // Every term must have an assigned tag here and in the other shape checks, or reading its
        // type fails.
        return countStreet == 0 && countBrand == 1;
    }

    private boolean isStreet(List<UnifiedSearchTerm> unifiedSearchTermList) {
        int countStreet = 0;
        int countBrand = 0;
        int countXStreet = 0;
        for (UnifiedSearchTerm unifiedSearchTerm : unifiedSearchTermList) {
            if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.STREET) {
                countStreet++;
            } else if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.BRAND) {
                countBrand++;
            } else if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.XSTREET) {
                countXStreet++;
            }
        }
        return countStreet == 1 && countBrand == 0 && countXStreet == 0;
    }

    private boolean isAdminOnly(List<UnifiedSearchTerm> unifiedSearchTermList) {
        int countStreet = 0;
        int countBrand = 0;
        int countXStreet = 0;
        for (UnifiedSearchTerm unifiedSearchTerm : unifiedSearchTermList) {
            if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.STREET) {
                countStreet++;
            } else if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.BRAND) {
                countBrand++;
            } else if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.XSTREET) {
                countXStreet++;
            }
        }
        return countStreet == 0 && countBrand == 0 && countXStreet == 0;
    }

    private boolean isStreetPoi(List<UnifiedSearchTerm> unifiedSearchTermList, QueryIdentifierContext context) {
        int countStreet = 0;
        int countBrand = 0;
        for (UnifiedSearchTerm unifiedSearchTerm : unifiedSearchTermList) {
            if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.STREET) {
                countStreet++;
            } else if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.BRAND) {
                countBrand++;
            }
        }

        return countStreet == 1 && countBrand == 1;
    }

    private boolean isXstreet(List<UnifiedSearchTerm> unifiedSearchTermList, QueryIdentifierContext context) {
        int countXstreet = 0;
        for (UnifiedSearchTerm unifiedSearchTerm : unifiedSearchTermList) {
            if (unifiedSearchTerm.getAssignedTag().getTagType() == TagType.XSTREET) {
                countXstreet++;
            }
        }

        // Any number of cross streets, even one, is enough.
        return countXstreet > 0;
    }


    private List<List<UnifiedSearchTerm>> identifySearchTermRoleForUnknownToken(List<UnifiedSearchTerm> adminUnifiedSearchTermList, UnifiedSearchTerm unifiedSearchTerm, QueryIdentifierContext context) {
        List<List<UnifiedSearchTerm>> eachResult = new ArrayList();
        // Decides the mode for every check below: prefix matching when the cursor is in this box,
        // exact matching otherwise.
        boolean isCursorInCurrentBox = DictBasedQueryDetectUtil.isCursorInCurrentBox(context);
        List<TagType> adminTagTypeList = Arrays.asList(TagType.CITY, TagType.LOCALITY, TagType.COUNTY, TagType.STATE);
        String originQuery = unifiedSearchTerm.getTerm();
        String noSpaceQuery = normalizeUnknownQuery(unifiedSearchTerm.getTerm(), context);
        try {

            // Each role that is allowed and matches adds its own single-term list, so one leftover
            // text can produce several alternatives.
            if (roleIdentifier.toIdentifyRole(TagType.STREET, context)) {
                boolean isValid = false;
                boolean isPrefix = false;
                if (isCursorInCurrentBox) {
                    isPrefix = true;
                    // The raw text is tried first and the whitespace-stripped text only if that
                    // fails, in both prefix and exact mode.
                    isValid = roleIdentifier.isStreetPrefixToken(unifiedSearchTerm.getTerm(), context.getIndexAreaList());
                    if (!isValid) {
                        isValid = roleIdentifier.isStreetPrefixToken(noSpaceQuery, context.getIndexAreaList());
                    }

                } else {
                    isValid = roleIdentifier.isStreetExactToken(unifiedSearchTerm.getTerm(), context.getIndexAreaList());
                    if (!isValid) {
                        isValid = roleIdentifier.isStreetExactToken(noSpaceQuery, context.getIndexAreaList());
                    }
                }
                if (isValid) {
                    UnifiedSearchTerm streetToken = new UnifiedSearchTerm(unifiedSearchTerm);

                    streetToken.setPrefix(isPrefix);
                    streetToken.addTagConfidence(new TagConfidence(TagType.STREET, 1.0D));
                    streetToken.setAssignedTag(new TagConfidence(TagType.STREET, 1.0D));
                    eachResult.add(Arrays.asList(streetToken));


                }

            }
            if (roleIdentifier.toIdentifyRole(TagType.BRAND, context)) {
                boolean isValid = false;
                boolean isPrefix = false;
                if (isCursorInCurrentBox) {
                    isPrefix = true;
                    isValid = roleIdentifier.isPlacePrefixToken(unifiedSearchTerm, context);
                    if (!isValid) {
                        // The place checks take the term object itself, so its text is swapped for
                        // the stripped form and restored below; later checks and the caller's term
                        // depend on that restoration.
                        unifiedSearchTerm.setTerm(noSpaceQuery);
                        isValid = roleIdentifier.isPlacePrefixToken(unifiedSearchTerm, context);
                    }
                } else {

                    isValid = roleIdentifier.isPlaceExactToken(unifiedSearchTerm, context);

                    if (!isValid) {
                        unifiedSearchTerm.setTerm(noSpaceQuery);
                        isValid = roleIdentifier.isPlaceExactToken(unifiedSearchTerm, context);
                    }
                }
                // restore the original term after trying the no-space variant
                unifiedSearchTerm.setTerm(originQuery);
                if (isValid) {
                    UnifiedSearchTerm brandToken = new UnifiedSearchTerm(unifiedSearchTerm);

                    brandToken.setPrefix(isPrefix);
                    brandToken.addTagConfidence(new TagConfidence(TagType.BRAND, 1.0D));
                    brandToken.setAssignedTag(new TagConfidence(TagType.BRAND, 1.0D));
                    eachResult.add(Arrays.asList(brandToken));
                }

            }

            // Admin roles are tried only with the raw text, with no whitespace-stripped retry.
            for (TagType tag : adminTagTypeList) {
                if (roleIdentifier.toIdentifyRole(tag, context)) {
                    boolean isValid = false;
                    boolean isPrefix = false;
                    if (isCursorInCurrentBox) {
                        isValid = roleIdentifier.isAdminPrefixToken(unifiedSearchTerm, tag);
                        isPrefix = true;
                    } else {
                        isPrefix = false;
                        isValid = roleIdentifier.isAdminExactToken(unifiedSearchTerm, tag);
                    }
                    // An admin role is kept only when the admin terms already matched contain no
                    // term of that type, so a second city, for example, is not added.
                    if (existInAdminUnifiedSearchTerms(adminUnifiedSearchTermList, tag) && isValid) {
                        UnifiedSearchTerm adminToken = new UnifiedSearchTerm(unifiedSearchTerm);
                        adminToken.setPrefix(isPrefix);
                        adminToken.addTagConfidence(new TagConfidence(tag, 1.0D));
                        adminToken.setAssignedTag(new TagConfidence(tag, 1.0D));
                        eachResult.add(Arrays.asList(adminToken));
                    }
                }
            }

            // The split patterns run only when the street role is allowed, and each split they
            // return becomes a two-term alternative.
            if (roleIdentifier.toIdentifyRole(TagType.STREET, context)) {

                List<List<UnifiedSearchTerm>> subStreetdoorCandidate = detectStreetDoorPattern(unifiedSearchTerm, context);
                if (CollectionUtils.isNotEmpty(subStreetdoorCandidate)) {
                    eachResult.addAll(subStreetdoorCandidate);
                }

                List<List<UnifiedSearchTerm>> subXstreetCandidate = detectXstreetPattern(unifiedSearchTerm, context);
                if (CollectionUtils.isNotEmpty(subXstreetCandidate)) {
                    eachResult.addAll(subXstreetCandidate);
                }

                List<List<UnifiedSearchTerm>> subStreetPoiCandidate = detectPoiInStreetPattern(unifiedSearchTerm, context);
                if (CollectionUtils.isNotEmpty(subStreetPoiCandidate)) {
                    eachResult.addAll(subStreetPoiCandidate);
                }
            }

        } catch (IOException e) {
            // A failure ends the search early, but the alternatives found before it are still
            // returned.
            e.printStackTrace();
        }
        return eachResult;

    }

    /**
     * Returns true when no term in the list has the given type and false as soon as one does; a
     * null or empty list gives true.
     */
    private boolean existInAdminUnifiedSearchTerms(List<UnifiedSearchTerm> adminUnifiedSearchTermList, TagType tag) {
        if (CollectionUtils.isNotEmpty(adminUnifiedSearchTermList)) {
            for (UnifiedSearchTerm term_ : adminUnifiedSearchTermList) {
                if (term_.getAssignedTag().getTagType() == tag) {
                    return false;
                }
            }
        }
        return true;
    }

    private void assignAdminRole2UnifiedSearchTerm(com.fenvovel.query.knowledge.Tag tag, List<UnifiedSearchTerm> adminUnifiedSearchTermList, QueryIdentifierContext context) {
        // Terms are packed end to end from name lengths, not looked up in the query text. For
        // example, a previous end of 5 and a name of length 3 give start 5 and end 8.
        int adminQueryStart = CollectionUtils.isEmpty(adminUnifiedSearchTermList) ? 0 : adminUnifiedSearchTermList.get(adminUnifiedSearchTermList.size() - 1).getEnd();

        int adminQueryEnd = adminQueryStart + tag.getName().length();

        UnifiedSearchTerm adminToken = new UnifiedSearchTerm(tag.getName(), tag.getName(), adminQueryStart, tag.getName().length(), adminQueryStart, adminQueryEnd);

        // Top city is stored as city; types other than these four produce no term and the list is
        // left unchanged.
        if (tag.getType() == TagType.CITY || tag.getType() == TagType.TOPCITY) {
            adminToken.addTagConfidence(new TagConfidence(TagType.CITY, 1.0D));
            adminToken.setAssignedTag(new TagConfidence(TagType.CITY, 1.0D));
            adminUnifiedSearchTermList.add(adminToken);
        } else if (tag.getType() == TagType.LOCALITY) {
            adminToken.addTagConfidence(new TagConfidence(TagType.LOCALITY, 1.0D));
            adminToken.setAssignedTag(new TagConfidence(TagType.LOCALITY, 1.0D));
            adminUnifiedSearchTermList.add(adminToken);
        } else if (tag.getType() == TagType.COUNTY) {
            adminToken.addTagConfidence(new TagConfidence(TagType.COUNTY, 1.0D));
            adminToken.setAssignedTag(new TagConfidence(TagType.COUNTY, 1.0D));
            adminUnifiedSearchTermList.add(adminToken);
        } else if (tag.getType() == TagType.STATE) {
            adminToken.addTagConfidence(new TagConfidence(TagType.STATE, 1.0D));
            adminToken.setAssignedTag(new TagConfidence(TagType.STATE, 1.0D));
            adminUnifiedSearchTermList.add(adminToken);
        }
    }

    /**
     * If any candidate has no admin role, the list is returned as is. Otherwise, including when it
     * is empty, a zero-confidence candidate tagging the whole query as UNKNOWN is appended in
     * place, so the list must accept additions.
     */
    private List<TaggingCandidate> rewriteBaseCandidates(List<TaggingCandidate> baseMatchedCandidates, QueryIdentifierContext context) {
        for (TaggingCandidate adminMatchedCandidate : baseMatchedCandidates) {
            if (AdminCandidateGenerateHelper.adminRoleCount(adminMatchedCandidate.getTagList()) == 0) {
                return baseMatchedCandidates;
            }
        }
        List<com.fenvovel.query.knowledge.Tag> adminTaggingList = new ArrayList();
        adminTaggingList.add(new com.fenvovel.query.knowledge.Tag(TagType.UNKNOWN, context.getQuery(), 0.0D));
        TaggingCandidate noMatchCandidate = new TaggingCandidate(adminTaggingList, 0.0D);
        baseMatchedCandidates.add(noMatchCandidate);
        return baseMatchedCandidates;
    }

    private List<TaggingCandidate> getAdminTaggingTaggingCandidate(QueryIdentifierContext context) throws IOException {
        OnboardAdminTagger onboardAdminTagger = new OnboardAdminTagger();

        // Defaults fill in fields the admin tagger reads: the request country becomes the only
        // nearby country when none is set.
        if (CollectionUtils.isEmpty(context.getNearbyCountries()) && context.getRequestCountry() != null) {
            context.setNearbyCountryList(Arrays.asList(new ACCountry[]{context.getRequestCountry()}));
        }

        if (StringUtils.isEmpty(context.getRequestLanguage())) {
            // If there is no locale, the empty language is written back unchanged.
            context.setRequestLanguage(context.getLocale() != null ? context.getLocale().getLanguage() : context.getRequestLanguage());
        }


        return onboardAdminTagger.generateTaggingCandidate(context.getLocation(), context, context.getQuery());
    }

    private List<List<UnifiedSearchTerm>> detectPoiInStreetPattern(UnifiedSearchTerm unifiedSearchTerm, QueryIdentifierContext context) throws IOException {
        // Each split is expected to hold at least two strings, the street piece first and the
        // place piece second.
        List<String[]> poiInStreetCandidateList = ruleBaseTokenSplitter.splitStreetBrand(unifiedSearchTerm.getTerm(), roleIdentifier, context);
        if (CollectionUtils.isEmpty(poiInStreetCandidateList)) return Collections.EMPTY_LIST;
        List<List<UnifiedSearchTerm>> result = new ArrayList();
        for (String[] candidate : poiInStreetCandidateList) {
            List<UnifiedSearchTerm> eachPoiInStreetCandidateList = reconstructUnifiedSearchTerms(unifiedSearchTerm, candidate, context);
            eachPoiInStreetCandidateList.get(0).addTagConfidence(new TagConfidence(TagType.STREET, 1.0D));
            eachPoiInStreetCandidateList.get(0).setAssignedTag(new TagConfidence(TagType.STREET, 1.0D));

            // Both pieces are marked as prefixes whether or not the cursor is in the box.
            eachPoiInStreetCandidateList.get(0).setPrefix(true);
            eachPoiInStreetCandidateList.get(1).setPrefix(true);


            eachPoiInStreetCandidateList.get(1).addTagConfidence(new TagConfidence(TagType.BRAND, 1.0D));
            eachPoiInStreetCandidateList.get(1).setAssignedTag(new TagConfidence(TagType.BRAND, 1.0D));

            result.add(eachPoiInStreetCandidateList);
        }
        return result;
    }

    private List<List<UnifiedSearchTerm>> detectXstreetPattern(UnifiedSearchTerm unifiedSearchTerm, QueryIdentifierContext context) throws IOException {
        List<String[]> splitList = ruleBaseTokenSplitter.splitXStreet(unifiedSearchTerm.getTerm(), roleIdentifier, context);
        if (CollectionUtils.isEmpty(splitList)) return Collections.EMPTY_LIST;
        List<List<UnifiedSearchTerm>> result = new ArrayList();
        for (String[] candidate : splitList) {
            List<UnifiedSearchTerm> eachXstreetInStreetCandidateList = reconstructUnifiedSearchTerms(unifiedSearchTerm, candidate, context);

            eachXstreetInStreetCandidateList.get(0).addTagConfidence(new TagConfidence(TagType.STREET, 1.0D));
            eachXstreetInStreetCandidateList.get(0).setAssignedTag(new TagConfidence(TagType.STREET, 1.0D));

            // Only the cross street piece is marked as a prefix; the street piece keeps the flag
            // from reconstruction.
            eachXstreetInStreetCandidateList.get(1).setPrefix(true);
            eachXstreetInStreetCandidateList.get(1).addTagConfidence(new TagConfidence(TagType.XSTREET, 1.0D));
            eachXstreetInStreetCandidateList.get(1).setAssignedTag(new TagConfidence(TagType.XSTREET, 1.0D));
            result.add(eachXstreetInStreetCandidateList);
        }
        return result;
    }

    /**
     * The first piece starts at the source term's start, while the second is found by its last
     * occurrence in the full context query. For example, query "main st 12" with a term starting
     * at 0 and split ["main st","12"] gives the street 0 to 7 and the second piece 8 to 10, or -1
     * if the piece is not found; the returned list is fixed-size.
     */
    private List<UnifiedSearchTerm> reconstructUnifiedSearchTerms(UnifiedSearchTerm unifiedSearchTerm, String[] candidate, QueryIdentifierContext context) {
        int streetTokenStart = unifiedSearchTerm.getStart();
        int streetTokenLength = candidate[0].length();
        int streetTokenEnd = unifiedSearchTerm.getStart() + candidate[0].length();
        UnifiedSearchTerm streetToken = new UnifiedSearchTerm(candidate[0], candidate[0], streetTokenStart, streetTokenLength, unifiedSearchTerm.getStart(), streetTokenEnd);
        int placeTokenStart = context.getQuery().lastIndexOf(candidate[1]);
        int placeTokenLength = candidate[1].length();
        UnifiedSearchTerm placeToken = new UnifiedSearchTerm(candidate[1], candidate[1], placeTokenStart, placeTokenLength, placeTokenStart, placeTokenStart + placeTokenLength);

        return Arrays.asList(new UnifiedSearchTerm[]{streetToken, placeToken});
    }

    private List<List<UnifiedSearchTerm>> detectStreetDoorPattern(UnifiedSearchTerm unifiedSearchTerm, QueryIdentifierContext context) throws IOException {
        // Text without a digit cannot hold a door number, so the splitter is not called.
        if (StringHelper.containNumber(unifiedSearchTerm.getTerm()) == false) {
            return Collections.EMPTY_LIST;
        }
        List<String[]> splitList = ruleBaseTokenSplitter.splitStreetDoor(unifiedSearchTerm.getTerm(), roleIdentifier, context);
        if (CollectionUtils.isEmpty(splitList)) return Collections.EMPTY_LIST;
        List<List<UnifiedSearchTerm>> result = new ArrayList();
        for (String[] candidate : splitList) {
            List<UnifiedSearchTerm> eachStreetDoorCandidateList = reconstructUnifiedSearchTerms(unifiedSearchTerm, candidate, context);
            eachStreetDoorCandidateList.get(0).addTagConfidence(new TagConfidence(TagType.STREET, 1.0D));
            eachStreetDoorCandidateList.get(0).setAssignedTag(new TagConfidence(TagType.STREET, 1.0D));

            eachStreetDoorCandidateList.get(1).addTagConfidence(new TagConfidence(TagType.DOOR, 1.0D));
            eachStreetDoorCandidateList.get(1).setAssignedTag(new TagConfidence(TagType.DOOR, 1.0D));

            result.add(eachStreetDoorCandidateList);

        }
        return result;
    }

    private static AddrSearchKey createAddrSearchKey(String query, GeoPoint location,
                                                     int count, MultiboxAdminType multiboxTagType) {
        return new AddrSearchKey(query, location, count, multiboxTagType);
    }
}

package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.TagConfidence;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * SearchCandidateExpander is responsible to expand search's combinations
 * It can generate all candidates which have validate tags sequence.
 * By default, the prefix tags wouldn't be expanded,
 * user is required explicitly call setExpandPrefix(true) to enable this feature
 */
public class SearchCandidateExpander {

    private static List<TagConfidence> DEFAULT_EXPAND_TAGCONF_LIST = new ArrayList<>();
    private static List<TagConfidence> NUMBERIC_EXPAND_TAGCONF_LIST = new ArrayList<>();
    private static List<Tag.TagType> DEFAULT_EXPAND_TAG_LIST = new ArrayList<>();
    private static List<Tag.TagType> NUMBERIC_EXPAND_TAG_LIST = new ArrayList<>();
    private static int MAX_EXPANSION = 1000;

    static {
        // tag types assigned to unknown prefix terms when prefix expansion is enabled
        DEFAULT_EXPAND_TAG_LIST = Arrays.asList(Tag.TagType.STREET, Tag.TagType.BRAND, Tag.TagType.CITY,
                                                Tag.TagType.STATE, Tag.TagType.LOCALITY, Tag.TagType.COUNTY);

        NUMBERIC_EXPAND_TAG_LIST = Arrays.asList(Tag.TagType.POSTALCODE);

        for (Tag.TagType type : DEFAULT_EXPAND_TAG_LIST) {
            DEFAULT_EXPAND_TAGCONF_LIST.add(new TagConfidence(type, 0.0));
        }

        for (Tag.TagType type : NUMBERIC_EXPAND_TAG_LIST) {
            NUMBERIC_EXPAND_TAGCONF_LIST.add(new TagConfidence(type, 0.0));
        }

    }

    private String query;
    /**
     * a list of search term termCandidate with tags
     */
    private List<UnifiedSearchTerm> candidate;
    // identify context for CQU module
    private QueryIdentifierContext context;

    // expand prefix of query
    private boolean expandPrefix = false;

    // If this set true, only the tag type get term match level(the term is matched by dictionary) would be included
    private boolean validateMatch = false;

    // If this is set true, only with admin role contains token
    // which has match with eds can be included
    private boolean validateAdminMatch = false;

    // maximum number of candidate expanded
    private int maxExpansion = MAX_EXPANSION;

    /**
     * constructor of SearchCandidateExpander
     *
     * @param query     the original query
     * @param candidate termCandidate to be further processed
     * @param context   CQU identify context
     */
    public SearchCandidateExpander(String query, List<UnifiedSearchTerm> candidate, QueryIdentifierContext context) {
        this.query = query;
        this.candidate = candidate;
        this.context = context;
    }

    public boolean isExpandPrefix() {
        return expandPrefix;
    }

    public void setExpandPrefix(boolean expandPrefix) {
        this.expandPrefix = expandPrefix;
    }

    public int getMaxExpansion() {
        return maxExpansion;
    }

    public void setMaxExpansion(int maxExpansion) {
        this.maxExpansion = maxExpansion;
    }

    public boolean isValidateMatch() {
        return validateMatch;
    }

    public void setValidateMatch(boolean validateMatch) {
        this.validateMatch = validateMatch;
    }

    /**
     * Expand the termCandidate to combinations
     * @return A list of all combination generated
     */
    public List<UnifiedSearchTermCandidate> expandCandidate() {
        // Every push must be paired with the pop below; an exception thrown in between leaves the
        // timer unbalanced.
        STimer.push("expand candidate");
        List<UnifiedSearchTerm> terms = new ArrayList<>();
        List<UnifiedSearchTermCandidate> result = new ArrayList<>();
        // The search starts at term 0 with an empty accumulator; the accumulator is used as a
        // backtracking stack during recursion.
        expandCandidate(terms, result, 0);
        STimer.pop();
        return result;
    }

    /**
     * DFS search to expand termCandidate on tag level
     * @param terms  the accumulated termCandidate
     * @param result the expand result which is a list of termCandidate
     * @param level  index of the term currently being expanded
     */
    public void expandCandidate(List<UnifiedSearchTerm> terms,
                                List<UnifiedSearchTermCandidate> result,
                                int level) {

        // we check the high level pattern on the fly if on runtime search
        if (!expandPrefix) {
            // only filter in the middle of the way
            if (level >= 2 && terms.size() > 0 && !SearchCandidatePatternPriority.isValidCandidate(terms, context)) {
                return;
            }

            if (validateMatch && !DictMatchHelper.hasMatch(terms, context)) {
                return;
            }

            if (validateAdminMatch && !DictMatchHelper.hasAdminTokenMatch(terms, context)) {
                return;
            }

        }

        // at end of the candidate
        if (level == candidate.size()) {
            // Only complete tag lists that pass the whole-list check are emitted; unlike the
            // partial check, this one also applies the context's limited patterns.
            if (SearchCandidatePatternPriority.isValidWholeTagList(UnifiedSearchTermCandidate.genTagList(terms), context)) {
                // The terms in the accumulator are shared across branches, and their assigned tags
                // are cleared during backtracking. Without a copy, every stored candidate would
                // see later mutations.
                List<UnifiedSearchTerm> copy = new ArrayList<>(terms.size());
                for (int i = 0; i < terms.size(); i++) {
                    copy.add(new UnifiedSearchTerm(terms.get(i)));
                }
                result.add(new UnifiedSearchTermCandidate(copy, query, context));
            }

            return;
        }

        UnifiedSearchTerm term = candidate.get(level);
        // A copy keeps the caller's candidate terms unmodified. The tag is cleared so that no
        // stale tag is seen before the loop assigns one.
        UnifiedSearchTerm copyTerm = new UnifiedSearchTerm(term);
        copyTerm.setAssignedTag(null);
        terms.add(copyTerm);
        List<TagConfidence> tagConfidenceList = term.getTagConfidenceList();
        // A term that already has an assigned tag is expanded only with that tag, not with its
        // whole confidence list.
        if (term.getAssignedTag() != null) {
            tagConfidenceList = Arrays.asList(term.getAssignedTag());
        }
        for (TagConfidence tagConfidence : tagConfidenceList) {
            // we filter preposition, direction, street type and category here
            Tag.TagType currentRole = tagConfidence.getTagType();
            // These roles are never assigned by this loop; they can still come in through the
            // prefix tag types below.
            if (currentRole == Tag.TagType.WITHINPREPOSITION
                    || currentRole == (Tag.TagType.DIRECTION)
                    || currentRole == (Tag.TagType.STREETTYPE)
                    || currentRole == (Tag.TagType.CATEGORY)) {
                continue;
            }

            if (currentRole == Tag.TagType.BRAND && term.isCategoryLabel()) {
                copyTerm.setCategoryConfList(term.getCategoryConfList());
            }

            // assign a tag to current term
            copyTerm.setAssignedTag(tagConfidence);
            expandCandidate(terms, result, level + 1);
            // Reset so this tag does not carry over into the next iteration or into the prefix
            // branch.
            copyTerm.setAssignedTag(null);

            // The cap is tested only after a whole subtree finishes, so the result can pass
            // maxExpansion by what that subtree added. Returning here also skips the prefix
            // expansion for this level.
            if (result.size() >= maxExpansion) {
                terms.remove(terms.size() - 1);
                return;
            }

        }

        // add prefix tag
        if (candidate.get(level).isPrefix()) {
            // for prefix search, we only support unknown node to be expanded
            if (expandPrefix && candidate.get(level).isUnknown()) {
                // An unknown prefix term is tried as each default type, or as POSTALCODE alone if
                // the term is all digits.
                List<TagConfidence> taglist = SearchCandidateExpander.DEFAULT_EXPAND_TAGCONF_LIST;
                if (StringUtils.isNumeric(copyTerm.getTerm())) {
                    taglist = SearchCandidateExpander.NUMBERIC_EXPAND_TAGCONF_LIST;
                }

                for (TagConfidence confidence : taglist) {
                    // A non-empty token tag type list in the context limits which expansion types
                    // are tried. A null context or an empty list allows all of them.
                    if (this.context != null && CollectionUtils.isNotEmpty(this.context.getTokenTagTypeCandidateList())) {
                        if (!this.context.getTokenTagTypeCandidateList().contains(confidence.getTagType())) {
                            continue;
                        }
                    }

                    copyTerm.setAssignedTag(confidence);
                    expandCandidate(terms, result, level + 1);
                    copyTerm.setAssignedTag(null);

                    if (result.size() >= maxExpansion) {
                        terms.remove(terms.size() - 1);
                        return;
                    }
                }

            } else if (!expandPrefix) {
                // In case of runtime search, only apply the prefix tag type only
                for (Tag.TagType prefixTagType : term.getPrefixTagTypeList()) {
                    // Prefix tag types have no confidence of their own, so 0.0 is used, the same
                    // as for the default expansion lists.
                    copyTerm.setAssignedTag(new TagConfidence(prefixTagType, 0.0));
                    expandCandidate(terms, result, level + 1);
                    copyTerm.setAssignedTag(null);

                    if (result.size() >= maxExpansion) {
                        terms.remove(terms.size() - 1);
                        return;
                    }
                }
            }
        }

        terms.remove(terms.size() - 1);
    }

}

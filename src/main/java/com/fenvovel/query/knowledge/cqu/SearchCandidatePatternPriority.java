package com.fenvovel.query.knowledge.cqu;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchpattern.SearchPattern;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.multifield.AdminCandidateGenerateHelper;
import com.fenvovel.query.knowledge.address.multifield.AdminConstrain;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Class SearchCandidatePatternPriority is responsible for generating pattern for combination
 * and validating specific combination
 */
public class SearchCandidatePatternPriority {
    // Pattern codes: 0 = DOOR, 1 = STREET, 2 = BRAND, 4 = XSTREET, 3 = any other tag
    public static Set<String> DEFAULT_PATTERN_WITH_END_ADMIN = new HashSet<String>(Arrays.asList("0", "1", "2", "3", "01", "10", "13", "23", "013", "103", "21", "213", "20", "201", "210", "2013", "2103"));

    /**
     * Same codes as above. Admin ("3") may lead here, e.g. "31" is admin then street, and "314"
     * ends in an XSTREET.
     */
    public static Set<String> DEFAULT_PATTERN_WITH_START_ADMIN = new HashSet<String>(Arrays.asList("0", "1", "2", "3", "01", "10", "21", "20", "201", "210", "31", "32", "310", "312", "314"));

    public static Set<String> DEFAULT_PATTERN_WITH_BOTH_ADMIN = new HashSet<String>(Arrays.asList("0", "1", "2", "3", "01", "10", "13", "23","31", "32", "013", "103", "301", "310", "21", "213", "20", "201", "210", "2013", "2103"));

    static {
        // For KR, the end-admin patterns additionally allow STREET followed by BRAND
        if (Region.is(Region.KR) ) {
            // The KR set replaces the whole default set and adds "12" (STREET then BRAND). The
            // region check runs once, at class load.
            SearchCandidatePatternPriority.DEFAULT_PATTERN_WITH_END_ADMIN = new HashSet<String>(Arrays.asList("0", "1", "2", "3", "01", "10", "12", "13", "23", "013", "103", "21", "213", "20", "201", "210", "2013", "2103"));
        }
    }

    /**
     * Check if pattern of a termCandidate is valid
     * @param tags  the tag sequence
     * @param context query context
     * @return      true if the pattern of the combination is valid
     */
    public static boolean isValidPattern(List<Tag> tags, QueryIdentifierContext context) {
        // The pattern is built from the merged list, with unknown tags resolved against their
        // neighbours and like roles collapsed, so its length can be shorter than tags.
        List<Tag> cleantags = mergeRoleForPatternValidation(tags);

        //we don't need to check for single node
        if (cleantags.size() == 1) {
            return true;
        }

        // No allowed pattern is longer than four codes, so longer lists would never match anyway.
        if (cleantags.size() > 4) {
            //we do not support more than 4 tags
            return false;
        }

        // Example: DOOR, STREET, CITY gives "013", which is in the end-admin and both-admin sets
        // but not the start-admin set.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < cleantags.size(); i++) {
            if (cleantags.get(i).getType() == Tag.TagType.DOOR) {
                buffer.append("0");
                continue;
            }

            if (cleantags.get(i).getType() == Tag.TagType.STREET) {
                buffer.append("1");
                continue;
            }

            if (cleantags.get(i).getType() == Tag.TagType.BRAND) {
                buffer.append("2");
                continue;
            }

            if (cleantags.get(i).getType() == Tag.TagType.XSTREET) {
                buffer.append("4");
                continue;
            }

            // any other tag is added as "3" into search pattern
            buffer.append("3");
        }

        // The locale language takes precedence over the request language. context must be non-null
        // here.
        String language = context.getLocale() != null ? context.getLocale().getLanguage() : context.getRequestLanguage();
        AdminConstrain.AdminOrder aorder = AdminConstrain.getAdminOrder(context.getRequestCountry(), language);

        // Any admin order other than ONLYEND or ONLYSTART falls back to the both-admin set.
        if (aorder == AdminConstrain.AdminOrder.ONLYEND) {
            return DEFAULT_PATTERN_WITH_END_ADMIN.contains(buffer.toString());
        } else if (aorder == AdminConstrain.AdminOrder.ONLYSTART) {
            return DEFAULT_PATTERN_WITH_START_ADMIN.contains(buffer.toString());
        }

        return DEFAULT_PATTERN_WITH_BOTH_ADMIN.contains(buffer.toString());
    }

    /**
     * Check if pattern of the termCandidate is valid
     * @param terms     the current termCandidate
     * @param context queryContext
     * @return          true if the pattern of termCandidate is valid
     */
    public static boolean isValidCandidate(List<UnifiedSearchTerm> terms, QueryIdentifierContext context) {
        List<Tag> tags = UnifiedSearchTermCandidate.genTagList(terms);
        return isValidTagList(tags, context);
    }

    /**
     * Check if a tag termCandidate match role count and pattern criteria
     * @param tags  the tag sequence
     * @param context query context
     * @return   true if the tag sequence is valid
     */
    public static boolean isValidTagList(List<Tag> tags, QueryIdentifierContext context) {
        // merge consecutive tags of the same role
        List<Tag> cleantags = TagHelper.mergeSameRole(tags);

        // Role count is checked on the merged list, but the pattern is built from the raw tags,
        // because isValidPattern does its own merging with unknown handling.
        if (!isValidTagListByRoleCount(cleantags)) {
            return false;
        }

        return isValidPattern(tags, context);
    }

    /**
     * Check if an termCandidate is valid in format
     * The termCandidate will be used to do search
     * Besides the role count and pattern checks,
     * it also has to match the limited patterns of the context if there are any
     * @param tags  the tag sequence
     * @param context query context
     * @return   true if the tag sequence is valid
     */
    public static boolean isValidWholeTagList(List<Tag> tags, QueryIdentifierContext context) {
        // merge consecutive tags of the same role
        List<Tag> cleantags = TagHelper.mergeSameRole(tags);

        if (!isValidTagListByRoleCount(cleantags)) {
            return false;
        }

        // when limited patterns are given,
        // we only allow generate term based on this pattern
        if (CollectionUtils.isNotEmpty(context.getLimitedPatternCandidateList())) {
            if (!matchLimitedPattern(cleantags, context)) {
                return false;
            }
        }

        return isValidPattern(tags, context);
    }

    /**
     * Merge similar role and replace unknown node based on its neighbour to do pattern validation
     * @param tags  the tag sequence
     * @return   the merged tag sequence
     */
    private static List<Tag> mergeRoleForPatternValidation(List<Tag> tags) {
        // merge roles, replacing unknown tags by their neighbours
        List<Tag> cleantags = TagHelper.mergeRoleWithUnknown(tags);
        // unify tag types, then merge again
        for (int i = 0; i < cleantags.size(); i++) {
            // setType changes the Tag objects held in cleantags in place.
            cleantags.get(i).setType(TagHelper.getMergedTagType(cleantags.get(i).getType()));
        }
        cleantags = TagHelper.mergeRoleWithUnknown(cleantags);

        return cleantags;
    }

    /**
     * Check role count admin tag
     * @param tags  the tag sequence
     * @return   true if the tag sequence is valid
     */
    public static boolean isValidTagListByRoleCount(List<Tag> tags) {
        // Admin constraints are checked only when at least one admin role is present.
        int admincount = AdminCandidateGenerateHelper.adminRoleCount(tags);
        // admin tags have to satisfy the admin constraints
        if (admincount > 0 && !AdminConstrain.isValidTagList(tags, null)) {
            return false;
        }

        // currently we don't allow two similar type tag co-exist
        if (TagHelper.hasMultipleSameType(tags, Tag.TagType.UNKNOWN)) {
            return false;
        }

        return true;
    }

    public static boolean matchPattern(List<Tag> tags, QueryIdentifierContext context) {
        String pattern = TagConverter.getSearchPattern(tags).getStringKey();
        // The limited pattern list must be non-null. isValidWholeTagList reaches here only after
        // an isNotEmpty check. Patterns are compared by their string key.
        for (SearchPattern candidate : context.getLimitedPatternCandidateList()) {
            if (pattern.equals(candidate.getStringKey())) {
                return true;
            }
        }

        return false;
    }

    public static boolean matchUnknownPattern(List<Tag> tags, QueryIdentifierContext context) {
        String pattern = TagConverter.getSearchPattern(tags).getStringKey();
        for (SearchPattern candidate : context.getLimitedUnknownPatternCandidateList()) {
            if (pattern.equals(candidate.getStringKey())) {
                return true;
            }
        }

        return false;
    }

    public static boolean matchLimitedPattern(List<Tag> tags, QueryIdentifierContext context) {
        if (matchPattern(tags, context)) {
            return true;
        }

        // tags must be non-empty. The unknown-pattern list is consulted only when the last tag is
        // UNKNOWN.
        if (tags.get(tags.size() - 1).getType() == Tag.TagType.UNKNOWN
                && matchUnknownPattern(tags, context)) {
            return true;
        }

        return false;
    }
}

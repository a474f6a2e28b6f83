/*
 * Static helpers that prune and group a onebox query's TagCandidates. filter edits the caller's
 * list in place. It first drops brand candidates that repeat the same city-or-locality reading,
 * then drops those IntentFilter rejects for the request's intent. groupByAdmin merges brandless,
 * non-pure-admin candidates whose tags agree once admin-level tags are folded together. The
 * grouping uses GroupKey, which can also match on original names.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.TagCandidateGroup;
import com.fenvovel.onebox.parser.commands.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CandidateUtils {

    public static void filter(List<TagCandidate> candidates, OneboxRequest request) {
        // Dedup runs first on the unfiltered list. If the kept first member of a duplicate group
        // is later rejected by intent, nothing of that group remains.
        removeDupCityLocality(candidates);
        removeIntentNotMatch(candidates, request.getIntent());
    }

    public static void removeIntentNotMatch(List<TagCandidate> originTagCandidates, Intent intent) {
        if (originTagCandidates == null) {
            return;
        }
        // Walks from the end, so removing index i leaves the indexes still to be visited
        // unchanged.
        for (int i = originTagCandidates.size() - 1; i >= 0; i--) {
            TagCandidate tc = originTagCandidates.get(i);
            if (IntentFilter.needRemove(tc, intent)) {
                originTagCandidates.remove(i);
            }
        }
    }

    /**
     * Groups keep the order of their first candidate. Candidates with a brand, and pure admin
     * ones, each get a group of their own. findGroup rescans every group for each candidate, so
     * the work grows quadratically with list size.
     */
    public static List<TagCandidateGroup> groupByAdmin(
            List<TagCandidate> tagCandidates) {
        List<TagCandidateGroup> result = new ArrayList<TagCandidateGroup>();
        for (TagCandidate can : tagCandidates) {
            if (can.isBrandEmpty() && !can.isPureAdmin()) {
                GroupKey groupKey = generateGroupKey(can);
                TagCandidateGroup group = findGroup(result, groupKey);
                if (group == null) {
                    group = new TagCandidateGroup(can);
                    result.add(group);
                } else {
                    group.addCandidate(can);
                }
            } else {
                result.add(new TagCandidateGroup(can));
            }
        }
        return result;
    }

    protected static TagCandidateGroup findGroup(List<TagCandidateGroup> groups,
            GroupKey findKey) {
        for (TagCandidateGroup group : groups) {
            GroupKey key = generateGroupKey(group);
            if (findKey.equals(key)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Folds LOCALITY (outside KR), CITY, COUNTY, STATE and ZIP tags into a single "admin" tag. For
     * example, tags [CITY, ZIP] with names [Springfield, 12345] give
     * "admin=Springfield;admin=12345;", and a [LOCALITY, ZIP] candidate with the same names
     * matches it outside KR. There must be at least as many names as tags; original names are
     * appended only for the indexes they cover.
     */
    protected static GroupKey generateGroupKey(TagCandidate candidate) {
        StringBuffer key = new StringBuffer();
        StringBuffer keyName = new StringBuffer(); // include original name
        List<String> tags = candidate.getTag();
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);
            if ((tag.equalsIgnoreCase(TagCandidate.GEOCODER.LOCALITY.name()) && !Region
                    .is(Region.KR))
                    || tag.equalsIgnoreCase(TagCandidate.GEOCODER.CITY.name())
                    || tag.equalsIgnoreCase(TagCandidate.GEOCODER.COUNTY
                    .name())
                    || tag.equalsIgnoreCase(TagCandidate.GEOCODER.STATE.name())
                    || tag.equalsIgnoreCase(TagCandidate.GEOCODER.ZIP.name())) {
                tag = "admin";
            }
            key.append(tag).append("=")
                    .append(candidate.getName().get(i)).append(";");
            if (i < CollectionUtils.size(candidate.getOriginalNames())) {
                keyName.append(tag).append("=")
                        .append(candidate.getOriginalNames().get(i)).append(";");
            }
        }

        return new GroupKey(key.toString(), keyName.toString());
    }

    /**
     * Only candidates tagged with both BRAND and ZIP, and with exactly one of CITY or LOCALITY,
     * take part. For example, [BRAND, CITY, ZIP] and [BRAND, LOCALITY, ZIP], both named [x,
     * Springfield, 12345], share the key "brand=x;cityorlocality=springfield;zip=12345;", so the
     * later one is removed.
     */
    protected static void removeDupCityLocality(List<TagCandidate> tagCandidates) {
        Map<String, List<TagCandidate>> cityLocalityKey2Candidate = new HashMap<>();
        for (TagCandidate tc : tagCandidates) {
            if (!hasBrand(tc) || !hasZip(tc)) {
                continue;
            }
            if (hasCityOrLocality(tc)) {
                String cityLocalityKey = getCityLocalityKey(tc);
                List<TagCandidate> cityLocalityCandidates = cityLocalityKey2Candidate.get(cityLocalityKey);
                if (cityLocalityCandidates == null) {
                    cityLocalityCandidates = new ArrayList<>();
                    cityLocalityKey2Candidate.put(cityLocalityKey, cityLocalityCandidates);
                }
                cityLocalityCandidates.add(tc);
            }
        }

        List<TagCandidate> deletedCandidates = pickCandiatesToBeRemovedOfEachGroup(cityLocalityKey2Candidate);
        tagCandidates.removeAll(deletedCandidates);
    }

    private static List<TagCandidate> pickCandiatesToBeRemovedOfEachGroup(
            Map<String, List<TagCandidate>> cityLocalityKey2Candidate) {
        List<TagCandidate> result = new ArrayList<>();
        for (List<TagCandidate> value : cityLocalityKey2Candidate.values()) {
            // A group of one has no duplicate to drop; the value lists can be edited freely
            // because the map belongs to removeDupCityLocality alone.
            if (value.size() <= 1) {
                continue;
            }
            // remove the first one, add left candidates to the result list
            value.remove(0);
            result.addAll(value);
        }
        return result;
    }

    private static String getCityLocalityKey(TagCandidate tc) {
        List<String> tags = tc.getTag();
        List<String> names = tc.getName();
        // Checked only when assertions are enabled.
        assert tags.size() == names.size();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);
            String name = names.get(i);
            if (Tag.CITY.name().equalsIgnoreCase(tag)
                    || Tag.LOCALITY.name().equalsIgnoreCase(tag)) {
                tag = "CityOrLocality";
            }
            key.append(tag).append("=").append(name).append(";");
        }

        // Lowercasing with the root locale makes case irrelevant for both tags and names, with no
        // locale-specific case rules.
        return key.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean hasCityOrLocality(TagCandidate tc) {
        boolean city = false;
        boolean locality = false;

        for (String tag : tc.getTag()) {
            if (Tag.CITY.name().equalsIgnoreCase(tag)) {
                city = true;
            }

            if (Tag.LOCALITY.name().equalsIgnoreCase(tag)) {
                locality = true;
            }
        }

        // Exclusive or: a candidate with both CITY and LOCALITY, or with neither, is left out of
        // deduplication.
        return city ^ locality;
    }

    private static boolean hasBrand(TagCandidate tc) {
        for (String tag : tc.getTag()) {
            if (Tag.BRAND.name().equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasZip(TagCandidate tc) {
        for (String tag : tc.getTag()) {
            if (Tag.ZIP.name().equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two keys are equal when either key's plain string or original-name string, if non-empty,
     * equals either string of the other. For example, a key whose original-name string matches
     * another key's plain string counts as the same group.
     */
    protected static class GroupKey {
        String key;
        String keyWithOriginalName;

        public GroupKey(String key, String keyWithOriginalName) {
            this.key = key;
            this.keyWithOriginalName = keyWithOriginalName;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof GroupKey)) {
                return false;
            }
            GroupKey other = (GroupKey) obj;
            // Empty strings are ignored, so two candidates without original names don't match just
            // because both original-name strings are empty.
            if (StringUtils.isNotEmpty(this.key)) {
                if (this.key.equals(other.key)) {
                    return true;
                }
                if (this.key.equals(other.keyWithOriginalName)) {
                    return true;
                }
            }
            if (StringUtils.isNotEmpty(this.keyWithOriginalName)) {
                if (this.keyWithOriginalName.equals(other.keyWithOriginalName)) {
                    return true;
                }
                if (this.keyWithOriginalName.equals(other.key)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash is constant because equal keys can differ in both strings, so any hash
            // built from the fields could give equal keys different hashes.
            return 1;
        }
    }
}

package com.fenvovel.address.common.datatype;

import com.fenvovel.address.common.datatype.address.Street;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A street may carry several street types on each side (its type lists). This helper compares
 * such type lists, ignoring case, and expands a street into one variant per type combination.
 * <p>
 * The boolean argument of the compare methods tells whether the order of the entries counts:
 * with false the entries are compared as a bag.
 */
public final class StreetMultiRoot {

    private static final StreetMultiRoot INSTANCE = new StreetMultiRoot();

    private StreetMultiRoot() {
    }

    public static StreetMultiRoot getInstance() {
        return INSTANCE;
    }

    /**
     * True when both lists hold the same entries, ignoring case. Null counts as an empty list.
     */
    public boolean equalIgnoreCase(List<String> first, List<String> second, boolean ordered) {
        List<String> a = normalize(first);
        List<String> b = normalize(second);
        if (a.size() != b.size()) {
            return false;
        }
        if (!ordered) {
            Collections.sort(a);
            Collections.sort(b);
        }
        return a.equals(b);
    }

    /**
     * True when list starts with the entries of head, ignoring case. An empty head always matches.
     */
    public boolean startWith(List<String> list, List<String> head, boolean ordered) {
        List<String> a = normalize(list);
        List<String> b = normalize(head);
        if (b.size() > a.size()) {
            return false;
        }
        return equalIgnoreCase(a.subList(0, b.size()), b, ordered);
    }

    /**
     * True when list ends with the entries of tail, ignoring case. An empty tail always matches.
     */
    public boolean endWith(List<String> list, List<String> tail, boolean ordered) {
        List<String> a = normalize(list);
        List<String> b = normalize(tail);
        if (b.size() > a.size()) {
            return false;
        }
        return equalIgnoreCase(a.subList(a.size() - b.size(), a.size()), b, ordered);
    }

    /**
     * Adds to streetList one street per other combination of prefix and suffix type that the
     * street's type lists allow. Streets already in the list (by full name) are not added twice.
     */
    public void generateStreetList(List<Street> streetList, Street street) {
        if (streetList == null || street == null) {
            return;
        }
        List<String> prefixTypes = candidates(street.getPrefixStreetTypeList(), street.getPrefixStreetType());
        List<String> suffixTypes = candidates(street.getSuffixStreetTypeList(), street.getSuffixStreetType());
        List<String> known = new ArrayList<String>();
        for (Street s : streetList) {
            known.add(s.generateFullName().toLowerCase());
        }
        for (String prefixType : prefixTypes) {
            for (String suffixType : suffixTypes) {
                Street variant = new Street(street);
                variant.setPrefixStreetType(prefixType);
                variant.setSuffixStreetType(suffixType);
                String fullName = variant.generateFullName().toLowerCase();
                if (!known.contains(fullName)) {
                    known.add(fullName);
                    streetList.add(variant);
                }
            }
        }
    }

    private static List<String> candidates(List<String> typeList, String current) {
        List<String> result = new ArrayList<String>();
        result.add(current == null ? "" : current);
        if (typeList != null) {
            for (String type : typeList) {
                if (type != null && !result.contains(type)) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    private static List<String> normalize(List<String> list) {
        List<String> result = new ArrayList<String>();
        if (list != null) {
            for (String s : list) {
                result.add(s == null ? "" : s.trim().toLowerCase());
            }
        }
        return result;
    }
}

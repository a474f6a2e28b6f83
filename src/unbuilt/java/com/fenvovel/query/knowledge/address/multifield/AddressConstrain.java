package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.Tag;

import java.util.ArrayList;
import java.util.List;

public class AddressConstrain {

    /**
     * Brand is 0, street is 1 and every admin type is 2. Any other type gives -1 and is left out
     * of the order cost.
     */
    public static int getAddressTagTypeOrder(Tag.TagType tagType) {
        switch (tagType) {
            case BRAND:
                return 0;
            case STREET:
                return 1;
            case LOCALITY:
            case CITY:
            case TOPCITY:
            case COUNTY:
            case STATE:
            case COUNTRY:
            case POSTALCODE:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Admin types form group 0, and everything else, including brand, street and unknown, forms
     * group 1. The cost counts each switch between the groups.
     */
    public static int getAddressTagNormalizedType(Tag.TagType tagType) {
        switch (tagType) {

            case LOCALITY:
            case CITY:
            case TOPCITY:
            case COUNTY:

            case STATE:
            case COUNTRY:
            case POSTALCODE:
                return 0;
            default:
                return 1;

        }
    }

    /**
     * getTagNormalizedTypeCost Calculates the cost of a list of tags.
     * The cost of two adjacent tags ranges from 0-1: tags that can be
     * combined into one normalized address are 0 points, and the rest are 1 point.
     * For example: city,state,country can be combined into a normalized address
     * and cost 0 points.
     * city,street,zip cost 2 points: city to street is fraction 1,
     * street to zip is fraction 1, then 1 + 1 = 2.
     *
     * @param tagList
     * @param taggingCountry
     * @return int
     */
    public static int getTagNormalizedTypeCost(List<Tag> tagList, ACCountry taggingCountry) {
        int cost = 0;
        // A list with fewer than two tags costs 0.
        if (tagList.size() > 1) {
            List<Integer> types = new ArrayList<>(tagList.size());
            for (Tag tag : tagList) {
                int i = AddressConstrain.getAddressTagNormalizedType(tag.getType());
                types.add(i);
            }
            for (int i = 1; i < types.size(); i++) {
                int last = types.get(i);
                int prev = types.get(i - 1);
                int fraction = Math.abs(last - prev);
                cost += fraction;
            }
        }
        return cost;

    }

    /**
     * END_FRIST and ONLYEND countries expect the order brand, street, then admin, so a step down
     * is penalized. Other countries expect admin, street, then brand, so a step up is penalized.
     * Each step against the order adds the size of its jump; for example, brand followed by admin
     * in the default order costs 2.
     */
    public static int getTagTypeOrderCost(List<Tag> taggingList
            , ACCountry taggingCountry) {
        AdminConstrain.AdminOrder order = AdminConstrain.getAdminOrder(taggingCountry);
        boolean checkEndFirst = false;
        if (AdminConstrain.AdminOrder.END_FRIST == order
                || AdminConstrain.AdminOrder.ONLYEND == order) {
            checkEndFirst = true;
        }

        int cost = 0;
        if (taggingList.size() > 1) {
            List<Integer> typeOrderList = new ArrayList<>(taggingList.size());
            for (Tag tag : taggingList) {
                int type = getAddressTagTypeOrder(tag.getType());
                // Types outside the ordering are dropped, so they cannot break the sequence.
                if (type != -1) {
                    typeOrderList.add(type);
                }
            }

            for (int i = 1; i < typeOrderList.size(); i++) {
                int last = typeOrderList.get(i);
                int prev = typeOrderList.get(i - 1);

                int fraction = last - prev;
                if (checkEndFirst && fraction < 0
                        || (!checkEndFirst && fraction > 0)) {
                    // a step against the expected order is penalized
                    cost += Math.abs(fraction);
                }
            }
        }
        return cost;
    }

    public static boolean isValidCandidate(List<ExtendSearchTerm> extendSearchTerms
            , ACCountry taggingCountry) {
        List<Tag> taggingList = new ArrayList<>();
        for (ExtendSearchTerm term : extendSearchTerms) {
            // only the first matching role of a term is added
            if (term.isCity()) {
                taggingList.add(new Tag(Tag.TagType.CITY, term.getTerm(), 0.0));
            } else if (term.isLocality()) {
                taggingList.add(new Tag(Tag.TagType.LOCALITY, term.getTerm(), 0.0));
            } else if (term.isState()) {
                taggingList.add(new Tag(Tag.TagType.STATE, term.getTerm(), 0.0));
            } else if (term.isZip()) {
                taggingList.add(new Tag(Tag.TagType.POSTALCODE, term.getTerm(), 0.0));
            } else if (term.isCountry()) {
                taggingList.add(new Tag(Tag.TagType.COUNTRY, term.getTerm(), 0.0));
            } else if (term.isCounty()) {
                taggingList.add(new Tag(Tag.TagType.COUNTY, term.getTerm(), 0.0));
            } else if (term.isBrand) {
                taggingList.add(new Tag(Tag.TagType.BRAND, term.getTerm(), 0.0));
            } else if (term.isStreet) {
                taggingList.add(new Tag(Tag.TagType.STREET, term.getTerm(), 0.0));
            } else if (term.isUnknown) {
                taggingList.add(new Tag(Tag.TagType.UNKNOWN, term.getTerm(), 0.0));
            }
        }
        // merge the roles
        taggingList = AdminCandidateGenerateHelper.mergeRole(taggingList);
        // The merged list, not the raw one, is what gets checked and costed below.
        if (!AdminConstrain.isValidTagList(taggingList, taggingCountry)) {
            return false;
        }


        int normalizedCost = getTagNormalizedTypeCost(taggingList, taggingCountry);
        // The list may switch between the admin group and the non-admin group at most once.
        // "street, city, state" costs 1 and passes, while "city, street, state" costs 2 and fails.
        if (normalizedCost > 1) {
            //More than two parent types of address type cannot be merged.
            return false;
        }
        int orderCost = getTagTypeOrderCost(taggingList, taggingCountry);
        // One step against the country's order is enough to reject the candidate.
        if (orderCost != 0) {
            // tag types are out of the expected order
            return false;
        }
        return true;
    }

}

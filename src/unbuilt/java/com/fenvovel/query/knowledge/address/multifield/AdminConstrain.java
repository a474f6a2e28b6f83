/*
 * Holds static rules about which administrative roles (city, locality, county, state, postal code,
 * country) an address may contain in each country, and in what order they appear. Static
 * initializers fill the per-country and per-region order tables, the county-preferred and
 * multi-admin country sets, and a per-country list of supported roles loaded from
 * AdminConfigurationHelper and mapped through searchableFieldMapping. Callers use isRoleSupported
 * to gate role lookups, isPatternValid and isValidCandidate to filter candidate term sequences,
 * and sortCandidatesByPattern to rank the survivors by how well their role order fits the country.
 * All state is static and shared, and setAdminOrder can change the order table at runtime.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

import static com.fenvovel.address.common.datatype.ACCountry.GB;
import static com.fenvovel.address.common.datatype.ACCountry.GIBRALTAR;
import static com.fenvovel.address.common.datatype.ACCountry.KUWAIT;
import static com.fenvovel.address.common.datatype.ACCountry.TURKEY;
import static com.fenvovel.address.common.datatype.ACCountry.UNITED_ARAB_EMIRATES;
import static com.fenvovel.query.knowledge.Tag.TagType.CITY;
import static com.fenvovel.query.knowledge.Tag.TagType.COUNTRY;
import static com.fenvovel.query.knowledge.Tag.TagType.COUNTY;
import static com.fenvovel.query.knowledge.Tag.TagType.LOCALITY;
import static com.fenvovel.query.knowledge.Tag.TagType.POSTALCODE;
import static com.fenvovel.query.knowledge.Tag.TagType.STATE;

public class AdminConstrain {
    /** countries whose admin part may start with a county */
    private static Set<ACCountry> COUNTY_PREFERRED_COUNTRY = new HashSet<>();

    /**
     * Countries reported by startsWithMultiAdminCountry; a null country is never reported.
     */
    private static Set<ACCountry> startsWithMultiAdminCountry = new HashSet<>(Arrays.asList(ACCountry.HUNGARY, ACCountry.BELARUS));

    /**
     * Per-country supported roles, replaced as a whole by initSupportedTags; a country missing
     * from this map is treated as supporting every role.
     */
    private static Map<ACCountry, List<TagType>> supportedTags = new HashMap<>();

    /**
     * Explicit per-country orders, consulted before any region default by getAdminOrder;
     * setAdminOrder can add or overwrite entries.
     */
    private static Map<ACCountry, AdminOrder> orders = new HashMap<ACCountry, AdminOrder>();

    /**
     * Canonical role order: transformSearchFields reorders each country's configured roles to
     * follow it, and supportedRole returns it for a null or unconfigured country.
     */
    private static List<TagType> allTags = Arrays.asList(CITY, LOCALITY, COUNTY, STATE, POSTALCODE, COUNTRY);

    /**
     * Maps configured field names to roles; a name with no entry maps to null, which
     * transformSearchFields then drops because null is not in allTags.
     */
    private static Map<String, TagType> searchableFieldMapping = new HashMap<>();

    /**
     * Region defaults, used by getAdminOrderByRegion and, for the current region, by
     * getAdminOrder.
     */
    private static Map<Region, AdminOrder> ordersByRegion = new HashMap<Region, AdminOrder>();

    /**
     * Which end of the address the admin part is searched from: END_FRIST and START_FIRST allow
     * both ends, while ONLYEND and ONLYSTART restrict the search to one end.
     */
    public enum AdminOrder {
        END_FRIST,

        START_FIRST,

        ONLYEND,

        ONLYSTART;

        /**
         * Indicate whether we should split the address from the start or end of it by AdminOrder
         * */
        public static boolean tryFromStart(AdminOrder order) {
            // True for every order except ONLYEND.
            return START_FIRST.equals(order) || END_FRIST.equals(order) || ONLYSTART.equals(order);
        }

        /**
         * Indicate whether we should split the address from the start or end of it by AdminOrder
         * */
        public static boolean tryFromEnd(AdminOrder order) {
            // True for every order except ONLYSTART.
            return START_FIRST.equals(order) || END_FRIST.equals(order) || ONLYEND.equals(order);
        }

        /** whether the start of the address is preferred **/
        public static boolean preferStart(AdminOrder order) {
            // END_FRIST allows a start search through tryFromStart but returns false here, so only
            // START_FIRST and ONLYSTART prefer the start.
            return START_FIRST.equals(order) || ONLYSTART.equals(order);
        }
    }

    static {
        // Three-letter codes are resolved through ACCountry.parse, and each result is added to the
        // county-preferred set.
        for (String customCode: Arrays.asList("NOR", "NLD", "SWE", "BLR", "TUR", "DNK")) {
            COUNTY_PREFERRED_COUNTRY.add(ACCountry.parse(customCode));
        }

        // Explicit per-country orders; these override the region default in getAdminOrder.
        orders.put(ACCountry.CHINA, AdminOrder.ONLYSTART);
        orders.put(ACCountry.SOUTH_KOREA, AdminOrder.ONLYSTART);
        orders.put(ACCountry.TAIWAN, AdminOrder.ONLYSTART);
        orders.put(ACCountry.BELARUS, AdminOrder.START_FIRST);
        orders.put(ACCountry.TURKEY, AdminOrder.END_FRIST);

        // Regions not listed here fall back to ONLYEND.
        ordersByRegion.put(Region.EU, AdminOrder.END_FRIST);
        ordersByRegion.put(Region.MEA, AdminOrder.END_FRIST);
        ordersByRegion.put(Region.TR, AdminOrder.END_FRIST);

        // Keys must equal the field names from the admin configuration exactly, because lookup
        // uses field.toString().
        searchableFieldMapping.put("city", CITY);
        searchableFieldMapping.put("state", STATE);
        searchableFieldMapping.put("locality", LOCALITY);
        searchableFieldMapping.put("county", COUNTY);
        searchableFieldMapping.put("postalcode", POSTALCODE);
        searchableFieldMapping.put("country", COUNTRY);

        // Must run after searchableFieldMapping is filled, because transformSearchFields reads it.
        initSupportedTags();

    }

    private static void initSupportedTags() {
        Map<ACCountry, List<Object>> rawSearchableFields = AdminConfigurationHelper.getAllSearchableField();
        Map<ACCountry, List<TagType>> tagTyepMap = new HashMap<ACCountry, List<TagType>>();
        for (Map.Entry<ACCountry, List<Object>> entry : rawSearchableFields.entrySet()) {
            // Each country's list is put into allTags order; for example, a configured [state,
            // city, postalcode] becomes [CITY, STATE, POSTALCODE].
            tagTyepMap.put(entry.getKey(), transformSearchFields(entry.getValue()));
        }
        // Gibraltar always supports the postalcode role
        if(tagTyepMap.containsKey(GIBRALTAR)) {
            // The list comes from transformSearchFields as a LinkedList, so appending POSTALCODE
            // to it works.
            List<TagType> tagTypeList = tagTyepMap.get(GIBRALTAR);
            if(!tagTypeList.contains(POSTALCODE)) {
                tagTypeList.add(POSTALCODE);
            }
        }
        // The shared map is swapped in only after it has been fully built.
        supportedTags = tagTyepMap;
    }

    private static List<TagType> transformSearchFields(List<Object> rawSearchableFields) {
        List<TagType> supportedTags = new ArrayList<TagType>();
        for (Object field : rawSearchableFields) {
            supportedTags.add(searchableFieldMapping.get(field.toString()));
        }
        LinkedList<TagType> orderTagTypes = new LinkedList<TagType>();
        for (TagType tagType : allTags) {
            if (supportedTags.contains(tagType)) {
                orderTagTypes.add(tagType);
            }
        }
        return orderTagTypes;
    }

    /**
     * getAdminOrder - search the AdminOrder enum for country's order
     * @param country ACCountry code
     * @return AdminOrder value
     */
    public static AdminOrder getAdminOrder(ACCountry country) {
        // explicit order for the country
        AdminOrder adminOrder = orders.get(country);
        // Lookup order is the explicit country entry first, then the current region's order, which
        // itself defaults to ONLYEND; for example, TURKEY gives END_FRIST in any region, and an
        // unlisted country in region EU gives END_FRIST.
        if (adminOrder != null) {
            return adminOrder;
        }
        // check order for the current region
        adminOrder = getAdminOrderByRegion(Region.getCurrentRegion());
        if (adminOrder != null) {
            return adminOrder;
        }
        return AdminOrder.ONLYEND;
    }

    public static void setAdminOrder(ACCountry country, AdminOrder adminOrder) {
        // A null country is ignored; a null order is stored, and getAdminOrder then falls through
        // to the region order.
        if(country != null) {
            orders.put(country, adminOrder);
        }
    }

    public static AdminOrder getAdminOrderByRegion(Region region) {
        // Looks only at the region and ignores any per-country entry.
        AdminOrder adminOrder = ordersByRegion.get(region);
        if (adminOrder!=null) {
            return adminOrder;
        }
        return AdminOrder.ONLYEND;
    }

    /**
     *
     * isValid - is the Tag valid
     * @param tags  List <Tag>
     * @return true/false
     */
    public static boolean isValid(List<Tag> tags, ACCountry country) {
        // A list of two or more tags whose first tag's name is a preposition for the country is
        // rejected; a single tag passes even if it is a preposition.
        if (tags.size() > 1 && PrepositionIdentifier.isPreposition(country, tags.get(0).getName())) {
            return false;
        }
        return true;
    }

    /**
     * isPatternValid - check whether the admin pattern may start at the first term
     * @param termList Termlist
     * @param country ACCountry code
     * @param region Region
     * @return true/false
     */
    public static boolean isPatternValid(List<SearchTerm> termList, ACCountry country, Region region, boolean isSingleCityUnit) {
        // Uses only the region's order, not the country's explicit order; the country matters only
        // in the first-term checks below.
        AdminOrder adminOrder = AdminConstrain.getAdminOrderByRegion(region);
        // When the region order never searches from the start (ONLYEND), or the admin part is a
        // single city unit, every pattern is accepted; otherwise termList must be non-empty,
        // because its first term is read.
        if (adminOrder.tryFromStart(adminOrder) && !isSingleCityUnit) {
            //start from front
            SearchTerm beginTerm = termList.get(0);
            // The checks below each accept the pattern from a particular kind of first term; a
            // city first is accepted for any country.
            if (beginTerm.isCity()) {
                return true;
            }

            //Danish addresses may start with a locality
            if (country == ACCountry.DENMARK && beginTerm.isLocality()) {
                return true;
            }

            if(country != null) {
                //some countries may start with specific admin types
                List<TagType> biDirectionalAdminTypes = AdminConstrain.biDirectionalAdminTypeList(country);
                if(CollectionUtils.isNotEmpty(biDirectionalAdminTypes)) {
                    for(TagType type : biDirectionalAdminTypes) {
                        if (AdminCandidateGenerateHelper.hasType(beginTerm, type)) {
                            return true;
                        }
                    }
                }
            }

            //some country starts with a country
            if (AdminConstrain.getAdminOrder(country) == AdminOrder.START_FIRST && beginTerm.isCountry()) {
                return true;
            }

            //some country starts with zipcodes
            if (country == ACCountry.GB || country == ACCountry.GREECE || country == ACCountry.HUNGARY) {
                if (beginTerm.isZip() || beginTerm.isZipPatternMatch()) {
                    return true;
                }
            }

            // some country will start with County
            if (beginTerm.isCounty() && (country == null || AdminConstrain.isCountyPreferredCountry(country))) {
                return true;
            }

            // If none of the first-term rules matched, the pattern is accepted only when every
            // term carries some role.
            boolean allHaveRole = true;
            for (SearchTerm st : termList) {
                if (!st.hasRole()) {
                    allHaveRole = false;
                    break;
                }
            }
            if (allHaveRole) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * isValidCandidate - check if Term Candidate is valid
     * @param termList Termlist
     * @param country ACCountry code
     * @return true/false
     */
    public static boolean isValidCandidate(List<? extends SearchTerm> termList, ACCountry country) {
        // Each term gives at most one tag, chosen by the first role it has in the order city,
        // locality, state, zip, country, county; a term with none of these gives no tag, so
        // isValidTagList never counts it.
        List<Tag> tags = new ArrayList<Tag>();
        for (SearchTerm st : termList) {
            if (st.isCity()) {
                tags.add(new Tag(CITY, st.getTerm(), 0));
            } else if (st.isLocality()) {
                tags.add(new Tag(LOCALITY, st.getTerm(), 0));
            } else if (st.isState()) {
                tags.add(new Tag(STATE, st.getTerm(), 0));
            } else if (st.isZip()) {
                tags.add(new Tag(POSTALCODE, st.getTerm(), 0));
            } else if (st.isCountry()) {
                tags.add(new Tag(COUNTRY, st.getTerm(), 0));
            } else if (st.isCounty()) {
                tags.add(new Tag(COUNTY, st.getTerm(), 0));
            }
        }
        return isValidTagList(tags, country);
    }

    /**
     *
     * isValidTagList - check if TagList is valid
     * @param tagList Tag list
     * @return true/false
     */
    public static boolean isValidTagList(List<Tag> tagList, ACCountry country) {
        // Counts the tags for each role; CITY tags are counted in cityorstate.
        int cityorstate = 0, state = 0, zip = 0, locality = 0, country_cn = 0, county = 0, unknown = 0;
        for (Tag tag : tagList) {
            switch (tag.getType()) {
            case CITY:
                ++cityorstate;
                break;

            case STATE:
                ++state;
                break;

            case LOCALITY:
                ++locality;
                break;

            case POSTALCODE:
                ++zip;
                break;

            case COUNTRY:
                ++country_cn;
                break;

            case COUNTY:
                ++county;
                break;
            }
        }

        if (unknown == 1)
        {
            if (cityorstate >= 1 || locality >= 1) {
                return false;
            }
        }
        // Valid when each role appears at most once, at least one role other than country is
        // present, and there is no leading preposition; for example, [CITY, STATE, COUNTRY]
        // passes, [CITY, CITY] fails, and [COUNTRY] alone or an empty list fails.
        return (unknown <= 1 && cityorstate <= 1 && state <= 1 && zip <= 1 && locality <= 1 && country_cn <= 1 && county <= 1) && (!(unknown + cityorstate + state + zip + locality + county <= 0))
                && isValid(tagList, country);
    }


    /**
     *
     * @param type tagType
     * @param country  country
     * @return true/false
     */
    public static boolean isRoleSupported(TagType type, ACCountry country) {
        // A null country, or one with no configured list, supports every role; otherwise the role
        // must be in that country's list.
        if (country == null) {
            return true;
        }
        List<TagType> supports = supportedTags.get(country);
        if(supports != null){
            return supports.contains(type);
        }
        return true;
    }

    /**
     *
     * @param country country
     * @return List<TagType>
     */
    public static List<TagType> supportedRole(ACCountry country) {
        // Falls back to allTags for a null or unconfigured country.
        if (country != null && supportedTags.containsKey(country)) {
            return supportedTags.get(country);
        }
        return allTags;
    }

    /**
     * get the tag type order
     * @param tagType TagType
     * @return int
     */
    public static int getTagTypeOrder(TagType tagType) {
        // Ranks roles from the smallest unit to the largest: LOCALITY 0, CITY and TOPCITY 1,
        // COUNTY 2, STATE 3, COUNTRY 4; other types, such as POSTALCODE, get -1 and are skipped by
        // getTagTypeOrderCost.
        int order = -1;
        switch (tagType) {
        case CITY:
        case TOPCITY:
            order = 1;
            break;

        case STATE:
            order = 3;
            break;

        case LOCALITY:
            order = 0;
            break;

        case COUNTRY:
            order = 4;
            break;
        case COUNTY:
            order = 2;
            break;
        default:
            order = -1;
            break;
        }
        return order;
    }


    /**
     *
     * @param tagList tag list
     * @param country country
     * @return order cost
     */
    public static int getTagTypeOrderCost(List<Tag> tagList, ACCountry country) {
        // END_FRIST and ONLYEND expect ranks to rise from left to right; every other order expects
        // them to fall.
        AdminOrder adminOrder = AdminConstrain.getAdminOrder(country);
        boolean dfsMoreForward = false;
        if (AdminOrder.END_FRIST == adminOrder || AdminOrder.ONLYEND == adminOrder) {
            dfsMoreForward = true;
        }
        boolean gotState = false;
        boolean gotCity = false;
        boolean onlyGotLocality = false;
        int cost = 0;
        for (Tag tag : tagList) {
            if (tag.getType() == TagType.STATE) {
                gotState = true;
            } else if (tag.getType() == TagType.CITY) {
                gotCity = true;
            }

            if (tag.getType() == TagType.COUNTRY) {
                if (!onlyGotLocality && tag.getType() == TagType.IMPLICIT_COUNTRY) {
                    onlyGotLocality = true;
                }
            } else {
                onlyGotLocality = false;
            }
        }
        if ((gotState == true || gotCity == true) && onlyGotLocality == true) {
            return -1;
        }
        List<Integer> ordered = new ArrayList<Integer>();
        // A list with a single tag costs 0.
        if (tagList.size() > 1) {
            // transfer to order number;
            for (Tag tag : tagList) {
                int order = AdminConstrain.getTagTypeOrder(tag.getType());
                if (order != -1) {
                    ordered.add(order);
                }
            }
            // Each adjacent pair that moves against the expected direction adds its rank gap,
            // doubled when the gap is more than 1. For example, under ONLYEND, [STATE(3), CITY(1),
            // LOCALITY(0)] gives 4 + 1 = 5, while [LOCALITY, CITY, STATE] costs 0.
            for (int i = 1; i < ordered.size(); i++) {
                int orderR = ordered.get(i);
                int orderL = ordered.get(i - 1);
                int dfx = orderR - orderL;
                if (dfsMoreForward && dfx < 0 || !dfsMoreForward && dfx > 0) {
                    int dfc = Math.abs(dfx);
                    if (dfc > 1) {
                        dfc = dfc * 2;
                    }
                    cost = cost + dfc;
                }
            }
        }
        return cost;
    }

    /**
     * Sorts in ascending cost, so candidates in the expected order come first.
     */
    static Comparator<SearchTermCandidate> tagTypeOrderComparator = new Comparator<SearchTermCandidate>() {

        @Override
        public int compare(SearchTermCandidate o1, SearchTermCandidate o2) {
            return Double.compare(o1.tagTypeCost, o2.tagTypeCost);
        }
    };

    /**
     * Each candidate's cost is recomputed and stored before the sort; Collections.sort is stable,
     * so candidates with equal cost keep their input order.
     */
    public static void sortCandidatesByPattern(List<SearchTermCandidate> candidateList, ACCountry country) {
        for (SearchTermCandidate candidate : candidateList) {
            candidate.tagTypeCost = AdminConstrain.getTagTypeOrderCost(candidate.tagList, country);
        }
        Collections.sort(candidateList, tagTypeOrderComparator);
    }

    /**
     * whether the country's admin part may start with multiple admin terms
     */
    public static boolean startsWithMultiAdminCountry(ACCountry next) {
        return next != null && startsWithMultiAdminCountry.contains(next);
    }

    public static boolean isCountyPreferredCountry(ACCountry country) {
        return country != null && COUNTY_PREFERRED_COUNTRY.contains(country);
    }

    /**
     * Roles a first term may carry for each country when isPatternValid checks it; a country not
     * listed here yields null.
     */
    private static Map<ACCountry, List<TagType>> biDictionalAdminTypeMap = new HashMap<>();

    /**
     * admin types that may appear at either the start or the end of the address for the country, or null
     */
    public static List<TagType> biDirectionalAdminTypeList(ACCountry country) {
        return biDictionalAdminTypeMap.get(country);
    }

    static {
        biDictionalAdminTypeMap.put(UNITED_ARAB_EMIRATES, Arrays.asList(LOCALITY));
        biDictionalAdminTypeMap.put(KUWAIT, Arrays.asList(LOCALITY));
        biDictionalAdminTypeMap.put(GB, Arrays.asList(POSTALCODE));
        biDictionalAdminTypeMap.put(TURKEY, Arrays.asList(CITY));
    }

    private static Set<TagType> startAdminTypeBlackList = new HashSet<>();
    static {
        startAdminTypeBlackList.addAll(Arrays.asList(COUNTRY, STATE));
    }

    /**
     * Clears the term's country and state roles and leaves its other roles as they were.
     */
    public static void validStartAdminType(SearchTerm st) {
        st.setCountry(false);
        st.setState(false);
    }
}

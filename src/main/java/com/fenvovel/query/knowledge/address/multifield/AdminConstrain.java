/*
 * Holds class-wide lookup tables that are filled once by the static initializer at class load, so
 * no setup call is needed. The tables give, for a country, the direction in which admin tags such
 * as city, state and postal code are read from a query, the admin roles the country supports, and
 * whether a list of tags forms an acceptable admin combination. getAdminOrder resolves the reading
 * direction, and getTagTypeOrderCost turns it into a flag for scoring how far a tag sequence
 * strays from the expected order. sortCandidatesByPattern stores that cost on each candidate and
 * sorts the candidates ascending. isValidCandidate maps terms to tags and hands them to
 * isValidTagList, which checks per-type counts and then a leading preposition.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.address.preposition.PrepositionIdentifier;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AdminConstrain {

    /**
     * Backs isCountyPreferredCountry; filled from ISO3 codes in the static initializer.
     */
    private static Set<ACCountry> COUNTY_PREFERRED_COUNTRY = new HashSet<>();

    /**
     * Countries for which a tag list naming only the country, with no other admin role, still
     * counts as valid.
     */
    private static Collection<ACCountry> validCountryOnly = Arrays.asList(ACCountry.VIRGINISLANDS);

    /**
     * Per-country admin roles in the canonical allTags order; a country missing from this map is
     * treated as supporting every role.
     */
    private static Map<ACCountry, List<Tag.TagType>> supportedTags = new HashMap<>();

    /**
     * Per-country reading direction, consulted after the country-language table and before the
     * region table; setAdminOrder can change it at runtime.
     */
    private static Map<ACCountry, AdminOrder> orders = new HashMap<>();

    /**
     * Keys are the ISO3 country code, an underscore and the ISO 639-2/B language code,
     * upper-cased, for example CHN_ENG; a match here wins over the per-country order.
     */
    private static Map<String, AdminOrder> ordersByCountryLanguage = new HashMap<>();

    private static List<Tag.TagType> allTags;

    /**
     * Maps configured searchable field names to tag types; both postalcode and rich_postalcode map
     * to POSTALCODE.
     */
    private static Map<String, Tag.TagType> searchableFieldMapping = new HashMap<>();

    private static Map<com.fenvovel.address.common.datatype.Region, AdminOrder> ordersByRegion = new HashMap<>();

    /**
     * Countries whose listed tag types may appear in either direction, returned by
     * biDirectionalAdminTypeList.
     */
    private static Map<ACCountry, List<Tag.TagType>> biDictionalAdminTypeMap = new HashMap<>();

    private static Set<Tag.TagType> startAdminTypeBlackList = new HashSet<>();

    static {
        Collection<String> country = Arrays.asList("NOR", "NLD", "SWE", "BLR", "TUR", "DNK", "KOR");
        for (String c : country) {
            COUNTY_PREFERRED_COUNTRY.add(KnowledgeUtil.getInstance().parseACCountry(c));
        }

        // China's default depends on the extended admin-order detection switch: with it on,
        // START_FIRST tries both ends with the start first, otherwise only the start is tried.
        if(KnowledgeHelper.extendAdminOrderDetect()) {
            orders.put(ACCountry.CHINA, AdminOrder.START_FIRST);
        }else {
            orders.put(ACCountry.CHINA, AdminOrder.ONLYSTART);
        }
        orders.put(ACCountry.SOUTH_KOREA, AdminOrder.ONLYSTART);
        orders.put(ACCountry.TAIWAN, AdminOrder.ONLYSTART);
        orders.put(ACCountry.THAILAND, AdminOrder.START_FIRST);
        orders.put(ACCountry.BELARUS, AdminOrder.START_FIRST);
        orders.put(ACCountry.TURKEY, AdminOrder.END_FRIST);

        ordersByRegion.put(Region.EU, AdminOrder.END_FRIST);
        ordersByRegion.put(Region.MEA, AdminOrder.END_FRIST);
        ordersByRegion.put(Region.TR, AdminOrder.END_FRIST);
        ordersByRegion.put(Region.IL, AdminOrder.END_FRIST);
        ordersByRegion.put(Region.SEA, AdminOrder.END_FRIST);

        ordersByCountryLanguage.put("CHN_CHI", AdminOrder.ONLYSTART);
        ordersByCountryLanguage.put("CHN_ENG", AdminOrder.ONLYEND);

        ordersByCountryLanguage.put("KOR_KOR", AdminOrder.ONLYSTART);
        ordersByCountryLanguage.put("KOR_ENG", AdminOrder.ONLYEND);

        ordersByCountryLanguage.put("TWN_CHT", AdminOrder.ONLYSTART);
        ordersByCountryLanguage.put("TWN_ENG", AdminOrder.ONLYEND);

        ordersByCountryLanguage.put("THA_THA", AdminOrder.END_FRIST);
        ordersByCountryLanguage.put("THA_ENG", AdminOrder.END_FRIST);

        // canonical order of the admin tag types
        allTags = Arrays.asList(Tag.TagType.CITY, Tag.TagType.NEIGHBOURHOOD, Tag.TagType.LOCALITY, Tag.TagType.COUNTY, Tag.TagType.STATE, Tag.TagType.POSTALCODE, Tag.TagType.COUNTRY);

        searchableFieldMapping.put("city", Tag.TagType.CITY);
        searchableFieldMapping.put("state", Tag.TagType.STATE);
        searchableFieldMapping.put("locality", Tag.TagType.LOCALITY);
        searchableFieldMapping.put("neighbourhood", Tag.TagType.NEIGHBOURHOOD);
        searchableFieldMapping.put("county", Tag.TagType.COUNTY);
        searchableFieldMapping.put("postalcode", Tag.TagType.POSTALCODE);
        searchableFieldMapping.put("rich_postalcode", Tag.TagType.POSTALCODE);
        searchableFieldMapping.put("country", Tag.TagType.COUNTRY);

        // Must run after searchableFieldMapping and allTags are filled, because
        // transformSearchFields reads both.
        initSupportedTags();

        biDictionalAdminTypeMap.put(ACCountry.UNITED_ARAB_EMIRATES, Arrays.asList(Tag.TagType.LOCALITY));
        biDictionalAdminTypeMap.put(ACCountry.KUWAIT, Arrays.asList(Tag.TagType.LOCALITY));
        biDictionalAdminTypeMap.put(ACCountry.GB, Arrays.asList(Tag.TagType.POSTALCODE));
        biDictionalAdminTypeMap.put(ACCountry.TURKEY, Arrays.asList(Tag.TagType.CITY));

        Collections.addAll(startAdminTypeBlackList, Tag.TagType.COUNTRY, Tag.TagType.STATE);
    }

    private static void initSupportedTags() {
        // Builds each country's role list from its configured searchable fields, appends
        // POSTALCODE to Gibraltar's list when absent, then swaps the whole map in with one
        // assignment.
        Map<ACCountry, List<Object>> map = AdminConfigurationHelper.getInstance().getAllSearchableField();
        Map<ACCountry, List<Tag.TagType>> res = new HashMap<>();
        for(Map.Entry<ACCountry, List<Object>> entry : map.entrySet()) {
            res.put(entry.getKey(), transformSearchFields(entry.getValue()));
        }
        if(res.containsKey(ACCountry.GIBRALTAR)){
            List<Tag.TagType> t = res.get(ACCountry.GIBRALTAR);
            if(!t.contains(Tag.TagType.POSTALCODE)){
                t.add(Tag.TagType.POSTALCODE);
            }
        }
        supportedTags = res;
    }

    /**
     * Translates field names to tag types, dropping duplicates, then rebuilds the list in allTags
     * order. For example, the fields state, city, rich_postalcode and postalcode give CITY, STATE,
     * POSTALCODE. A name missing from searchableFieldMapping maps to null, which matches no
     * allTags entry and so is dropped.
     */
    private static List<Tag.TagType> transformSearchFields(List<Object> searchableFields){
        List<Tag.TagType> ret = new ArrayList<>();
        for(Object field : searchableFields){
            Tag.TagType tagType = searchableFieldMapping.get(field.toString());
            if(!ret.contains(tagType)){
                ret.add(tagType);
            }
        }
        LinkedList<Tag.TagType> a = new LinkedList<>();
        for(Tag.TagType t : allTags) {
            if(ret.contains(t)) {
                a.add(t);
            }
        }
        return a;
    }

    /**
     * Reading direction for admin tags: START_FIRST and END_FRIST try both ends, while ONLYSTART
     * and ONLYEND try one. Each helper below returns false for a null order.
     */
    public static enum AdminOrder {
        END_FRIST, START_FIRST, ONLYEND, ONLYSTART;

        public static boolean tryFromStart(AdminOrder order){
            return START_FIRST.equals(order) || END_FRIST.equals(order) || ONLYSTART.equals(order);
        }

        public static boolean tryFromEnd(AdminOrder order){
            return START_FIRST.equals(order) || END_FRIST.equals(order) || ONLYEND.equals(order);
        }

        /**
         * True only for START_FIRST and ONLYSTART, the orders whose first attempt is the start.
         */
        public static boolean preferStart(AdminOrder order){
            return START_FIRST.equals(order) || ONLYSTART.equals(order);
        }
    }

    public static AdminOrder getAdminOrder(ACCountry country, String language) {

        // Resolution order is the English override when configured, then the country-language
        // table, the per-country table, the table for the current deployment region, and finally
        // ONLYEND. For example, SOUTH_KOREA with a language whose ISO 639-2/B code is ENG builds
        // the key KOR_ENG and gets ONLYEND, even though the per-country entry is ONLYSTART.
        if (KnowledgeConfig.isAdminOrderEnglishOnlyFromEnd() && Locale.ENGLISH.getLanguage().equalsIgnoreCase(language)){
            return AdminOrder.ONLYEND;
        }
        //get country-language replacements
        if(null != country && null!=language) {
            // Upper-casing the key lets lower-case codes match the upper-case table keys.
            String key = country.getIso3Name() + "_" + LanguageCode.getISO6392BLanguageCode(language);
            AdminOrder ret = ordersByCountryLanguage.get(StringUtils.upperCase(key));
            if(null != ret) {
                return ret;
            }
        }
        //get default replacement for country specification
        AdminOrder ret = orders.get(country);
        if(null != ret) {
            return ret;
        }
        // The region comes from Region.getCurrentRegion, not from the country argument.
        ret = getAdminOrderByRegion(Region.getCurrentRegion(), language);
        if (ret != null) {
            return ret;
        }
        return AdminOrder.ONLYEND;
    }

    public static void setAdminOrder(ACCountry country, AdminOrder order){
        // The table is static, so the change affects every later caller; a null country is
        // ignored.
        if (country != null) {
            orders.put(country, order);
        }
    }

    public static AdminOrder getAdminOrderByRegion(Region region, String language){
        // Repeats the English override, then looks the region up, defaulting to ONLYEND, so the
        // result is never null.
        if (KnowledgeConfig.isAdminOrderEnglishOnlyFromEnd() && Locale.ENGLISH.getLanguage().equalsIgnoreCase(language)){
            return AdminOrder.ONLYEND;
        }
        AdminOrder ret = ordersByRegion.get(region);
        if (ret != null) {
            return ret;
        } else {
            return AdminOrder.ONLYEND;
        }
    }

    public static boolean isValid(List<Tag> tags ,ACCountry country) {

        // a leading preposition makes a multi-tag list invalid
        if(tags.size() > 1 && PrepositionIdentifier.isPreposition(country, tags.get(0).getName())){
            return false;
        }

        return true;
    }

    public static boolean isValidCandidate(List<? extends SearchTerm> terms, ACCountry country) {
        // Each term becomes a tag of its first matching role, checked in the order city, locality,
        // neighbourhood, state, zip, country, county. A term with none of these roles adds no tag.
        // Scores are 0 because isValidTagList counts only the types.
        List<Tag> tags = new ArrayList<Tag>();
        for (SearchTerm candidate : terms) {
            String candiString = candidate.getTerm();
            if (candidate.isCity()) {
                tags.add(new Tag(Tag.TagType.CITY, candiString, 0));
            } else if (candidate.isLocality()) {
                tags.add(new Tag(Tag.TagType.LOCALITY, candiString, 0));
            } else if (candidate.isNeighbourhood) {
                tags.add(new Tag(Tag.TagType.NEIGHBOURHOOD, candiString, 0));
            } else if (candidate.isState()) {
                tags.add(new Tag(Tag.TagType.STATE, candiString, 0));
            } else if (candidate.isZip()) {
                tags.add(new Tag(Tag.TagType.POSTALCODE, candiString, 0));
            } else if (candidate.isCountry()) {
                tags.add(new Tag(Tag.TagType.COUNTRY, candiString, 0));
            } else if (candidate.isCounty()) {
                tags.add(new Tag(Tag.TagType.COUNTY, candiString, 0));
            }
        }

        return isValidTagList(tags, country);
    }

    public static boolean isValidTagList(List<Tag> tags, ACCountry country) {
        // Accepts a list when every counted admin type appears at most once, at least one
        // non-country admin tag is present or isValidCountryOnlyTag allows a lone country, and
        // isValid finds no leading preposition. For example, CITY beijing, STATE sichuan, COUNTRY
        // china passes the counts, while two COUNTRY tags fail with countryNameCount 2.
        int cityNameCount = 0;
        int stateNameCount = 0;
        int postalCodeCount = 0;
        int localityNameCount=0;
        int neighbourHoodCount=0;
        int countryNameCount = 0;
        int countyNameCount = 0;
        int others = 0;

        // for every tag(ex:china, china, beijing, sichuan)
        for(Tag tag : tags) {

            // Types outside these cases, such as STREET or UNKNOWN, are not counted at all.
            switch(tag.getType()) {
                case CITY:
                    cityNameCount++;
                    break;
                case STATE:
                    stateNameCount++;
                    break;
                case LOCALITY:
                    localityNameCount++;
                    break;
                case NEIGHBOURHOOD:
                    neighbourHoodCount++;
                    break;
                case POSTALCODE:
                    postalCodeCount++;
                    break;
                case COUNTRY:
                    countryNameCount++;
                    break;
                case COUNTY:
                    countyNameCount++;
                    break;
            }
        }
        if(others == 1 && (cityNameCount >= 1 || localityNameCount >= 1)) {
            return false;
        }
        // The sum leaves out countryNameCount, so a list holding only a country passes only
        // through isValidCountryOnlyTag.
        if(others <= 1 && cityNameCount <= 1 && stateNameCount <=1 && postalCodeCount <= 1 && localityNameCount <= 1 && countryNameCount <= 1 && countyNameCount <= 1 && neighbourHoodCount <= 1
                && ((others + cityNameCount + stateNameCount + postalCodeCount + localityNameCount + countyNameCount + neighbourHoodCount) > 0 || isValidCountryOnlyTag(tags))) {
            if(isValid(tags,country)) {
                return true;
            }else
                return false;
        } else {
            return false;
        }

    }

    public static boolean isRoleSupported(Tag.TagType roleType, ACCountry country) {
        // A null country, or one absent from supportedTags, means no restriction, so the role is
        // reported as supported.
        if(country == null) {
            return true;
        }
        List<Tag.TagType> tags = supportedTags.get(country);
        if(tags != null) {
            return tags.contains(roleType);
        }
        return true;
    }

    public static List<Tag.TagType> supportedRole(ACCountry country) {
        // Hands back the stored list itself, so a change made by a caller would show in every
        // later lookup.
        if(country == null || !supportedTags.containsKey(country)) {
            return allTags;
        }
        return supportedTags.get(country);
    }

    /**
     * return the order value for tag type. the larger, the closer to start
     * @param type
     * @return
     */
    public static int getTagTypeOrder (Tag.TagType type) {
        // CITY and TOPCITY share rank 2. POSTALCODE and any other unlisted type fall through to
        // -1, which getTagTypeOrderCost skips.
        switch (type) {
            case CITY:{
                return 2;
            }
            case TOPCITY:{
                return 2;
            }
            case LOCALITY: {
                return 1;
            }
            case NEIGHBOURHOOD: {
                return 0;
            }
            case COUNTY: {
                return 3;
            }
            case STATE: {
                return 4;
            }
            case COUNTRY: {
                return 5;
            }
        }

        return -1;
    }

    /**
     *
     * @param tags
     * @param endFirst true when the admin order is read from the end
     * @return
     */
    public static int getTagTypeOrderCost(List<Tag> tags, boolean endFirst) {
        // Sums a penalty for each adjacent pair of ranks that moves against the expected
        // direction: with endFirst the ranks should not fall, otherwise they should not rise. A
        // step of 1 costs 1 and larger steps cost double. For example, with endFirst false, CITY
        // 2, STATE 4, NEIGHBOURHOOD 0 gives 2 to 4, a rise of 2 costing 4, then 4 to 0, which
        // costs nothing, for a total of 4. Fewer than two tags cost 0.
        int ret = 0;
        if (tags.size() > 1) {
            List<Integer> orders = new ArrayList<Integer>(tags.size());
            for (Tag tag : tags) {
                // While no rank has been collected, country tags are skipped, so a country placed
                // before the first ranked tag adds no cost; a later country ranks 5.
                if (orders.isEmpty() && tag.isCountryTag()) {
                    continue;
                }
                int order = getTagTypeOrder(tag.getType());
                //skip tag types without an order value
                if (order != -1) {
                    orders.add(order);
                }
            }
            for (int index = 1; index < orders.size(); index++) {
                int diff = orders.get(index) - orders.get(index - 1);
                if (endFirst && diff < 0 || (!endFirst && diff > 0)) {
                    int cost = Math.abs(diff);
                    if(cost > 1) {
                        cost *= 2;
                    }
                    ret += cost;
                }
            }
        }
        return ret;
    }

    public static int getTagTypeOrderCost(List<Tag> tags, ACCountry country, QueryIdentifierContext context) {
        // Uses the locale language when one is set and the request language otherwise. END_FRIST
        // and ONLYEND make the check end-first, and an English request forces end-first when the
        // config switch is on.
        AdminOrder order = AdminConstrain.getAdminOrder(country, context.getLocale() != null? context.getLocale().getLanguage() : context.getRequestLanguage());
        boolean endFirst = false;
        if(AdminOrder.END_FRIST == order ||
                AdminOrder.ONLYEND == order){
            endFirst = true;
        }

        if(context != null && Locale.ENGLISH.getLanguage().equalsIgnoreCase(context.getRequestLanguage())){
            //force end-first order for english if configured
            if(KnowledgeConfig.checkTagtypeOrderCostForEnglish()) {
                endFirst = true;
            }
        }

        return getTagTypeOrderCost(tags, endFirst);
    }

    public static void sortCandidatesByPattern(List<SearchTermCandidate> candidates, ACCountry country,
                                               QueryIdentifierContext context) {
        // calcu for all candidates
        for(SearchTermCandidate candidate : candidates){
            candidate.tagTypeCost = getTagTypeOrderCost(candidate.tagList, country, context);
        }

        // sorted by pattern's cost
        Collections.sort(candidates, tagTypeOrderComparator);
    }

    /**
     * county order preferred countries:
     * @param country
     * @return
     */
    public static boolean isCountyPreferredCountry(ACCountry country) {
        // True for members of the set parsed from the seven ISO3 codes at class load; null gives
        // false.
        return (country != null) && COUNTY_PREFERRED_COUNTRY.contains(country);
    }

    public static List<Tag.TagType> biDirectionalAdminTypeList(ACCountry country) {
        // Returns null for a country with no entry, so callers need a null check.
        return biDictionalAdminTypeMap.get(country);
    }

    public static boolean isValidCountryOnlyTag(List<Tag> tags) {
       // The first COUNTRY tag whose name parses to a country in validCountryOnly decides the
       // result: true only when AdminCandidateGenerateHelper.adminRoleCount finds no admin role
       // tags in the list. With no such tag the result is false.
       for(Tag t : tags) {
            if(t.getType() == Tag.TagType.COUNTRY
                    && validCountryOnly.contains(KnowledgeUtil.getInstance().parseACCountry(t.getName()))) {
                return AdminCandidateGenerateHelper.adminRoleCount(tags) == 0;
            }
        }
        return false;
    }

    static Comparator<SearchTermCandidate> tagTypeOrderComparator = new Comparator<SearchTermCandidate>(){
        @Override
        public int compare(SearchTermCandidate a, SearchTermCandidate b){
            // Orders by tagTypeCost ascending, the order sortCandidatesByPattern relies on.
            return Double.compare(a.tagTypeCost, b.tagTypeCost);
        }};
}

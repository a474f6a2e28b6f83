/*
 * Turns a user's saved place preferences into data for personalized search suggestions. It builds
 * tag-sequence search patterns from a country- and locale-specific display template and from
 * configured personalization patterns, then fills them with the preference's field values to get
 * candidate strings. It also matches a query against a preference by tagging the query with the
 * preference's normalized names. buildEntityStrings drives the main path: getSearchPatternList
 * picks patterns by entity type, getTags collects every tag they use, getNameMap looks up a value
 * per tag, and combineEntityNameByPattern expands each pattern into strings. All methods are
 * static, and the only shared state is the static pattern lists filled once when the class loads.
 */
package com.fenvovel.search.personalization.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.knowledge.tagging.SimpleTagger;
import com.fenvovel.onboard.commons.knowledge.tagging.TokenList;
import com.fenvovel.onboard.commons.searchpattern.SearchPattern;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.unifiedautosuggest.util.PatternValidatorFactory;
import com.fenvovel.onboard.search.wordsuggestion.config.WordSuggestionConfig;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap;
import com.fenvovel.onboard.search.wordsuggestion.util.GeocodingUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.PlaceUtils;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;
import com.fenvovel.search.personalization.data.preference.CategoryPreference;
import com.fenvovel.search.personalization.data.preference.EntityPreference;
import com.fenvovel.search.personalization.data.preference.PoiPreference;
import com.fenvovel.search.personalization.data.preference.QueryPreference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class P13NUtils
{
    /**
     * Holds four fixed POI patterns, set in the static block below. Both POI paths append all of
     * them after their template-derived patterns.
     */
    static List<SearchPattern> POI_SERACH_PATTERN_LIST = new ArrayList<SearchPattern>();
    static List<SearchPattern> ADDRESS_SERACH_PATTERN_LIST = new ArrayList<SearchPattern>();
    static List<SearchPattern> STREET_SEARCH_PATTERN_LIST = new ArrayList<SearchPattern>();
    static List<SearchPattern> CITY_SEARCH_PATTERN_LIST = new ArrayList<SearchPattern>();

    /**
     * Runs once at class load and fills the POI list in this order: BRAND; BRAND CITY; BRAND
     * STREET CITY; CITY BRAND.
     */
    static
    {
        SearchPattern pattern = new SearchPattern();
        pattern.addTag(Tag.BRAND);
        POI_SERACH_PATTERN_LIST.add(pattern);

        pattern = new SearchPattern();
        pattern.addTag(Tag.BRAND);
        pattern.addTag(Tag.CITY);
        POI_SERACH_PATTERN_LIST.add(pattern);

        pattern = new SearchPattern();
        pattern.addTag(Tag.BRAND);
        pattern.addTag(Tag.STREET);
        pattern.addTag(Tag.CITY);
        POI_SERACH_PATTERN_LIST.add(pattern);

        pattern = new SearchPattern();
        pattern.addTag(Tag.CITY);
        pattern.addTag(Tag.BRAND);
        POI_SERACH_PATTERN_LIST.add(pattern);
    }

    /**
     * Builds a new pattern with BRAND first and then the given pattern's tags in their order, so
     * STREET CITY becomes BRAND STREET CITY. The given pattern is left unchanged.
     */
    private static SearchPattern addBrandToDisplayPattern(SearchPattern primarySearchPattern)
    {
        SearchPattern pattern = new SearchPattern();
        pattern.addTag(Tag.BRAND);
        for(Tag tag : primarySearchPattern.getTags())
        {
            pattern.addTag(tag);
        }
        return pattern;
    }

    /**
     * Builds a new pattern with each STREET swapped for BRAND in the same position, so STREET CITY
     * ZIP becomes BRAND CITY ZIP. A pattern without STREET comes back as a copy with the same
     * tags.
     */
    private static SearchPattern substitueStreetInDisplayPattern(SearchPattern primarySearchPattern)
    {
        SearchPattern pattern = new SearchPattern();
        for(Tag tag : primarySearchPattern.getTags())
        {
            if(tag.equals(Tag.STREET))
            {
                pattern.addTag(Tag.BRAND);
            }
            else
            {
                pattern.addTag(tag);
            }
        }
        return pattern;
    }

    /**
     * Returns an empty list if the country is missing or cannot be parsed, the brand-type template
     * for this locale and country's first address line is empty, or the template yields no tags.
     * Otherwise it returns two template-derived patterns followed by the four fixed POI patterns.
     */
    public static List<SearchPattern> getSearchPatternList(PoiPreference poiPreference, Locale locale)
    {
        List<SearchPattern> searchPatternList = new ArrayList<SearchPattern>();
        DisplayFormatterTemplate.TemplateType templateType = PlaceUtils.getTemplateType(Tag.BRAND);
        ACCountry coutry = getCountry(poiPreference);
        if(null == coutry)
        {
            return searchPatternList;
        }
        String template = DisplayFormatterTemplate.getInstance().getTemplate(locale, templateType, coutry.getIso3Name(), AddressLine.one);
        if(StringUtils.isEmpty(template))
        {
            return searchPatternList;
        }

        List<Tag> list = DisplayFormatter.toTagList(template);
        if(list.isEmpty())
        {
            return searchPatternList;
        }

        SearchPattern displaySearchPattern = new SearchPattern();
        // House numbers are left out, so every pattern returned here is built from the template
        // without DOOR.
        for(Tag tag : list)
        {
            if(tag.equals(Tag.DOOR))
            {
                continue;
            }
            displaySearchPattern.addTag(tag);
        }

        searchPatternList.add(addBrandToDisplayPattern(displaySearchPattern));
        searchPatternList.add(substitueStreetInDisplayPattern(displaySearchPattern));
        searchPatternList.addAll(POI_SERACH_PATTERN_LIST);

        return searchPatternList;
    }

    /**
     * Returns an empty list when the type is null or UNKNOWN, or when no template type, country,
     * template or template tags are found. Otherwise the entity type picks which pattern group is
     * added.
     */
    public static List<SearchPattern> getSearchPatternList(EntityPreference entityPreference, Locale locale)
    {
        List<SearchPattern> searchPatternList = new ArrayList<SearchPattern>();

        // The null check must come first, because getTemplateType calls equals on this type.
        if(entityPreference.getEntityType() == null || entityPreference.getEntityType().equals(Tag.UNKNOWN))
        {
            return searchPatternList;
        }
        DisplayFormatterTemplate.TemplateType templateType = getTemplateType(entityPreference);

        if(templateType == null)
        {
            return searchPatternList;
        }

        ACCountry coutry = getCountry(entityPreference);
        if(null == coutry)
        {
            return searchPatternList;
        }
        String template = DisplayFormatterTemplate.getInstance().getTemplate(locale, templateType, coutry.getIso3Name(), AddressLine.one);
        if(StringUtils.isEmpty(template))
        {
            return searchPatternList;
        }

        List<Tag> list = DisplayFormatter.toTagList(template);
        if(list.isEmpty())
        {
            return searchPatternList;
        }

        // Keeps every template tag, DOOR included; only the POI branch strips DOOR later.
        SearchPattern primarySearchPattern = new SearchPattern();
        for(Tag tag : list)
        {
            primarySearchPattern.addTag(tag);
        }

        // Addresses get both the configured ADDRESS and STREET patterns, in that order. The
        // template pattern itself is added unchanged only when the type falls into none of the
        // four groups.
        if(isAddress(entityPreference))
        {
            addAddressPattern(searchPatternList, primarySearchPattern);
            addStreetPattern(searchPatternList, primarySearchPattern);
        }
        else if(isCity(entityPreference))
        {
            addCityPattern(searchPatternList, primarySearchPattern);
        }
        else if(isStreet(entityPreference))
        {
            addStreetPattern(searchPatternList, primarySearchPattern);
        }
        else if(isPoi(entityPreference))
        {
            addPoiPattern(searchPatternList, primarySearchPattern);
        }
        else
        {
            searchPatternList.add(primarySearchPattern);
        }
        return searchPatternList;
    }

    /**
     * This checker and the three below it return false for a null type. Each accepts both the
     * plain tag and its P13N counterpart.
     */
    private static boolean isAddress(EntityPreference entityPreference)
    {
        Tag tag = entityPreference.getEntityType();
        if(tag == null)
        {
            return false;
        }
        return Tag.ADDRESS.equals(tag) || Tag.P13N_ADDRESS.equals(tag);
    }

    private static boolean isCity(EntityPreference entityPreference)
    {
        Tag tag = entityPreference.getEntityType();
        if(tag == null)
        {
            return false;
        }
        return Tag.CITY.equals(tag) || Tag.P13N_CITY.equals(tag);
    }

    private static boolean isStreet(EntityPreference entityPreference)
    {
        Tag tag = entityPreference.getEntityType();
        if(tag == null)
        {
            return false;
        }
        return Tag.STREET.equals(tag) || Tag.P13N_STREET.equals(tag);
    }

    /**
     * A plain BRAND type is treated as a POI, the same as P13N_POI.
     */
    private static boolean isPoi(EntityPreference entityPreference)
    {
        Tag tag = entityPreference.getEntityType();
        if(tag == null)
        {
            return false;
        }
        return Tag.BRAND.equals(tag) || Tag.P13N_POI.equals(tag);
    }

    /**
     * Copies the prediction pattern's tags, in order, into a new search pattern.
     */
    private static SearchPattern convertPattern(PredictionPattern predictionPattern)
    {
        SearchPattern pattern = new SearchPattern();
        for(Tag tag : predictionPattern.getTags())
        {
            pattern.addTag(tag);
        }
        return pattern;
    }

    /**
     * Appends the configured ADDRESS personalization patterns, converted, in the order the config
     * returns them.
     */
    private static void addAddressPattern(List<SearchPattern> searchPatternList, SearchPattern primarySearchPattern)
    {
        List<PredictionPattern> patternList = WordSuggestionConfig.getPersonalizationPatterns(Tag.ADDRESS);
        for(PredictionPattern pattern : patternList)
        {
            searchPatternList.add(convertPattern(pattern));
        }
    }

    private static void addStreetPattern(List<SearchPattern> searchPatternList, SearchPattern primarySearchPattern)
    {
        List<PredictionPattern> patternList = WordSuggestionConfig.getPersonalizationPatterns(Tag.STREET);
        for(PredictionPattern pattern : patternList)
        {
            searchPatternList.add(convertPattern(pattern));
        }
    }

    private static void addCityPattern(List<SearchPattern> searchPatternList, SearchPattern primarySearchPattern)
    {
        List<PredictionPattern> patternList = WordSuggestionConfig.getPersonalizationPatterns(Tag.CITY);
        for(PredictionPattern pattern : patternList)
        {
            searchPatternList.add(convertPattern(pattern));
        }
    }

    /**
     * Adds the configured BRAND patterns, then the same template-derived pair and fixed list that
     * the POI-preference overload produces. The same pattern can appear more than once, but
     * buildEntityStrings collects its strings in a set, so the repeats add no duplicate strings.
     */
    private static void addPoiPattern(List<SearchPattern> searchPatternList, SearchPattern primarySearchPattern)
    {
        List<PredictionPattern> patternList = WordSuggestionConfig.getPersonalizationPatterns(Tag.BRAND);
        for(PredictionPattern pattern : patternList)
        {
            searchPatternList.add(convertPattern(pattern));

        }
        // patterns derived from the display template, without house number
        SearchPattern displaySearchPattern = new SearchPattern();
        for(Tag tag : primarySearchPattern.getTags())
        {
            if(tag.equals(Tag.DOOR))
            {
                continue;
            }
            displaySearchPattern.addTag(tag);
        }

        searchPatternList.add(addBrandToDisplayPattern(displaySearchPattern));
        searchPatternList.add(substitueStreetInDisplayPattern(displaySearchPattern));
        searchPatternList.addAll(POI_SERACH_PATTERN_LIST);
    }

    /**
     * The caller must pass a non-null entity type. Brand and P13N_POI types take their template
     * type from PlaceUtils, and every other type takes it from GeocodingUtils.
     */
    private static DisplayFormatterTemplate.TemplateType getTemplateType(
    EntityPreference entityPreference)
    {
        Tag entityType = entityPreference.getEntityType();
        if(entityType.equals(Tag.BRAND) || entityType.equals(Tag.P13N_POI))
        {
            return PlaceUtils.getTemplateType(entityType);
        }
        return GeocodingUtils.getTemplateType(entityType);
    }

    /**
     * Returns null for a null preference or a null or empty country string. Otherwise it returns
     * whatever parseBasicCountry gives, and callers treat a null result as having no template.
     */
    public static ACCountry getCountry(PoiPreference poiPreference)
    {
        if(null == poiPreference)
        {
            return null;
        }
        if(StringUtils.isEmpty(poiPreference.getCountry()))
        {
            return null;
        }
        return ACCountry.parseBasicCountry(poiPreference.getCountry());
    }

    public static ACCountry getCountry(EntityPreference entityPreference)
    {
        if(null == entityPreference)
        {
            return null;
        }
        if(StringUtils.isEmpty(entityPreference.getCountry()))
        {
            return null;
        }
        return ACCountry.parseBasicCountry(entityPreference.getCountry());
    }

    /**
     * Maps a tag to the matching POI field, with BRAND giving the POI name. DOOR and any unlisted
     * tag give null. The tag must be non-null, because a switch on a null enum throws
     * NullPointerException.
     */
    public static String getName(PoiPreference pref, Tag tag)
    {
        switch(tag)
        {
            case BRAND:
                return pref.getPoiName();
            case STREET:
                return pref.getStreet();
            case CITY:
                return pref.getCity();
            case LOCALITY:
                return pref.getLocality();
            case COUNTY:
                return pref.getCounty();
            case STATE:
                return pref.getState();
            case COUNTRY:
                return pref.getCountry();
            case ZIP:
                return pref.getPostalcode();
            default:
                return null;
        }
    }

    /**
     * Works like the POI version, but BRAND gives the single entity name and DOOR gives the house
     * number.
     */
    public static String getName(EntityPreference pref, Tag tag)
    {
        switch(tag)
        {
            case BRAND:
                return pref.getEntityName();
            case STREET:
                return pref.getStreet();
            case CITY:
                return pref.getCity();
            case LOCALITY:
                return pref.getLocality();
            case COUNTY:
                return pref.getCounty();
            case STATE:
                return pref.getState();
            case COUNTRY:
                return pref.getCountry();
            case ZIP:
                return pref.getPostalcode();
            case DOOR:
                return pref.getHouseNumber();
            default:
                return null;
        }
    }

    /**
     * Every tag gets an entry, even when its value is null, so a tag with no value maps to an
     * empty set. That empty set later makes combineEntityNameByPattern drop any pattern using the
     * tag. Repeated tags share one set.
     */
    public static Map<Tag, Set<String>> getNameMap(EntityPreference pref, Collection<Tag> tagList)
    {
        Map<Tag, Set<String>> nameMap = new HashMap<Tag, Set<String>>();
        for(Tag tag : tagList)
        {
            Set<String> names = nameMap.get(tag);
            if(null == names)
            {
                names = new HashSet<String>();
                nameMap.put(tag, names);
            }
            String name = getName(pref, tag);
            if(null != name)
            {
                names.add(name);
            }
        }
        return nameMap;
    }

    /**
     * Returns the union of tags across all patterns, without duplicates or order, so each tag's
     * value is looked up only once.
     */
    public static Collection<Tag> getTags(List<SearchPattern> searchPatternList)
    {
        Set<Tag> tags = new HashSet<Tag>();
        for(SearchPattern searchPattern : searchPatternList)
        {
            tags.addAll(searchPattern.getTags());
        }
        return tags;
    }

    /**
     * Builds the tagger dictionary from the preference's values, each normalized for index
     * building. Every non-empty entity name is added as a brand, while each other field adds at
     * most one value. Null or empty fields are skipped.
     */
    public static TaggedNameMap getNameMap(EntityPreference entityPreference)
    {
        TaggedNameMap taggedNameMap = new TaggedNameMap();

        if(CollectionUtils.isNotEmpty(entityPreference.getEntityNames()))
        {
            for(EntityPreference.EntityName entityName : entityPreference.getEntityNames())
            {
                if(StringUtils.isNotEmpty(entityName.getName()))
                    taggedNameMap.addBrand(Util.normalize4IndexBuilding(entityName.getName()));
            }
        }

        if(StringUtils.isNotEmpty(entityPreference.getHouseNumber()))
            taggedNameMap.addDoor(Util.normalize4IndexBuilding(entityPreference.getHouseNumber()));

        if(StringUtils.isNotEmpty(entityPreference.getStreet()))
            taggedNameMap.addStreet(Util.normalize4IndexBuilding(entityPreference.getStreet()));


        if(StringUtils.isNotEmpty(entityPreference.getPostalcode()))
            taggedNameMap.addZip(Util.normalize4IndexBuilding(entityPreference.getPostalcode()));

        if(StringUtils.isNotEmpty(entityPreference.getLocality()))
            taggedNameMap.addLocality(Util.normalize4IndexBuilding(entityPreference.getLocality()));

        if(StringUtils.isNotEmpty(entityPreference.getCity()))
            taggedNameMap.addCity(Util.normalize4IndexBuilding(entityPreference.getCity()));

        if(StringUtils.isNotEmpty(entityPreference.getCounty()))
            taggedNameMap.addCounty(Util.normalize4IndexBuilding(entityPreference.getCounty()));

        if(StringUtils.isNotEmpty(entityPreference.getState()))
            taggedNameMap.addState(Util.normalize4IndexBuilding(entityPreference.getState()));

        if(StringUtils.isNotEmpty(entityPreference.getCountry()))
            taggedNameMap.addCountry(Util.normalize4IndexBuilding(entityPreference.getCountry()));

        return taggedNameMap;
    }

    /**
     * Normalizes the query with query normalization and tags it against the index-normalized
     * names. It returns true at the first tagging that passes isValidPattern, and false when none
     * does or the tagger yields none.
     */
    public static boolean matchEntityPreference(EntityPreference entityPreference, String query)
    {
        TaggedNameMap taggedNameMap = getNameMap(entityPreference);

        SimpleTagger simpleTagger = new SimpleTagger(taggedNameMap);

        for(TokenList tokenList : simpleTagger.tag(Util.normalize4Query(query)))
        {
            if(isValidPattern(tokenList, entityPreference))
                return true;
        }

        return false;
    }

    /**
     * Rejects any tagging that has an UNKNOWN tag, meaning at least one query token matched no
     * preference field. Any other tagging is judged by the shared pattern validator.
     */
    private static boolean isValidPattern(TokenList tokenList, EntityPreference entityPreference)
    {
        List<Tag> tags = tokenList.getTagList();

        if(tags.contains(Tag.UNKNOWN))
        {
            return false;
        }

        return PatternValidatorFactory.getPatternValidator().isValid(tags);
    }

    /**
     * Builds the patterns, looks up names for their tags, and expands each pattern into strings.
     * The result is a HashSet, so identical strings from different patterns collapse and the order
     * is unspecified. A preference with no patterns gives an empty collection.
     */
    public static Collection<String> buildEntityStrings(EntityPreference pref, Locale locale)
    {
        Set<String> entityStringSet = new HashSet<String>();

        List<SearchPattern> searchPatternList = getSearchPatternList(pref, locale);
        Map<Tag, Set<String>> nameMap = getNameMap(pref, getTags(searchPatternList));

        for(SearchPattern searchPattern : searchPatternList)
        {
            List<String> entityStringList = buildEntityStringBySearchPattern(nameMap, searchPattern);
            entityStringSet.addAll(entityStringList);
        }
        return entityStringSet;
    }

    /**
     * Joins one name per tag with single spaces, following the pattern's tag order. For example,
     * BRAND {Cafe} and CITY {Paris} with pattern BRAND CITY give ["Cafe Paris"]. An empty pattern,
     * or any tag with no names, gives an empty list.
     */
    public static List<String> buildEntityStringBySearchPattern(Map<Tag, Set<String>> nameMap,
    SearchPattern searchPattern)
    {
        List<StringBuilder> entityNameList = new ArrayList<StringBuilder>();
        combineEntityNameByPattern(searchPattern.getTags(), 0, nameMap, entityNameList);

        List<String> entityStringList = new ArrayList<String>();
        for(StringBuilder entityName : entityNameList)
        {
            entityStringList.add(entityName.toString());
        }
        return entityStringList;
    }

    // Appends each name of the tag at 'start' to every name built so far, then recurses to the next tag
    private static void combineEntityNameByPattern(List<Tag> tagList, int start,
    Map<Tag, Set<String>> nameMap, List<StringBuilder> entityNameList)
    {

        // Recursion stops once every tag has been consumed, so the depth equals the pattern's tag
        // count.
        if(start >= tagList.size())
        {
            return;
        }

        Set<String> names = nameMap.get(tagList.get(start));
        // A tag that is absent from the map, or that maps to an empty set, discards every partial
        // string built so far. The whole pattern then yields nothing, even if earlier tags had
        // values.
        if(CollectionUtils.isEmpty(names))
        {
            entityNameList.clear();
            return; // drop pattern;
        }

        // Takes a snapshot of the partial strings before clearing the output list, so each new
        // name can be appended to every earlier combination.
        List<StringBuilder> entityNameListTemp = new ArrayList<StringBuilder>();
        entityNameListTemp.addAll(entityNameList);
        entityNameList.clear();

        for(String name : names)
        {
            // The first tag starts a fresh string per name, and later tags append a space plus the
            // name to each snapshot string. The result count is therefore the product of the set
            // sizes, so two brand names and one city give two strings.
            if(start == 0)
            {
                StringBuilder newName = new StringBuilder();
                newName.append(name);

                entityNameList.add(newName);
            }
            else
            {
                for(StringBuilder entityName : entityNameListTemp)
                {
                    StringBuilder newName = new StringBuilder(entityName);
                    newName.append(" ").append(name);
                    entityNameList.add(newName);
                }
            }
        }

        combineEntityNameByPattern(tagList, start + 1, nameMap, entityNameList);
    }

    /**
     * Orders preferences by descending frequency. Ties return 0, and Collections.sort is stable,
     * so tied items keep their input order.
     */
    private static class CategoryPreferenceComparator implements Comparator<CategoryPreference>
    {
        @Override
        public int compare(CategoryPreference o1, CategoryPreference o2)
        {
            return o2.getFreq() - o1.getFreq();
        }
    }

    /**
     * Orders query preferences the same way, highest frequency first.
     */
    private static class QueryPreferenceComparator implements Comparator<QueryPreference>
    {
        @Override
        public int compare(QueryPreference o1, QueryPreference o2)
        {
            return o2.getFreq() - o1.getFreq();
        }
    }

    /**
     * Sorts a copy, so the caller's list is not reordered. Frequencies 3, 9, 5 come back as 9, 5,
     * 3.
     */
    public static List<QueryPreference> sortQueryPreferenceByFreq(List<QueryPreference> queryPreferenceList)
    {
        List<QueryPreference> freqQueryList = new ArrayList<QueryPreference>(queryPreferenceList);
        Collections.sort(freqQueryList, new QueryPreferenceComparator());
        return freqQueryList;
    }

    /**
     * Sorts a copy by descending frequency and leaves the input list untouched.
     */
    public static List<CategoryPreference> sortCategoryPreferenceByFreq(List<CategoryPreference> categoryPreferenceList)
    {
        List<CategoryPreference> freqCategoryPreferenceList = new ArrayList<CategoryPreference>(categoryPreferenceList);
        Collections.sort(freqCategoryPreferenceList, new CategoryPreferenceComparator());
        return freqCategoryPreferenceList;
    }

    public static boolean isPrefix(String name, String query)
    {
        // Normalizes the name for index building and the query for querying, then runs a
        // case-sensitive prefix test. Both sides must therefore go through their matching
        // normalizations before being compared.
        return StringUtils.startsWith(Util.normalize4IndexBuilding(name), Util.normalize4Query(query));
    }

    /**
     * Compares the raw POI name without normalization and ignores case, so the name "Cafe Rouge"
     * with the query "cafe r" returns true.
     */
    public static boolean isPrefix(PoiPreference poiPreference, String query)
    {
        return StringUtils.startsWithIgnoreCase(poiPreference.getPoiName(), query);
    }
}

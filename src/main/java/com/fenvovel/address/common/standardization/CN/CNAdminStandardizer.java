/*
 * Standardizes Chinese administrative city names. initialize builds two regexes from the
 * repository's city suffix aliases. standardize lowercases the name and strips symbols and
 * bracketed text, then tries the pattern with a leading 国家 or 国家级 word, then the pattern with a
 * suffix only; if neither matches, the whole name is the city. composeAdmin then maps each part to
 * its root form through the knowledge repository. initialize must run first, because the patterns
 * are null until then.
 */
package com.fenvovel.address.common.standardization.CN;

import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.standardization.ComponentStandardizer;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class CNAdminStandardizer extends ComponentStandardizer {
    
    public Pattern PATTERN_PREFIX_BODY_SUFFIX;
    public Pattern PATTERN_BODY_SUFFIX;
    /**
     * The city group is lazy, so it takes as little text as it can and the anchored suffix group
     * at the end takes the longest suffix that still matches.
     */
    public String PATTERN_CITY_NAME = "(.+?)";
    
    @Override
    public synchronized boolean initialize(KnowledgeRepository knowledgeRepository) {
        if (init) {
            return true;
        }
        super.initialize(knowledgeRepository);
            String prefix = "()";
            if (!CollectionUtils.isEmpty(knowledgeRepository.getCityPrefixList())) {
                createPatternFromAliasContainers(knowledgeRepository.getCityPrefixList());
            }
            // 国家级 is tried before 国家, so input starting with 国家级 does not leave 级 at the front of
            // the city.
            String country = "(国家级|国家)";
            String suffix = "()";
            if (!CollectionUtils.isEmpty(knowledgeRepository.getCitySuffixList())) {
                // With no suffix aliases the suffix group stays as "()", which matches only an
                // empty string, so the city extends to the end of the text.
                suffix = createPatternFromAliasContainers(knowledgeRepository.getCitySuffixList());
            }  
            // Group 1 is the 国家 word, groups 2 and 4 are optional separators, group 3 is the city
            // and group 5 is the suffix.
            PATTERN_PREFIX_BODY_SUFFIX = Pattern.compile("^" + country + "([\\s-,]?)" + PATTERN_CITY_NAME + "([\\s-,]?)" + suffix + "$");
            PATTERN_BODY_SUFFIX = Pattern.compile("^" + PATTERN_CITY_NAME + "([\\s-,]?)" + suffix + "$");
        return true;
    }

    @Override
    public Admin standardize(String nameString, boolean needCleanUp) {
        // Null, empty and whitespace-only input all return null.
        if (StringUtils.isEmpty(nameString) || StringUtils.isBlank(nameString)) {
            return null;
        }
        String name = nameString;
        String city = "";
        String prefixDirection = "";
        String cityPrefix = "";
        String citySuffix = "";
        if (needCleanUp) {
            name = cleanUp(name);
        }
        String simpleName;
        if (locale == null) {
            simpleName = name.toLowerCase();
        } else {
            simpleName = name.toLowerCase(locale);
        }
        simpleName = removeSymbols(simpleName);
        try {
            Matcher matcher;
            // For example, if 市 is a suffix alias, 国家北京市 gives prefix 国家, city 北京 and suffix 市.
            // 北京市 falls through to the second pattern and gives city 北京 with suffix 市.
            if ((matcher = PATTERN_PREFIX_BODY_SUFFIX.matcher(simpleName)).matches()) {
            	cityPrefix = matcher.group(1);
            	city = matcher.group(3);
            	citySuffix = matcher.group(5);
            } else {
            	Matcher matcher2;
                if ((matcher2 = PATTERN_BODY_SUFFIX.matcher(simpleName)).matches()) {
                	city = matcher2.group(1);
                	citySuffix = matcher2.group(3);
                	
                } else {
                	city = simpleName;
                }
            }
            return composeAdmin(name, city, prefixDirection, cityPrefix, citySuffix);
        } catch (IllegalStateException e) {
            return null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
    
    /**
     * When called from standardize, prefixDirection is always empty.
     */
    protected Admin composeAdmin(String name, String city, String prefixDirection, 
            String cityPrefix, String citySuffix) {
        RootAliasContainer directionRoot = knowledgeRepository
                .getDirectionRoot(prefixDirection);
        RootAliasContainer cityPrefixRoot = knowledgeRepository
                .getCityPrefixRoot(cityPrefix);
        RootAliasContainer citySuffixRoot = knowledgeRepository
                .getCitySuffixRoot(citySuffix);
        RootAliasContainer cityRoot = knowledgeRepository.getCityRoot(city);
        String cityName = null;
        if (directionRoot != null) {
            prefixDirection = directionRoot.getRoot();
        }

        if (cityPrefixRoot != null) {
            cityPrefix = cityPrefixRoot.getRoot();
        }
        if (citySuffixRoot != null) {
            citySuffix = citySuffixRoot.getRoot();
        }
        // A city with no known root keeps its text after the repository's common-word replacement.
        // Other parts without a root stay as they were extracted.
        if (cityRoot != null) {
            cityName = cityRoot.getRoot();
        } else {
            cityName = KnowledgeHelper.commonWordReplace(knowledgeRepository, city);
        }
        return new Admin(name, cityName, prefixDirection, cityPrefix, citySuffix);
    }
    
    /**
     * Removes every · and -, then deletes everything from the first ASCII or full-width opening
     * parenthesis to the last closing one. Because the match is greedy, a(b)c(d) becomes a.
     */
    private String removeSymbols(String query){
    	String name = query;
    	name = name.replaceAll("·|-", "");
    	name = name.replaceAll("[(|（].*[）|)]", "");
    	return name;
    }

}

/*
 * Builds and caches address display condition rules, keyed by country and language. A single
 * instance loads the XML rule file for the current region, or a general file if that gives
 * nothing, into a map of policy beans by country and then language. Condition rules are built from
 * those beans on demand and kept in a shared static cache. getConditionPolicies merges the cached
 * lists from most specific to most general. getInstanceWithInit must run before the first
 * getInstance call, or its country list is never pre-built.
 */
package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.ChangeRichNameRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.ConditionRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.ExculdeRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.PreferedDisplayNameRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.PriorityRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.ReplaceRule;
import com.fenvovel.query.knowledge.address.display.xml.DisplayRuleBeanHandler;
import com.fenvovel.query.knowledge.address.display.xml.bean.ConditionPolicyBean;
import com.fenvovel.query.knowledge.address.display.xml.bean.RuleBean;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.xml.sax.InputSource;

/**
 * 该类为规则组的管理类。
 *
 */
public class DisplayRuleManager {
    /**
     * Parsed policy beans: the outer key is the country string (ISO3 name or "default"), the inner
     * key is the language string or "default"; each successful parse replaces the whole map.
     */
    private Map<String, Map<String, List<ConditionPolicyBean>>> countryConditionPolicyBeanMap = new HashMap<String, Map<String, List<ConditionPolicyBean>>>();
    /**
     * Built rules keyed by generateKey; static, so every caller shares them, and filled lazily or
     * by initCountries.
     */
    private volatile static Map<String, List<ConditionRule>> conditionRules = new ConcurrentHashMap<String, List<ConditionRule>>();
    /**
     * Read only by the constructor, so it takes effect only if it is set before LazyHolder first
     * loads.
     */
    private static List<ACCountry> initCountryList;
    private DisplayRuleManager() {
        init();
        if (CollectionUtils.isNotEmpty(initCountryList)) {
            initCountries(initCountryList);
        }
    }

    public static DisplayRuleManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public static DisplayRuleManager getInstanceWithInit(List<ACCountry> initCountryList) {
        DisplayRuleManager.initCountryList = initCountryList;
        return LazyHolder.INSTANCE;
    }

    /**
     * Double-checked load: the first caller parses the rule file under the instance lock, and
     * later callers return at once.
     */
    public void init() {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            loadConditionRuleBeanMap();
            initialized = true;
        }
    }

    /**
     * Only clears the flag; cached rules and parsed beans stay, and the next init call parses the
     * file again.
     */
    public void cleanUp() {
        initialized = false;
    }
	public void loadConditionRuleBeanMap() {
		STimer.push("initDisplayRuleManager");
		try {
			// The region name is lower-cased into the file name, e.g. a region named X reads
			// display_rules_x.xml.
			loadDisplayBeanDefinition("misc/geocoder/display_rules_" + Region.getCurrentRegion().toString().toLowerCase(Locale.ROOT) + ".xml");
			// The general file is read only when the region file was missing or could not be
			// parsed, or when it produced no beans.
			if (countryConditionPolicyBeanMap == null || countryConditionPolicyBeanMap.isEmpty()) {
				loadDisplayBeanDefinition("misc/geocoder/display_rules.xml");
			}
		} catch (Exception e) {
			STimer.error("InitConditionRuleBeanMapFailure", e.getMessage());
			e.printStackTrace();
		} finally {
			STimer.pop();
		}
	}

    private static boolean initialized = false;

    private static class LazyHolder {
        /**
         * Created on the first access to LazyHolder, which the JVM performs once and
         * thread-safely.
         */
        private static final DisplayRuleManager INSTANCE = new DisplayRuleManager();

    }

    private void loadDisplayBeanDefinition(String location) {
        try (InputStream is = SearchResourceLoader.getResourceAsStream(location)) {
            if (is == null) {
                // A missing resource is reported but not thrown, so the manager keeps whatever
                // beans it already had.
                new RuntimeException("[" + location + "] not found!").printStackTrace();
                return;
            }

            byte[] buff = null;
            int rn = 0;
            // Reads the whole stream into buff in chunks sized by available() (at least one byte),
            // appending only the bytes actually read, until read returns -1.
            while (rn != -1) {
                byte[] tmpBuff = new byte[Math.max(1, is.available())];
                rn = is.read(tmpBuff);
                if (rn > 0) {
                    buff = ArrayUtils.addAll(buff, ArrayUtils.subarray(tmpBuff, 0, rn));
                }
            }
            InputSource source = new InputSource(new ByteArrayInputStream(buff));
            // configure the SAXParser
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External entities are turned off, so the parse uses only the content of the rule
            // file itself.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = spf.newSAXParser();
            DisplayRuleBeanHandler handler = new DisplayRuleBeanHandler();
            saxParser.parse(source, handler);
            // A parse error skips this assignment and leaves the previous map in place.
            countryConditionPolicyBeanMap = handler.getCountryConditionPolicyBeanMap();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pre-builds the common entry, then for each country its default entry, its per-language
     * entries, and the language entries that apply to all countries.
     */
    private void initCountries(List<ACCountry> initCountries) {
        // init default region
        initConditionRules(null, null);
        for (ACCountry country : initCountries) {
            initConditionRules(country, null);
            for (ACLanguage language : country.getLanguages()) {
                initConditionRules(country, language);
                initConditionRules(null, language);
            }
        }
    }

    /**
     * Example: ISO3 "fra" with language "fr" gives "FRA_FR", no country with "fr" gives
     * "DEFAULT_FR", and both null give "DEFAULT".
     */
    public String generateKey(ACCountry country, ACLanguage language) {
        String key = "DEFAULT";
        if (country != null) {
            key = country.getIso3Name();
        }
        if (language != null) {
            key += "_" + language.getLanguage();
        }
        return key.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns null when country is null. Otherwise it returns a new list in this order: country
     * with language, country default, language default, then common rules. The middle two are
     * added only when a language is given, because with no language the first lookup already is
     * the country default.
     */
    public List<ConditionRule> getConditionPolicies(ACCountry country, ACLanguage language) {
        if (country == null) {
            return null;
        }
        List<ConditionRule> rules = new ArrayList<ConditionRule>();
        List<ConditionRule> specificCountryRule = getConditionRules(country, language);
        List<ConditionRule> defaultLanguageRules = getConditionRules(country, null);
        List<ConditionRule> defaultCountryLanguageRules = getConditionRules(null, language);
        List<ConditionRule> commonRules = getConditionRules(null, null);
        if (specificCountryRule != null) {
            rules.addAll(specificCountryRule);
        }
        if (language != null && defaultLanguageRules != null) {
            rules.addAll(defaultLanguageRules);
        }
        if (language != null && defaultCountryLanguageRules != null) {
            rules.addAll(defaultCountryLanguageRules);
        }
        if (commonRules != null) {
            rules.addAll(commonRules);
        }
        return rules;
    }

    /**
     * Double-checked against the shared map: a missing or empty entry triggers a build under the
     * map's lock. Keys that have no beans are never stored, so every call for them tries the build
     * again and returns null.
     */
    private List<ConditionRule> getConditionRules(ACCountry country, ACLanguage language) {
        String key = generateKey(country, language);
        List<ConditionRule> rules = conditionRules.get(key);
        if (CollectionUtils.isEmpty(rules)) {
            synchronized (conditionRules) {
                rules = conditionRules.get(key);
                if (CollectionUtils.isEmpty(rules)) {
                    initConditionRules(country, language);
                    rules = conditionRules.get(key);
                }
            }
        }
        return rules;
    }

    private void initConditionRules(ACCountry country, ACLanguage language) {
        String key = generateKey(country, language);
        List<ConditionRule> rules = conditionRules.get(key);
        // Already built, possibly by another thread.
        if (rules != null) {
            return;
        }
        List<ConditionPolicyBean> conditionPolicyBeans = getConditionPolicyBeanList(getCountryString(country),
                getLanguageString(language));
        // Only a non-empty bean list creates a cache entry, so stored lists are never empty.
        if (CollectionUtils.isNotEmpty(conditionPolicyBeans)) {
            rules = generateConditionRule(conditionPolicyBeans);
            conditionRules.put(key, rules);
        }
    }

    private String getLanguageString(ACLanguage language) {
        String languageString;
        if (language != null)
            languageString = language.getLanguage();
        else
            languageString = "default";
        // The language is lower-cased before the lookup, while the country string is used exactly
        // as returned.
        return languageString.toLowerCase();
    }

    private String getCountryString(ACCountry country) {
        String countryString;
        if (country != null)
            countryString = country.getIso3Name();
        else
            countryString = "default";
        return countryString;
    }

    /**
     * Returns null when the country or the language has no entry.
     */
    private List<ConditionPolicyBean> getConditionPolicyBeanList(String country, String language) {
        Map<String, List<ConditionPolicyBean>> languageConditionRuleBeanMap = countryConditionPolicyBeanMap
                .get(country);
        if (languageConditionRuleBeanMap != null) {
            List<ConditionPolicyBean> conditionPolicyBeanList = languageConditionRuleBeanMap.get(language);
            return conditionPolicyBeanList;
        }
        return null;
    }

    private List<ConditionRule> generateConditionRule(List<ConditionPolicyBean> conditionPolicyBeanList) {
        List<ConditionRule> conditionRules = new ArrayList<ConditionRule>();
        for (ConditionPolicyBean policyBean : conditionPolicyBeanList) {
            ConditionRule rule = null;
            // An operator takes precedence over a condition; when neither is set, the rule is
            // built from two nulls.
            if (!policyBean.isEmptyOperator()) {
                rule = new ConditionRule(policyBean.getOperator());
            } else if (!policyBean.isEmptyCondition()) {
                rule = new ConditionRule(new Condition(policyBean.getCondition()));
            } else {
                rule = new ConditionRule(null, null);
            }
            // Each condition rule gets its display rules and the bean's ordinal, and the output
            // list keeps the bean order.
            rule.addRules(generateDisplayRule(policyBean.getRuleList()));
            rule.ordinal = policyBean.getOrdinal();
            conditionRules.add(rule);
        }
        return conditionRules;
    }

    private List<DisplayRule> generateDisplayRule(List<RuleBean> ruleList) {
        List<DisplayRule> displayRules = new ArrayList<DisplayRule>();
        if (CollectionUtils.isEmpty(ruleList)) {
            return displayRules;
        }
        // Rule names must match exactly. Unknown names are skipped, and "PreferredNameRule" builds
        // a PreferedDisplayNameRule.
        for (RuleBean bean : ruleList) {
            String ruleClass = bean.getRuleName();
            if ("ExculdeRule".equals(ruleClass)) {
                displayRules.add(generateExcludeRule(bean));
            } else if ("ReplaceRule".equals(ruleClass)) {
                displayRules.add(generateReplaceRule(bean));
            } else if ("ChangeRichNameRule".equals(ruleClass)) {
                displayRules.add(generateChangeRichNameRule(bean));
            } else if ("PriorityRule".equals(ruleClass)) {
                displayRules.add(generatePriorityRule(bean));
            } else if ("PreferredNameRule".equals(ruleClass)) {
                displayRules.add(generatePreferredNameRule(bean));
            }
        }
        return displayRules;
    }

    private DisplayRule generateExcludeRule(RuleBean bean) {
        DisplayRule rule = new ExculdeRule(bean.getExclude(), bean.getClear());
        rule.setShouldUpdateStdAddress(bean.isUpdateAddress());
        return rule;
    }

    private DisplayRule generateReplaceRule(RuleBean bean) {
        DisplayRule rule = new ReplaceRule(bean.getRegex(), bean.getReplacement(), bean.getField());
        rule.setShouldUpdateStdAddress(bean.isUpdateAddress());
        return rule;
    }

    private DisplayRule generateChangeRichNameRule(RuleBean bean) {
        DisplayRule rule = new ChangeRichNameRule(bean.getField(), bean.getRichNameKey());
        rule.setShouldUpdateStdAddress(bean.isUpdateAddress());
        return rule;
    }

    private DisplayRule generatePriorityRule(RuleBean bean) {

        // Tags are separated by commas and parsed in order, e.g. "A,B" gives two tags; a null
        // value gives an empty list.
        String priorityString = bean.getPriority();
        List<AddressNameAttribute.Tag> priorityTags = new ArrayList<>();
        if (priorityString != null) {
            String[] priorities = priorityString.split(",");
            for (String priority : priorities) {
                priorityTags.add(AddressNameAttribute.Tag.parse(priority));
            }
        }

        String priorityPatternString = bean.getPriorityPatterns();
        List<Pattern> priorityPattenrns = new ArrayList<>();
        if (priorityPatternString != null) {
            // Patterns are separated by '#', so a regex may contain commas. Each one is compiled
            // here, so an invalid regex throws.
            String[] priorityPatterns = priorityPatternString.split("#");
            for (String priority : priorityPatterns) {
                priorityPattenrns.add(Pattern.compile(priority));
            }
        }

        DisplayRule rule = new PriorityRule(bean.getField(), priorityTags, priorityPattenrns);
        rule.setShouldUpdateStdAddress(bean.isUpdateAddress());
        return rule;
    }

    private DisplayRule generatePreferredNameRule(RuleBean bean) {
        // The prefer attribute is required here: a null value throws NullPointerException.
        String[] preferredNameTags = bean.getPrefer().split(",");
        AddressNameAttribute.Tag[] preferredTags = new AddressNameAttribute.Tag[preferredNameTags.length];
        for (int i = 0; i < preferredTags.length; i++) {
            preferredTags[i] = AddressNameAttribute.Tag.parse(preferredNameTags[i]);
        }
        DisplayRule rule = new PreferedDisplayNameRule(bean.getField(), preferredTags);
        rule.setShouldUpdateStdAddress(bean.isUpdateAddress());
        return rule;
    }
}

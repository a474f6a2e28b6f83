/*
 * Loads display rules from an XML resource into two static maps, then answers lookups by merging
 * rules from the most specific key down to the default key. The SAX handler keeps the current
 * Country and Language attribute values. A ConditionPolicy is registered under every country and
 * language pair when the element opens, and later rule elements attach to it. Rules outside a
 * policy collect in a per-Language list that is registered when the Language element closes.
 * Lookups see only what init has loaded, so init must run first.
 */
package com.fenvovel.query.knowledge.address.display;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.ChangeRichNameRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.ExculdeRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.PreferedDisplayNameRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.PriorityRule;
import com.fenvovel.query.knowledge.address.display.rule.impl.ReplaceRule;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DisplayRuleManager loads a xml file and transforms it to display rules during initializing. <br/>
 * <br/>
 * DisplayRuleManager also provides utility methods to get the rules that apply to a country and language.
 */
public class DisplayRuleManager
{
    /**
     * Policies per generateKey key, in document order; one ConditionPolicy object is shared by
     * every key its countries and languages expand to.
     */
    private static Map<String, List<ConditionPolicy>> conditionRules = new HashMap<String, List<ConditionPolicy>>();
    /**
     * Unconditioned rules per generateKey key; a key listed in several Language elements
     * accumulates the rules of each in document order.
     */
    private static Map<String, List<DisplayRule>> noConditionRules = new HashMap<String, List<DisplayRule>>();
    /**
     * Set only after a parse completes, so an exception leaves it false and the next init call
     * clears the maps and parses again.
     */
    private static boolean initialized = false;

    public synchronized static void init() throws ParserConfigurationException, SAXException, IOException
    {
        if (!initialized)
        {
            // Clearing first means a retry after a failed parse does not keep entries added before
            // the failure.
            conditionRules.clear();
            noConditionRules.clear();
            InputSource inputSource = new InputSource(SearchResourceLoader.getResourceAsStream("misc/geocoder/display_rules.xml"));
            SAXParserFactory.newInstance().newSAXParser().parse(inputSource, new DisplayRuleHandler());
            initialized = true;
        }
    }

    /**
     * Generate key from country and language, for example<br/>
     * if country and language are both given, the key is the country's ISO3 name followed by "_" and the language; if country is null the
     * ISO3 name is replaced by DEFAULT; if language is null no language part is appended. So if country and lang both are null then return
     * value is DEFAULT. The key is upper-cased.
     * 
     * @param country country, or null for the default rules
     * @param lang language, or null for all languages
     * @return String rules selected key
     */
    public static String generateKey(ACCountry country, ACLanguage lang)
    {
        // Trace: a country whose ISO3 name is deu with language de gives DEU_DE, a null country
        // with language en gives DEFAULT_EN, and both null give DEFAULT.
        String expr = "DEFAULT";
        if (country != null)
        {
            expr = country.getIso3Name();
        }
        if (lang != null)
        {
            expr += "_" + lang.getLanguage();
        }
        return expr.toUpperCase();
    }

    /**
     * Returns null for a null country, whereas getRules returns a list; otherwise an empty list
     * means no policy matched.
     */
    public static List<ConditionPolicy> getConditionPolicies(ACCountry country, ACLanguage lang)
    {
        if (country == null)
        {
            return null;
        }
        List<ConditionPolicy> rules = new ArrayList<ConditionPolicy>();
        List<ConditionPolicy> countryAndLangRules = conditionRules.get(generateKey(country, lang));
        List<ConditionPolicy> countryRules = conditionRules.get(generateKey(country, null));
        List<ConditionPolicy> langRules = conditionRules.get(generateKey(null, lang));
        List<ConditionPolicy> defaultRules = conditionRules.get(generateKey(null, null));

        if (countryAndLangRules != null)
            rules.addAll(countryAndLangRules);
        // When lang is null, the first key already equals the country-only key and the
        // language-only key equals DEFAULT, so these two are skipped to avoid adding the same
        // lists twice.
        if (lang != null && countryRules != null)
            rules.addAll(countryRules);
        if (lang != null && langRules != null)
            rules.addAll(langRules);
        if (defaultRules != null)
            rules.addAll(defaultRules);
        return rules;
    }

    /**
     * Merges in the order country and language, country only, language only, then default, so more
     * specific rules come first; never returns null.
     */
    public static List<DisplayRule> getRules(ACCountry country, ACLanguage lang)
    {
        List<DisplayRule> rules = new ArrayList<DisplayRule>();
        List<DisplayRule> countryAndLangRules = noConditionRules.get(generateKey(country, lang));
        List<DisplayRule> countryRules = noConditionRules.get(generateKey(country, null));
        List<DisplayRule> langRules = noConditionRules.get(generateKey(null, lang));
        List<DisplayRule> defaultRules = noConditionRules.get(generateKey(null, null));
        if (countryAndLangRules != null)
            rules.addAll(countryAndLangRules);
        if (lang != null && countryRules != null)
            rules.addAll(countryRules);
        if (lang != null && langRules != null)
            rules.addAll(langRules);
        if (defaultRules != null)
            rules.addAll(defaultRules);
        return rules;
    }

    /**
     * Relies on element nesting: Country sets the countries, Language opens a new rule list, and
     * ConditionPolicy and rule elements must sit inside a Language so that both countries and
     * langs are set.
     */
    private static class DisplayRuleHandler extends DefaultHandler
    {
        private static final String DEFAULT = "default";
        /**
         * Comma-separated list from the Country name attribute, possibly including default; kept
         * until the next Country element.
         */
        private String countries;
        private String langs;
        /**
         * Non-null only between a ConditionPolicy start and end tag; while set, rule elements go
         * to this policy instead of the Language list.
         */
        private ConditionPolicy conditionPolicy;

        /**
         * Replaced with an empty list at each Language start, so rules never carry over from one
         * Language element to the next.
         */
        private List<DisplayRule> noConditionPolicies;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if ("Country".equals(qName))
            {
                this.countries = attributes.getValue("name");
            } else if ("Language".equals(qName))
            {
                this.langs = attributes.getValue("val");
                this.noConditionPolicies = new ArrayList<DisplayRule>();
            } else if ("ConditionPolicy".equals(qName))
            {
                String expr = attributes.getValue("condition");
                // Registered under its keys before its child rules are parsed; because every key
                // holds this same object, rules added later by addRule are seen under all of them.
                this.conditionPolicy = new ConditionPolicy(new Condition(expr));

                for (String country : StringUtils.split(countries, ','))
                {
                    for (String langCode : StringUtils.split(langs, ','))
                    {
                        langCode = StringUtils.trim(langCode);
                        country = StringUtils.trim(country);
                        ACCountry countryEnum = ACCountry.parse(country);
                        // A language of default becomes null, so the key has no language part;
                        // this match is case-sensitive, unlike the one in endElement.
                        ACLanguage lang = DEFAULT.equals(langCode) ? null : ACLanguage.parse(langCode);
                        // A country string of default passes this check even if it does not parse,
                        // and then generateKey uses DEFAULT in the key.
                        if (!DEFAULT.equals(country) && countryEnum == null)
                        {
                            // countries that are neither default nor known are skipped.
                            continue;
                        }
                        // For example, countries default and languages default give the key
                        // DEFAULT, which every lookup includes.
                        String key = generateKey(countryEnum, lang);

                        List<ConditionPolicy> rules = conditionRules.get(key);
                        if (rules == null)
                        {
                            rules = new ArrayList<ConditionPolicy>();
                            conditionRules.put(key, rules);
                        }
                        rules.add(this.conditionPolicy);
                    }
                }

            } else
            {
                // Elements with other names, such as the root, produce no rule and fall through
                // the null check below.
                DisplayRule rule = null;
                if ("ExculdeRule".equals(qName))
                {
                    String value = attributes.getValue("exculde");

                    rule = new ExculdeRule(value);
                } else if ("ReplaceRule".equals(qName))
                {
                    String regex = attributes.getValue("regex");
                    String replacement = attributes.getValue("replacement");
                    String field = attributes.getValue("field");
                    rule = new ReplaceRule(regex, replacement, field);
                } else if ("ChangeRichNameRule".equals(qName))
                {
                    String field = attributes.getValue("field");
                    String richName = attributes.getValue("richNameKey");

                    rule = new ChangeRichNameRule(field, richName);
                } else if ("PriorityRule".equals(qName))
                {
                    String priority = attributes.getValue("priority");
                    List<AddressNameAttribute.Tag> priorities = new ArrayList<AddressNameAttribute.Tag>();
                    // Tags are split on commas without trimming, and their order in the attribute
                    // becomes the priority order.
                    for (String tag : priority.split(","))
                    {
                        priorities.add(AddressNameAttribute.Tag.parse(tag));
                    }

                    String field = attributes.getValue("field");
                    rule = new PriorityRule(field, priorities);
                } else if ("PreferredNameRule".equals(qName))
                {
                    String field = attributes.getValue("field");
                    // A missing prefer attribute throws a NullPointerException here, which aborts
                    // the parse.
                    String[] preferred = attributes.getValue("prefer").split(",");
                    AddressNameAttribute.Tag[] prefered = new AddressNameAttribute.Tag[preferred.length];
                    for (int i = 0; i < prefered.length; i++)
                    {
                        prefered[i] = AddressNameAttribute.Tag.parse(preferred[i]);
                    }
                    rule = new PreferedDisplayNameRule(field, prefered);
                }

                if (rule != null)
                {
                    // Chooses the target by whether a ConditionPolicy element is currently open.
                    if (this.conditionPolicy != null)
                    {
                        this.conditionPolicy.addRule(rule);
                    } else
                    {
                        this.noConditionPolicies.add(rule);
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if ("Language".equals(qName))
            {
                // Runs at the end of Language, once every unconditioned rule of that element has
                // been collected; whitespace-only entries, unknown countries and unparsable
                // language codes other than default are not registered.
                for (String country : StringUtils.split(countries, ','))
                {
                    for (String langCode : StringUtils.split(langs, ','))
                    {
                        langCode = StringUtils.trim(langCode);
                        country = StringUtils.trim(country);
                        ACCountry enumCountry = ACCountry.parse(country);
                        ACLanguage enumLang = DEFAULT.equalsIgnoreCase(langCode) ? null : ACLanguage.parse(langCode);
                        if (StringUtils.isNotEmpty(country) && StringUtils.isNotEmpty(langCode)
                                && (enumCountry != null || DEFAULT.equalsIgnoreCase(country)))
                        {
                            String key = generateKey(enumCountry, enumLang);
                            List<DisplayRule> rules = noConditionRules.get(key);
                            if (rules == null)
                            {
                                // Each key gets its own copy of the list, so appending to one
                                // key's list does not change another key's; the rule objects
                                // themselves are shared.
                                rules = new ArrayList<DisplayRule>(this.noConditionPolicies);
                                noConditionRules.put(key, rules);
                            } else
                            {
                                rules.addAll(this.noConditionPolicies);
                            }
                        }
                    }
                }
            } else if ("ConditionPolicy".equals(qName))
            {
                // Resetting lets later rules in the same Language go to the unconditioned list
                // again.
                this.conditionPolicy = null;
            }
        }
    }
}

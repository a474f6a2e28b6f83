/*
 * Turns a geocoded address or a POI into one or more display strings by filling a per-country,
 * per-locale text template. Each public getDisplayString overload first copies the input's parts
 * into a DisplayElements, picking localized and abbreviated names where possible. It then chooses
 * a TemplateType from the address type or from which parts are present, and looks the template up.
 * Next it runs the country's display rules and condition policies over the elements, keeping the
 * standardized address in step. Finally it substitutes the bracketed placeholders, honours the
 * DisplayFilter and tidies leftover commas and spaces. init must run before any formatting so that
 * templates and rules are loaded.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.NormalizeName;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.request.LanguageContext;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.datatype.rich.RichAddress;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate.TemplateType;
import com.fenvovel.query.knowledge.address.county.CountyAbbreviationUtil;
import com.fenvovel.query.knowledge.address.display.ConditionPolicy;
import com.fenvovel.query.knowledge.address.display.DisplayRuleManager;
import com.fenvovel.query.knowledge.address.display.RichAddressHelper;
import com.fenvovel.query.knowledge.address.display.rule.DisplayRule;
import com.fenvovel.query.knowledge.address.state.StateAbbreviationUtil;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.country.CountryKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.Name;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;
import org.xml.sax.SAXException;

public class DisplayFormatter
{

	/**
	 * Template placeholders; format replaces each with the matching element text, and getTag maps
	 * the same literals to Tag values when a tag string is parsed.
	 */
	private static String KEY_DOOR = "[door]";

	private static String KEY_STREET = "[street]";

	private static String KEY_CROSS_STREET = "[cross_street]";

	private static String KEY_CITY = "[city]";

	private static String KEY_STATE = "[state]";

	private static String KEY_POSTAL_CODE = "[postal_code]";

	private static String KEY_COUNTRY_NAME = "[country_name]";

	private static String KEY_COUNTRY_CODE = "[country_code]";

	private static String KEY_LOCALITY = "[locality]";

	private static String KEY_POI_NAME = "[poi_name]";

	private static String KEY_COUNTY = "[county]";

	private static String KEY_SUB_LOCALITY = "[sub_locality]";

	/**
	 * Captures the text after any leading commas and whitespace, so a template whose first parts
	 * came out empty does not start with ", ".
	 */
	private static Pattern TRIM_PATTERN = Pattern.compile("^[,\\s]+(.*)$");

	private static Pattern MULTIPLE_SPACE_TRIM_PATTERN = Pattern.compile("\\s{2,}");

	/**
	 * Matches a comma followed by one or more comma runs that have only whitespace between them,
	 * such as ", ," left by an empty middle part, so they collapse into one comma.
	 */
	private static Pattern EMPTY_ENTRY_TRIM_PATTERN = Pattern.compile(",(\\s{0,},){1,}");

	private static Pattern PRE_SPACE_TRIM_PATTERN = Pattern.compile("\\s+,");

	/**
	 * Matches brackets with only whitespace inside, left when the part placed in them was empty.
	 */
	private static Pattern EMPTY_BRACKET_TRIM_PATTERN = Pattern.compile("\\(\\s{0,}\\)");

	/**
	 * Lucene's Levenshtein measure, shared by all calls; it returns a similarity where a higher
	 * value means closer strings and 1 means identical.
	 */
	private static StringDistance stringDistance = new LevensteinDistance();

	public static void init() throws SAXException, IOException, ParserConfigurationException
	{
		// Templates are loaded before the display rules; both must be in place before any
		// getDisplayString call.
		DisplayFormatterTemplate.initDisplayFormatMap();
		DisplayRuleManager.init();
	}

	/**
	 * Start-up form that names the countries in use. The template and rule files are read whole,
	 * so every country's templates and rules are loaded, those of the given countries among them.
	 */
	public static void init(List<ACCountry> countries) throws SAXException, IOException, ParserConfigurationException
	{
		init();
	}

	/**
	 * Single-line POI form with no filter; returns the first line, or "" when the POI is null or
	 * nothing could be formatted.
	 */
	public static String getDisplayString(POI poi, Locale locale, LanguageContext languageContext)
	{
		return getDisplayString(poi, locale, null, languageContext);
	}

	public static String getDisplayString(POI poi, Locale locale, DisplayFilter filter,
			LanguageContext languageContext)
	{
		if (poi != null)
		{
			List<String> list = getDisplayString(poi, locale, filter, AddressLine.one, null, languageContext);
			if (CollectionUtils.isNotEmpty(list))
			{
				// With AddressLine.one the template normally has one part, so the first entry is
				// the whole display string.
				return list.get(0);
			}
		}
		return "";
	}

	public static List<String> getDisplayString(POI poi, Locale locale, DisplayFilter filter, AddressLine addrLine,
			LocationContext locationContext, LanguageContext languageContext)
	{
		if (poi != null)
		{
			// POI input has no GeoCodedAddress, address type or standardized address, so the
			// template type comes only from which elements are filled and no standardized address
			// is updated.
			return getDisplayString(buildDisplayElemetns(poi, locale), null, locale, filter, addrLine,
					locationContext, null, null, languageContext);
		}
		return null;
	}

	public static String getDisplayString(GeoCodedAddress address, Locale locale, StdAddress stdAddr,
			LanguageContext languageContext)
	{
		// Single-line geocoded form; unlike the POI form it returns null rather than "" when
		// nothing is produced.
		return getDisplayString(address, locale, null, stdAddr, languageContext);
	}

	public static String getDisplayString(GeoCodedAddress address, Locale locale, DisplayFilter filter,
			StdAddress stdAddr, LanguageContext languageContext)
	{
		if (address != null)
		{
			List<String> list = getDisplayString(address, locale, filter, stdAddr, AddressLine.one, null,
					languageContext);
			if (CollectionUtils.isNotEmpty(list))
			{
				return list.get(0);
			}
		}
		return null;
	}

	public static List<String> getDisplayString(GeoCodedAddress address, Locale locale, DisplayFilter filter,
			StdAddress stdAddr, AddressLine addrLine, LocationContext locationContext, LanguageContext languageContext)
	{
		if (address != null)
		{
			// The address's own type drives the template choice, and stdAddr supplies normalized
			// names used both to pick localized names and to pick the template for city-type
			// results.
			return getDisplayString(buildDisplayElements(address, locale, languageContext, stdAddr), address, locale,
					filter, addrLine, locationContext, address.getAddressType(), stdAddr, languageContext);
		}
		return null;
	}

	/**
	 * Keeps the standardized address in line with what will be shown: for state, county, city and
	 * locality, a field is replaced by the cache's standard form of the display text when
	 * shouldUpdate says the two differ. For example, original city "SPRINGFIELD" with display
	 * "Springfield" is left alone, while display "Springfld" is looked up through getStdAdmin and
	 * stored.
	 */
	private static void updateStdAddress(StdAddress stdAddr, DisplayElements dEle, RegionStdCache stdCache)
	{

		if (shouldUpdate(stdAddr.getState(), dEle.getState()))
		{
			stdAddr.setState(stdCache.getStdSate(dEle.getState()));
		}

		if (shouldUpdate(stdAddr.getCounty(), dEle.getCounty()))
		{
			stdAddr.setCounty(stdCache.getStdAdmin(dEle.getCounty()));
		}

		if (shouldUpdate(stdAddr.getCity(), dEle.getCity()))
		{
			stdAddr.setCity(stdCache.getStdAdmin(dEle.getCity()));
		}

		if (shouldUpdate(stdAddr.getLocality(), dEle.getLocality()))
		{
			stdAddr.setLocality(stdCache.getStdAdmin(dEle.getLocality()));
		}
	}

	/**
	 * True when the display text is non-empty and either there is no normalized name yet or its
	 * original name differs from the text ignoring case. An empty or null display text never
	 * triggers an update.
	 */
	private static boolean shouldUpdate(NormalizeName normalizeName, String displayName)
	{
		if ((normalizeName != null && StringUtils.isNotEmpty(displayName)
				&& !StringUtils.equalsIgnoreCase(normalizeName.getOriginalName(), displayName))
				|| (normalizeName == null && StringUtils.isNotEmpty(displayName)))
		{
			return true;
		}
		return false;
	}

	/**
	 * Formats prepared elements as one line; returns null when no template type or template is
	 * found.
	 */
	public static String getDisplayString(DisplayElements displayEle, GeoCodedAddress address, Locale locale,
			DisplayFilter filter, AddressType addressType, LanguageContext languageContext)
	{
		List<String> list = getDisplayString(displayEle, address, locale, filter, AddressLine.one, null, addressType,
				null, languageContext);
		if (CollectionUtils.isNotEmpty(list))
		{
			return list.get(0);
		}
		return null;
	}

	/**
	 * Central path shared by every overload: template type, template lookup, display rules,
	 * country filtering, then placeholder substitution and tidying. Returns null when no template
	 * type can be chosen or no template exists for the locale and country.
	 */
	public static List<String> getDisplayString(DisplayElements displayEle, GeoCodedAddress address, Locale locale,
			DisplayFilter filter, AddressLine addrLine, LocationContext locationContext, AddressType addressType,
			StdAddress stdAddr, LanguageContext languageContext)
	{
		TemplateType templateType = getTemplateType(displayEle, addressType, stdAddr);
		if (templateType != null)
		{
			ACCountry country = StringUtils.isEmpty(displayEle.getCountry()) ? null
					: ACCountry.parse(displayEle.getCountry());
			String template = null;
			// For GB, a county whose text parses as an ACCountry gets that country's template
			// first; getTemplateNoDefault yields null when it has none, and the GB template below
			// is then used.
			if (country == ACCountry.GB && StringUtils.isNotBlank(displayEle.getCounty()))
			{
				ACCountry countyAsCountry = ACCountry.parse(displayEle.getCounty());
				if (countyAsCountry != null)
				{
					template = DisplayFormatterTemplate.getTemplateNoDefault(locale, templateType, countyAsCountry.getIso3Name(),
							addrLine);
				}
			}
			if (template == null)
			{
				template = DisplayFormatterTemplate.getTemplate(locale, templateType,
						country != null ? country.getIso3Name() : null, addrLine);
			}
			if (template != null)
			{
				List<String> displayLanguages = getDisplayLanguages(locale, languageContext, country);
				try
				{
					// The region cache is chosen by country and the first display language; it is
					// used both by the condition policies and to restandardize the address after
					// rules change the elements.
					RegionStdCache stdCache = StdCacheManager.getRegionCache(country,
							CollectionUtils.isEmpty(displayLanguages) ? null
									: ACLanguage.parse(displayLanguages.get(0)));
					applyDisplayRules(address, locale, displayEle, stdAddr, displayLanguages, stdCache, templateType);
					if (address != null)
					{

						updateStdAddress(address.getAddress(), displayEle, stdCache);
					}
				}
				catch (Exception e)
				{
					// A failure in the cache or rules is printed and formatting continues with the
					// elements as they stand, so the caller still gets a string.
					e.printStackTrace();
				}
				// When the search is made from the address's own country, the country is dropped
				// from the text; excludeCountry is called on the caller's own filter when one was
				// passed in.
				if (isInSameCountry(displayEle, locationContext))
				{
					if (filter == null)
					{
						filter = DisplayFilter.builder();
					}
					filter.excludeCountry();
				}
				// A template with "|" separators yields one formatted line per part, in template
				// order; the single-string overloads keep only the first.
				if (template.contains("|"))
				{
					String[] templates = template.split("\\|");
					List<String> list = new ArrayList<String>();
					for (String t : templates)
					{
						list.add(trim(format(t, displayEle, filter, displayLanguages)));
					}
					return list;
				}
				else
				{
					String text = trim(format(template, displayEle, filter, displayLanguages));
					return Arrays.asList(text);
				}
			}
		}
		return null;
	}

	/**
	 * Display languages given by the language context are used as they are. Otherwise the list
	 * starts with the locale's ISO 639-2/B code, when it has one, followed by the country's
	 * searched languages. The result is never null.
	 */
	private static List<String> getDisplayLanguages(Locale locale, LanguageContext languageContext,
			ACCountry country)
	{
		List<String> displayLanguages = languageContext == null ? null : languageContext.getDisplayLanguages();
		if (CollectionUtils.isEmpty(displayLanguages))
		{
			displayLanguages = new ArrayList<String>();
			if (locale != null)
			{
				String language0 = LanguageCode.getISO6392BLanguageCodeFromLocale(locale);
				if (org.apache.commons.lang.StringUtils.isNotBlank(language0))
				{
					displayLanguages.add(language0);
				}
			}
			displayLanguages.addAll(LanguageConfigHelper.getSearchedLanguage(country));
		}
		return displayLanguages;
	}

	/**
	 * Applies the country and language display rules to the elements in place, then each condition
	 * policy whose condition holds. A rule may rewrite any element, and each change is pushed into
	 * the geocoded address's standardized form at once, so later rules and policy conditions see
	 * the updated state. Returns early when no country can be found.
	 */
	private static void applyDisplayRules(GeoCodedAddress address, Locale locale, DisplayElements displayEle,
			StdAddress stdAddr, List<String> displayLanguages, RegionStdCache stdCache, TemplateType templateType)
			throws Exception
	{
		if (StringUtils.isEmpty(displayEle.getCountry()))
		{
			return;
		}
		if (locale != null && locale.getCountry() == null)
		{
			return;
		}
		RichAddress richAddr = address == null ? null : address.getRichAddress();
		// The rich address's country is preferred over the element's country code, and the locale
		// country is the last fallback.
		ACCountry country = richAddr == null ? ACCountry.parse(displayEle.getCountry()) : richAddr.getCountry();
		ACLanguage language = locale == null ? null : ACLanguage.parse(locale.getLanguage());
		if (country == null && locale != null)
		{
			country = ACCountry.parse(locale.getCountry());
		}
		if (country == null)
		{
			return;
		}
		List<DisplayRule> displayRules = DisplayRuleManager.getRules(country, language);
		if (CollectionUtils.isNotEmpty(displayRules))
		{
			for (DisplayRule rule : displayRules)
			{
				rule.applyRule(displayEle, stdAddr, richAddr, displayLanguages);

				if (address != null && address.getAddress() != null)
				{
					updateStdAddress(address.getAddress(), displayEle, stdCache);
				}
			}
		}
		List<ConditionPolicy> policies = DisplayRuleManager.getConditionPolicies(country, language);
		if (CollectionUtils.isNotEmpty(policies))
		{
			for (ConditionPolicy policy : policies)
			{
				// Conditions are checked after all plain rules have run, so they judge the already
				// rewritten elements.
				if (policy.getCondition().isApplicable(displayEle, richAddr, stdAddr, stdCache, templateType))
				{
					for (DisplayRule rule : policy.getRules())
					{
						rule.applyRule(displayEle, stdAddr, richAddr, displayLanguages);
						if (address != null && address.getAddress() != null)
						{
							updateStdAddress(address.getAddress(), displayEle, stdCache);
						}
					}
				}
			}
		}
	}

	/**
	 * True only when both the search context country and the element country are known and parse
	 * to the same ACCountry.
	 */
	private static boolean isInSameCountry(DisplayElements displayEle, LocationContext searchContext)
	{
		Boolean excludeCountry = false;
		if (searchContext != null && displayEle.getCountry() != null && searchContext.getAcCountry() != null)
		{
			ACCountry country0 = searchContext.getAcCountry();
			ACCountry ac = ACCountry.parse(displayEle.getCountry());
			if (country0.equals(ac))
				excludeCountry = true;
		}
		return excludeCountry;
	}

	/**
	 * An explicit address type decides the template; without one, the first non-empty element in
	 * the order POI name, cross street, street, locality, postal code, city, county, state decides
	 * it. Returns null when all of these are empty.
	 */
	private static TemplateType getTemplateType(DisplayElements displayEle, AddressType addressType, StdAddress stdAddr)
	{
		TemplateType templateType = null;
		if (addressType != null)
		{
			switch (addressType)
			{
			case ZIP:
				templateType = TemplateType.ZIP_CENTER;
				break;
			case CITY:
			case TOP_CITY:
			case SALVAGE_CITY:
				// A city result that carries a postal code is shown as a postal-code centre rather
				// than a city centre.
				if (stdAddr != null && stdAddr.getPostalcode() != null
						&& StringUtils.isNotEmpty(stdAddr.getPostalcode().getOriginalName()))
				{
					templateType = TemplateType.ZIP_CENTER;
				}
				else
				{
					templateType = TemplateType.CITY_CENTER;
				}
				break;
			case STREET:
				templateType = TemplateType.STREET;
				break;
			case CROSS_STREET:
				templateType = TemplateType.CROSS_STREET;
				break;
			case LOCALITY:
			case SALVAGE_LOCALITY:
				templateType = TemplateType.LOCALITY_CENTER;
				break;
			case COUNTY:
				templateType = TemplateType.COUNTY_CENTER;
				break;
			// Every address type not listed above, state included, falls through to the
			// state-centre template.
			default:
				templateType = TemplateType.STATE_CENTER;
				break;
			}
		}
		if (templateType == null)
		{
			if (StringUtils.isNotEmpty(displayEle.getPoiName()))
			{
				templateType = TemplateType.POI;
			}
			else if (StringUtils.isNotEmpty(displayEle.getxStreet()))
			{
				templateType = TemplateType.CROSS_STREET;
			}
			else if (StringUtils.isNotEmpty(displayEle.getStreet()))
			{
				templateType = TemplateType.STREET;
			}
			else if (StringUtils.isNotEmpty(displayEle.getLocality()))
			{
				templateType = TemplateType.LOCALITY_CENTER;
			}
			else if (StringUtils.isNotEmpty(displayEle.getPostalCode()))
			{
				templateType = TemplateType.ZIP_CENTER;
			}
			else if (StringUtils.isNotEmpty(displayEle.getCity()))
			{
				templateType = TemplateType.CITY_CENTER;
			}
			else if (StringUtils.isNotEmpty(displayEle.getCounty()))
			{
				templateType = TemplateType.COUNTY_CENTER;
			}
			else if (StringUtils.isNotEmpty(displayEle.getState()))
			{
				templateType = TemplateType.STATE_CENTER;
			}
		}
		return templateType;
	}

	/**
	 * Chooses the name to show for one address part. Languages are tried in order and the first
	 * whose rich-address values are non-empty decides: if primary is among them it is kept,
	 * otherwise the value most similar to the normalized original name is taken. When there is no
	 * rich address, no language gives values, or no normalized name is set, primary is returned
	 * unchanged.
	 */
	private static String pickDisplayName(String primary, String type, RichAddress richAddr,
			NormalizeName normalizeName, List<String> displayLanguages)
	{
		if (CollectionUtils.isNotEmpty(displayLanguages) && richAddr != null)
		{
			for (String language : displayLanguages)
			{
				// For a Moldovan address, Romanian is looked up under the Moldovan language code.
				if (language.equalsIgnoreCase(ACLanguage.ROMANIAN.getLanguage())
						&& richAddr.getCountry() == ACCountry.MOLDOVA)
				{
					language = ACLanguage.MOLDOVAN.getLanguage();
				}
				try
				{
					String[] values = RichAddressHelper.getValue(type, richAddr, language);
					if (ArrayUtils.isEmpty(values))
					{
						continue;
					}
					if (ArrayUtils.contains(values, primary))
					{
						return primary;
					}
					String anther = primary;
					if (normalizeName != null && StringUtils.isNotBlank(normalizeName.getOriginalName()))
					{
						// Starting below any possible similarity ensures the first value is always
						// taken, then replaced only by a strictly closer one, so ties keep the
						// earlier value.
						float ratio = Integer.MIN_VALUE;
						for (String v : values)
						{
							float k = stringDistance.getDistance(normalizeName.getOriginalName(), v);
							if (k > ratio)
							{
								ratio = k;
								anther = v;
							}
						}
					}
					return anther;
				}
				catch (Exception e)
				{
					// A lookup failure for one language is printed and the next language is tried.
					e.printStackTrace();
				}
			}
		}
		return primary;
	}

	/**
	 * Copies the geocoded address into display elements. Street, cross street, city, state and
	 * locality go through pickDisplayName for the display languages; door and postal code are
	 * copied as is. Country is stored as its ISO2 name, which format later parses back to get the
	 * ISO3 code and the country name.
	 */
	private static DisplayElements buildDisplayElements(GeoCodedAddress address, Locale locale,
			LanguageContext languageContext, StdAddress stdAddr)
	{
		List<String> displayLanguages = getDisplayLanguages(locale, languageContext, address.getAddress().getCountry());
		RichAddress richAddr = address.getRichAddress();
		DisplayElements displayEle = new DisplayElements();
		displayEle.setDoorNum(address.getAddress().getDoor() != null ? address.getAddress().getDoor().getOriginalName()
				: null);
		displayEle.setStreet(address.getAddress().getStreet() != null ? pickDisplayName(
				address.getAddress().getStreet().getOriginalName(), "street", richAddr,
				stdAddr == null ? null : stdAddr.getStreet(), displayLanguages) : null);
		displayEle.setxStreet(address.getAddress().getXstreet() != null ? pickDisplayName(
				address.getAddress().getXstreet().getOriginalName(), "xstreet", richAddr,
				stdAddr == null ? null : stdAddr.getXstreet(), displayLanguages) : null);
		displayEle.setCity(address.getAddress().getCity() != null ? pickDisplayName(
				address.getAddress().getCity().getOriginalName(), "city", richAddr,
				stdAddr == null ? null : stdAddr.getCity(), displayLanguages) : null);

		// set abbreviate state name for some countries
		String state = address.getAddress().getState() != null ? pickDisplayName(
				address.getAddress().getState().getOriginalName(), "state", richAddr,
				stdAddr == null ? null : stdAddr.getState(), displayLanguages) : null;
		String stateAbbr = "";
		// For countries configured to show state codes, an abbreviation in the locale's language
		// is tried first, then the official abbreviation; the first entry found replaces the full
		// state name, otherwise the picked full name is kept.
		if (AddressHelper.isDisplayStateCode(address.getAddress().getCountry()))
		{
			List<String> stateNames = null;
			if (locale != null)
			{
				stateNames = StateAbbreviationUtil.getStateAbbreviationNames(address.getAddress().getCountry(),
						StringUtils.lowerCase(state), LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
			}
			if (CollectionUtils.isNotEmpty(stateNames))
			{
				stateAbbr = stateNames.get(0);
			}
			else
			{
				List<Name> names = StateAbbreviationUtil.getOfficalStateAbbreviationNames(
						address.getAddress().getCountry(), StringUtils.lowerCase(state));
				if (CollectionUtils.isNotEmpty(names))
				{
					stateAbbr = names.get(0).getName();
				}
			}
		}
		if (StringUtils.isNotEmpty(stateAbbr))
		{
			displayEle.setState(stateAbbr);
		}
		else
		{
			displayEle.setState(state);
		}

		displayEle.setLocality(address.getAddress().getLocality() != null ? pickDisplayName(
				address.getAddress().getLocality().getOriginalName(), "locality", richAddr,
				stdAddr == null ? null : stdAddr.getLocality(), displayLanguages) : null);
		displayEle
				.setCountry(address.getAddress().getCountry() != null ? address.getAddress().getCountry().getIso2Name()
						: null);
		displayEle.setPostalCode(address.getAddress().getPostalcode() != null ? address.getAddress().getPostalcode()
				.getOriginalName() : null);
		// set abbreviate county name for some countries
		String county = address.getAddress().getCounty() != null ? address.getAddress().getCounty().getOriginalName()
				: null;
		String countyAbbr = "";
		// County abbreviation follows the same two-step lookup as state, but starts from the
		// original county name rather than a language-picked one, and is skipped when the county
		// is empty.
		if (StringUtils.isNotEmpty(county) && AddressHelper.isDisplayCountyCode(address.getAddress().getCountry()))
		{
			List<String> countyNames = null;
			if (locale != null)
			{
				countyNames = CountyAbbreviationUtil.getCountyAbbreviationNames(address.getAddress().getCountry(),
						StringUtils.lowerCase(county), LanguageCode.getISO6392BLanguageCode(locale.getLanguage()));
			}
			if (CollectionUtils.isNotEmpty(countyNames))
			{
				countyAbbr = countyNames.get(0);
			}
			else
			{
				List<Name> names = CountyAbbreviationUtil.getOfficalCountyAbbreviationNames(
						address.getAddress().getCountry(), StringUtils.lowerCase(county));
				if (CollectionUtils.isNotEmpty(names))
				{
					countyAbbr = names.get(0).getName();
				}
			}
		}

		if (StringUtils.isNotEmpty(countyAbbr))
		{
			displayEle.setCounty(countyAbbr);
		}
		else
		{
			displayEle.setCounty(county);
		}
		return displayEle;
	}

	/**
	 * POI input has no cross street; the navigation street is the fallback when the plain street
	 * is null, and the POI's build-up area serves as locality.
	 */
	private static DisplayElements buildDisplayElemetns(POI poi, Locale locale)
	{
		DisplayElements dEle = new DisplayElements();
		dEle.setDoorNum(poi.getDoorNum());
		dEle.setStreet(poi.getStreet() != null ? poi.getStreet() : poi.getNavStreet());
		dEle.setCity(poi.getCity());
		dEle.setState(poi.getState());
		dEle.setLocality(poi.getBuildUp());
		dEle.setCountry(poi.getCountry());
		dEle.setCounty(poi.getCounty());
		dEle.setPostalCode(poi.getPostalcode());
		dEle.setPoiName(poi.getName());
		return dEle;
	}

	/**
	 * Replaces each placeholder in the template with its element text, or with "" when the element
	 * is null or the filter excludes it. Excluding the street also blanks the door and cross
	 * street; the door can be excluded on its own. The POI name is never filtered.
	 */
	private static String format(String template, DisplayElements dEle, DisplayFilter filter, List<String> displayLanguages)
	{
		String doorNum = "";
		String street = "";
		String xStreet = "";
		if (filter == null || !filter.isStreetExcluded())
		{// include street
			if (filter == null || !filter.isDoorExcluded())
			{
				doorNum = dEle.getDoorNum() != null ? dEle.getDoorNum() : "";
			}
			street = dEle.getStreet() != null ? dEle.getStreet() : "";
			xStreet = dEle.getxStreet() != null ? dEle.getxStreet() : "";
		}
		String t = StringUtils.replace(template, KEY_DOOR, doorNum);
		t = StringUtils.replace(t, KEY_CROSS_STREET, xStreet);
		t = StringUtils.replace(t, KEY_STREET, street);

		String city = "";
		if (filter == null || !filter.isCityExcluded())
		{
			city = dEle.getCity() != null ? dEle.getCity() : "";
		}
		t = StringUtils.replace(t, KEY_CITY, city);

		String state = "";
		if (filter == null || !filter.isStateExcluded())
		{
			state = dEle.getState() != null ? dEle.getState() : "";
		}
		t = StringUtils.replace(t, KEY_STATE, state);

		String postalCode = "";
		if (filter == null || !filter.isPostalCodeExcluded())
		{
			postalCode = dEle.getPostalCode() != null ? dEle.getPostalCode() : "";
		}

		t = StringUtils.replace(t, KEY_POSTAL_CODE, postalCode);

		String countryIso3 = "";
		String countryName = "";
		if (filter == null || !filter.isCountryExcluded())
		{
			ACCountry country = ACCountry.parse(dEle.getCountry());
			if (country != null)
			{
				countryIso3 = country.getIso3Name();

				// The country name comes from the first display language that yields a non-blank
				// name; failing all of them, the country's first listed language is used.
				for (String language : displayLanguages)
				{
					countryName = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository().getCountryName(
							country.getIso3Name(), language);
					if (StringUtils.isNotBlank(countryName))
					{
						break;
					}
				}
				if (StringUtils.isBlank(countryName))
				{
					countryName = CountryKnowledgeRepositoryFactory.getCountryKnowledgeRepository().getCountryName(
							country.getIso3Name(), country.getLanguages().get(0).getLanguage());
				}
			}
		}
		t = StringUtils.replace(t, KEY_COUNTRY_NAME, countryName == null ? "" : countryName);
		t = StringUtils.replace(t, KEY_COUNTRY_CODE, countryIso3);

		String locality = "";
		if (filter == null || !filter.isLocalityExcluced())
		{
			locality = dEle.getLocality() != null ? dEle.getLocality() : "";
		}
		t = StringUtils.replace(t, KEY_LOCALITY, locality);

		// county
		String county = "";
		if (filter == null || !filter.isCountyExcluded())
		{
			county = dEle.getCounty() != null ? dEle.getCounty() : "";
		}
		t = StringUtils.replace(t, KEY_COUNTY, county);
		t = StringUtils.replace(t, KEY_POI_NAME, dEle.getPoiName() == null ? "" : dEle.getPoiName());
		return t;
	}

	/**
	 * Cleans the text left after empty placeholders were removed. For example, " Main St, ,
	 * Springfield," loses the leading space, the ", ," collapses to ",", and the trailing comma is
	 * cut, giving "Main St, Springfield".
	 */
	private static String trim(String t)
	{
		Matcher m = TRIM_PATTERN.matcher(t);
		if (m.matches())
		{
			t = m.group(1);
		}
		t = EMPTY_BRACKET_TRIM_PATTERN.matcher(t).replaceAll("");
		// Spaces before a comma are removed so that empty parts do not leave text like "Main St
		// ,".
		t = PRE_SPACE_TRIM_PATTERN.matcher(t).replaceAll(",");
		t = MULTIPLE_SPACE_TRIM_PATTERN.matcher(t).replaceAll(" ");
		t = EMPTY_ENTRY_TRIM_PATTERN.matcher(t).replaceAll(",").trim();
		t = t.replaceFirst(",$", "").trim();
		return t;
	}

    /**
     * The language-update overloads build a display language context from the locale, the
     * requested language, the request and the address country, then delegate to the matching
     * getDisplayString overload. The POI forms pass the POI's country text; the geocoded forms
     * pass the ISO3 name of the standardized address's country.
     */
    public static String getDisplayStringWithLanguageUpdate(POI poi, Locale locale, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(poi, locale, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, poi.getCountry()));
    }

    public static String getDisplayStringWithLanguageUpdate(POI poi, Locale locale, DisplayFilter filter, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(poi, locale, filter, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, poi.getCountry()));
    }

    public static List<String> getDisplayStringWithLanguageUpdate(POI poi, Locale locale, DisplayFilter filter, AddressLine addressLine,
                                                                  LocationContext locationContext, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(poi, locale, filter, addressLine, locationContext, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, poi.getCountry()));
    }

    public static String getDisplayStringWithLanguageUpdate(GeoCodedAddress geoCodedAddress, Locale locale, StdAddress std, String requestedLanguage, ServiceRequest request) {
        // The standardized address and its country must be present here, as the ISO3 name is read
        // before delegation.
        return getDisplayString(geoCodedAddress, locale, std, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, geoCodedAddress.getAddress().getCountry().getIso3Name()));
    }

    public static String getDisplayStringWithLanguageUpdate(GeoCodedAddress geoCodedAddress, Locale locale, DisplayFilter displayFilter, StdAddress std, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(geoCodedAddress, locale, displayFilter, std, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, geoCodedAddress.getAddress().getCountry().getIso3Name()));
    }

    public static List<String> getDisplayStringWithLanguageUpdate(GeoCodedAddress geoCodedAddress, Locale locale, DisplayFilter displayFilter, StdAddress std, AddressLine addressLine, LocationContext locationContext, String requestedLanguage, ServiceRequest request) {
        return getDisplayString(geoCodedAddress, locale, displayFilter, std, addressLine, locationContext, LanguageContextHelper.generateDisplayLanguageContext(locale, requestedLanguage, request, geoCodedAddress.getAddress().getCountry().getIso3Name()));
    }

    /**
     * Convert a tag string to a tag list.
     */
    public static List<Tag> toTagList(String tagStr) {
        // An empty or null input gives an empty list; the list is always non-null.
        List<Tag> result = new ArrayList<>();
        if (StringUtils.isEmpty(tagStr)) {
            return result;
        }

        // Each of ',', '|', '&' and space is a separator, and runs of separators produce no empty
        // tokens. For example "[street], [city]|[foo]" gives STREET and CITY, as "[foo]" maps to
        // UNKNOWN and is dropped.
        String[] tags = StringUtils.split(tagStr, ",|& ");
        if (tags.length == 0) {
            return result;
        }
        Tag tag;
        for (String s : tags) {
            tag = getTag(s);
            if (!tag.equals(Tag.UNKNOWN)) {
                result.add(tag);
            }
        }
        return result;
    }

    /**
     * Maps one placeholder literal, surrounding whitespace trimmed, to its Tag. Both country
     * placeholders map to COUNTRY and the POI name maps to BRAND. "[county]" and "[sub_locality]"
     * are compared with exact case, the others ignoring case; anything else gives UNKNOWN.
     */
    public static Tag getTag(String key) {
        String tag = key.trim();
        if (StringUtils.isEmpty(key)) {
            return Tag.UNKNOWN;
        }

        if (tag.equalsIgnoreCase(KEY_DOOR)) {
            return Tag.DOOR;
        } else if (tag.equalsIgnoreCase(KEY_STREET)) {
            return Tag.STREET;
        } else if (tag.equalsIgnoreCase(KEY_CROSS_STREET)) {
            return Tag.XSTREET;
        } else if (tag.equalsIgnoreCase(KEY_CITY)) {
            return Tag.CITY;
        } else if (tag.equalsIgnoreCase(KEY_STATE)) {
            return Tag.STATE;
        } else if (tag.equalsIgnoreCase(KEY_POSTAL_CODE)) {
            return Tag.ZIP;
        } else if (tag.equalsIgnoreCase(KEY_COUNTRY_NAME)
                || tag.equalsIgnoreCase(KEY_COUNTRY_CODE)) {
            return Tag.COUNTRY;
        } else if (tag.equals(KEY_COUNTY)) {
            return Tag.COUNTY;
        } else if (tag.equals(KEY_SUB_LOCALITY)) {
            return Tag.SUBLOCALITY;
        } else if (tag.equalsIgnoreCase(KEY_LOCALITY)) {
            return Tag.LOCALITY;
        } else if (tag.equalsIgnoreCase(KEY_POI_NAME)) {
            return Tag.BRAND;
        } else {
            return Tag.UNKNOWN;
        }
    }
}

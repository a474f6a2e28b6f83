package com.fenvovel.query.knowledge.address;

import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.query.knowledge.address.display.xml.DisplayTemplateBeanHandler;
import com.fenvovel.query.knowledge.address.display.xml.DisplayTemplateBeanHandler.DisplayBean;
import com.fenvovel.query.knowledge.address.display.xml.DisplayTemplateBeanHandler.DisplayLine;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The display templates of addresses and POIs, read once from misc/geocoder/display_template.xml
 * (Country, Language, Display and Line elements, see DisplayTemplateBeanHandler). A template is a
 * string of bracketed keys such as "[door] [street], [city]"; the lines of a multi-line template
 * are separated by "|".
 * <p>
 * A template is looked up by country ISO3 name, then language (the locale's language code), then
 * template type, then address line. The lookup falls back from the language to "default", and
 * then, unless no default is wanted, from the country to "default".
 */
public class DisplayFormatterTemplate
{
	public static final String RESOURCE = "misc/geocoder/display_template.xml";

	private static final String DEFAULT = "default";

	private static final Pattern ADMIN_KEY_PATTERN = Pattern.compile("\\[(city|locality|state|county)\\]");

	/**
	 * The kinds of display templates; the Display element's type attribute names one of them.
	 */
	public enum TemplateType
	{
		POI, STREET, CROSS_STREET, HIGHWAY, NEIGHBOURHOOD_CENTER, LOCALITY_CENTER, ZIP_CENTER, CITY_CENTER,
		COUNTY_CENTER, STATE_CENTER, KOR_OLD_ADDRESS, KOR_OLD_ADDRESS_INPUT_ADMIN_DONG
	}

	private static final DisplayFormatterTemplate INSTANCE = new DisplayFormatterTemplate();

	private static volatile Map<String, Map<String, List<DisplayBean>>> countryDisplayBeanMap;

	private DisplayFormatterTemplate()
	{
	}

	/**
	 * Returns the one instance, reading the templates first if that has not been done yet. A read
	 * failure is printed and leaves the templates empty.
	 */
	public static DisplayFormatterTemplate getInstance()
	{
		ensureInit();
		return INSTANCE;
	}

	/**
	 * Reads the templates; a second call reads them again.
	 */
	public static synchronized void initDisplayFormatMap() throws SAXException, IOException, ParserConfigurationException
	{
		InputStream in = SearchResourceLoader.getResourceAsStream(RESOURCE);
		if (in == null)
		{
			throw new IOException("display template resource not found: " + RESOURCE);
		}
		try
		{
			DisplayTemplateBeanHandler handler = new DisplayTemplateBeanHandler();
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), handler);
			Map<String, Map<String, List<DisplayBean>>> map = handler.getCountryDisplayBeanMap();
			countryDisplayBeanMap = map == null ? Collections.<String, Map<String, List<DisplayBean>>> emptyMap() : map;
		}
		finally
		{
			in.close();
		}
	}

	private static void ensureInit()
	{
		if (countryDisplayBeanMap != null)
		{
			return;
		}
		synchronized (DisplayFormatterTemplate.class)
		{
			if (countryDisplayBeanMap == null)
			{
				try
				{
					initDisplayFormatMap();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					countryDisplayBeanMap = Collections.emptyMap();
				}
			}
		}
	}

	/**
	 * The first-line template, with fallback to the default country and language.
	 */
	public static String getTemplate(Locale locale, TemplateType templateType, String countryIso3)
	{
		return getTemplate(locale, templateType, countryIso3, null);
	}

	/**
	 * The template for the address line (null for the first line), with fallback to the default
	 * country and language; null when none is configured.
	 */
	public static String getTemplate(Locale locale, TemplateType templateType, String countryIso3, AddressLine addrLine)
	{
		String template = getTemplateNoDefault(locale, templateType, countryIso3, addrLine);
		if (template == null)
		{
			template = lookup(DEFAULT, locale, templateType, addrLine);
		}
		return template;
	}

	/**
	 * The template configured for the country itself (any of its languages falling back to its
	 * "default" language), or null.
	 */
	public static String getTemplateNoDefault(Locale locale, TemplateType templateType, String countryIso3,
			AddressLine addrLine)
	{
		if (StringUtils.isEmpty(countryIso3))
		{
			return null;
		}
		return lookup(countryIso3.toUpperCase(Locale.ROOT), locale, templateType, addrLine);
	}

	/**
	 * The admin parts of the country's first-line templates, in template order and joined without
	 * separator, e.g. "[city][state]" for "[door] [street], [city], [state] [postal_code]". Only
	 * [city], [locality], [state] and [county] count, and a template with fewer than two of them
	 * gives no pattern. The language is a language code as the templates name it; the lookup falls
	 * back like getTemplate.
	 */
	public static Collection<String> getDisplayAdminPatterns(String countryIso3, String language)
	{
		Collection<String> patterns = new LinkedHashSet<String>();
		for (TemplateType templateType : TemplateType.values())
		{
			String template = null;
			if (StringUtils.isNotEmpty(countryIso3))
			{
				template = lookup(countryIso3.toUpperCase(Locale.ROOT), language, templateType, null);
			}
			if (template == null)
			{
				template = lookup(DEFAULT, language, templateType, null);
			}
			if (template == null)
			{
				continue;
			}
			StringBuilder pattern = new StringBuilder();
			int count = 0;
			Matcher matcher = ADMIN_KEY_PATTERN.matcher(template);
			while (matcher.find())
			{
				pattern.append(matcher.group());
				count++;
			}
			if (count >= 2)
			{
				patterns.add(pattern.toString());
			}
		}
		return patterns;
	}

	private static String lookup(String country, Locale locale, TemplateType templateType, AddressLine addrLine)
	{
		return lookup(country, locale == null ? null : locale.getLanguage(), templateType, addrLine);
	}

	private static String lookup(String country, String language, TemplateType templateType, AddressLine addrLine)
	{
		ensureInit();
		if (templateType == null)
		{
			return null;
		}
		Map<String, List<DisplayBean>> languageMap = countryDisplayBeanMap.get(country);
		if (languageMap == null)
		{
			return null;
		}
		String template = null;
		if (StringUtils.isNotEmpty(language))
		{
			template = find(languageMap.get(language.toLowerCase(Locale.ROOT)), templateType, addrLine);
		}
		if (template == null)
		{
			template = find(languageMap.get(DEFAULT), templateType, addrLine);
		}
		return template;
	}

	/**
	 * The format of the line whose num is the address line's name ("one", "two"); the first line
	 * when no address line is given.
	 */
	private static String find(List<DisplayBean> beans, TemplateType templateType, AddressLine addrLine)
	{
		if (beans == null)
		{
			return null;
		}
		String num = addrLine == null ? "one" : addrLine.name();
		for (DisplayBean bean : beans)
		{
			if (!templateType.name().equalsIgnoreCase(StringUtils.trim(bean.getType()))
					|| bean.getDisplayLineList() == null)
			{
				continue;
			}
			for (DisplayLine line : bean.getDisplayLineList())
			{
				if (num.equalsIgnoreCase(StringUtils.trim(line.getNum())))
				{
					return line.getFormat();
				}
			}
		}
		return null;
	}
}

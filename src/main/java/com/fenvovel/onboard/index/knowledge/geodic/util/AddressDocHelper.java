/*
 * Static helpers that read address documents from a Lucene index. Field names are matched by
 * per-tag prefixes, and the language is taken from the last underscore-separated part of a field
 * name. Stored values are parsed with RichName into language-tagged names. Other helpers read the
 * location, country, type and top flag, map a document's type onto a Tag, and classify a language
 * as official or other for a country using two fixed sets filled at class load.
 */
package com.fenvovel.onboard.index.knowledge.geodic.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.LanguageSpecifiedName;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.OfficialLanguageUtil;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.index.address.v2.util.DoorCollectionsHelper;
import com.fenvovel.onboard.search.address.datatype.AddressType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class AddressDocHelper
{
    private static final String STREET_STORE_FIELD_PREFIX = Tag.STREET
	    .toString().toLowerCase(Locale.ROOT)
	    + "_store";
    /**
     * Codes that isOtherLanguage accepts as known languages. tnSet, filled below, is a subset of
     * it, and isOfficialLanguage accepts its members for any country.
     */
    private static Set<String> langSet = null;
    private static Set<String> tnSet = null;
    static
    {
	langSet = new HashSet<String>();
	tnSet = new HashSet<String>();
	{
	    langSet.add("alb");
	    langSet.add("bel");
	    langSet.add("bex");
	    langSet.add("bos");
	    langSet.add("box");
	    langSet.add("bul");
	    langSet.add("bux");
	    langSet.add("cat");
	    langSet.add("cze");
	    langSet.add("dan");
	    langSet.add("dut");
	    langSet.add("eng");
	    langSet.add("est");
	    langSet.add("fin");
	    langSet.add("fre");
	    langSet.add("ger");
	    langSet.add("gle");
	    langSet.add("gre");
	    langSet.add("grx");
	    langSet.add("hun");
	    langSet.add("ice");
	    langSet.add("ita");
	    langSet.add("lav");
	    langSet.add("lit");
	    langSet.add("mac");
	    langSet.add("max");
	    langSet.add("mlt");
	    langSet.add("mne");
	    langSet.add("mol");
	    langSet.add("mox");
	    langSet.add("nor");
	    langSet.add("pol");
	    langSet.add("por");
	    langSet.add("rum");
	    langSet.add("rus");
	    langSet.add("rux");
	    langSet.add("scr");
	    langSet.add("scx");
	    langSet.add("slo");
	    langSet.add("slv");
	    langSet.add("slx");
	    langSet.add("spa");
	    langSet.add("srb");
	    langSet.add("swe");
	    langSet.add("tur");
	    langSet.add("ukr");
	    langSet.add("ukx");
	    langSet.add("wel");
	}
	tnSet.add("bex");
	tnSet.add("box");
	tnSet.add("bux");
	tnSet.add("grx");
	tnSet.add("max");
	tnSet.add("mox");
	tnSet.add("rux");
	tnSet.add("scx");
	tnSet.add("slx");
	tnSet.add("ukx");
    }

    /**
     * Returns "" for tags without admin store fields, and getAdminStoredFieldNames then matches
     * every field, since every name starts with the empty prefix.
     */
    public static String getAdminStoreFieldNamePrefix(Tag tag)
    {
	switch (tag)
	{
	case CITY:
	    return "city_store";
	case LOCALITY:
	    return "locality_store";
	case COUNTY:
	    return "county_store";
	case STATE:
	    return "state_store";
	case ZIP:
	    return "postalcode_store";
	default:
	    return "";
	}
    }

    public static String getLangugeFromFieldName(String field)
    {
	if (StringUtils.isEmpty(field))
	{
	    return "";
	}
	// StringUtils.split drops empty tokens, so "city_store_eng" gives "eng". "city_store" gives
	// "store", which is rejected because it is not three letters long.
	String[] arr = StringUtils.split(field, "_");
	if (arr.length <= 1)
	{
	    return "";
	}
	String lang = arr[arr.length - 1].toLowerCase(Locale.ROOT);
	if (lang.length() != 3)
	{
	    return "";
	} else
	{
	    return lang;
	}
    }

    public static List<String> getAdminStoredFieldNames(Document doc, Tag tag)
    {
	List<String> ret = new ArrayList<String>();
	if (null == doc)
	{
	    return ret;
	}
	Iterator<IndexableField> it = doc.iterator();
	String startWith = getAdminStoreFieldNamePrefix(tag);
	while (it.hasNext())
	{
	    String f = it.next().name();
	    if (StringUtils.startsWith(f, startWith))
	    {
		// Names ending in "alias", in any case, are left out even when the prefix matches.
		if (f.toLowerCase(Locale.ROOT).endsWith("alias"))
		{
		    continue;
		}
		ret.add(f);
	    }
	}
	return ret;
    }

    public static Set<LanguageSpecifiedName> getAdminNames(Document doc,
	    Tag tag)
    {
	Set<LanguageSpecifiedName> names = new HashSet<>();
	for (String f : getAdminStoredFieldNames(doc, tag))
	{
	    // Each value is parsed as a RichName and only its name is kept, paired with the language
	    // from the field name, which may be "".
	    String[] estValues = doc.getValues(f);
	    String lang = getLangugeFromFieldName(f);
	    if (null == estValues)
	    {
		continue;
	    }
	    for (String s : estValues)
	    {
		RichName rn = RichName.parse(s);
		LanguageSpecifiedName lsn = new LanguageSpecifiedName(
			rn.getName(), lang);
		names.add(lsn);
	    }
	}
	return names;
    }

    public static String getGeohashForAddress(GeoPoint g, int level)
    {
	// A null or invalid point gives "" instead of a geohash.
	if (null == g || !g.isValid())
	{
	    return "";
	} else
	{
	    return GeohashHelper.getGeohash(g.getLat(), g.getLon(),
		    level);
	}

    }

    public static GeoPoint getLocation(Document d)
    {
	GeoCode g = null;
	try
	{
	    // A NullPointerException from unpacking is caught and printed with the document. The
	    // method then falls back to a default-constructed GeoPoint, the same as when no
	    // coordinates are found.
	    g = UnPackerFactory.getUnPacker().unpackDefaultLatLon(d);
	} catch (NullPointerException e)
	{
	    System.out.println("NPE error");
	    System.out.println(d.toString());

	}
	if (null == g)
	{
	    return new GeoPoint();
	} else
	{
	    return new GeoPoint(g.getLatitude(), g.getLongitude());
	}
    }

    public static ACCountry getCountry(Document d)
    {
	// Returns null when the indexed country field is missing or empty.
	String c = d.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
	if (StringUtils.isEmpty(c))
	{
	    return null;
	} else
	{
	    return ACCountry.parseBasicCountry(c);
	}
    }

    /**
     * The country must be non-null. "eng" passes in any case, and official languages are compared
     * upper-cased. tnSet is checked with the code exactly as given, so "BEX" does not match there.
     */
    public static boolean isOfficialLanguage(String lang, ACCountry country)
    {
	Collection<String> offLangs = OfficialLanguageUtil
		.getOfficialLanguages(country.getIso3Name());
	if (lang.equalsIgnoreCase("eng"))
	{
	    return true;
	} else if (offLangs.contains(lang.toUpperCase(Locale.ROOT)))
	{
	    return true;
	} else if (tnSet.contains(lang))
	{
	    return true;
	}
	return false;
    }

    public static boolean isOtherLanguage(String l, ACCountry c)
    {
	// A language counts as other only when it is not official for the country yet appears in
	// langSet after lower-casing.
	if (isOfficialLanguage(l, c))
	{
	    return false;
	} else if (langSet.contains(l.toLowerCase(Locale.ROOT)))
	{
	    return true;
	}
	return false;
    }

    public static int getDoorNumberCount(Document doc)
    {
	ACCountry country = Doc2RichAddressHelper.getCountry(doc);
	// The region cache is looked up with the country's first listed language, so the country needs
	// at least one language.
	RegionStdCache cache = StdCacheManager.getRegionCache(country, country.getLanguages().get(0));
	List list = UnPackerFactory.getUnPacker()
		.unpackAddressPointsAndDoorRange(doc, cache);
	if (null == list)
	{
	    return 0;
	} else
	{
	    int total = 0;
	    List points = DoorCollectionsHelper
		    .getAddressPoints(list);
	    List ranges = DoorCollectionsHelper.getDoorRanges(list);
	    // Each address point and each door range adds one, so a range counts once whatever its
	    // span.
	    total += points.size();
	    total += ranges.size();
	    return total;
	}
    }

    public static AddressType getAddressType(Document d)
    {
	if (null == d)
	{
	    return AddressType.UNKNOWN;
	} else
	{
	    String type = d.get(AddressSchema.STR_INDEXED_TYPE.getField());
	    if (StringUtils.isEmpty(type))
	    {
		return AddressType.UNKNOWN;
	    } else
	    {
		return AddressType.parse(type);
	    }

	}
    }

    public static List<String> getStreetNameFields(Document doc)
    {
	Iterator<IndexableField> it = doc.iterator();
	List<String> ret = new ArrayList<String>();
	while (it.hasNext())
	{
	    IndexableField f = it.next();
	    String name = f.name();
	    // The prefix is the street tag's name, lower-cased, plus "_store".
	    if (name.startsWith(STREET_STORE_FIELD_PREFIX))
	    {
		ret.add(name);
	    }
	}
	return ret;
    }

    /**
     * Unlike getLangugeFromFieldName, this keeps the last underscore part with no length check. A
     * name with no underscore comes back whole, lower-cased.
     */
    private static String getLanguge(String streetName)
    {
	String l = StringUtils.split(streetName, "_")[StringUtils.split(
		streetName, "_").length - 1];
	l = l.toLowerCase(Locale.ROOT);
	return l;
    }

    public static Set<LanguageSpecifiedName> getStreetNames(Document doc)
    {
	Set<LanguageSpecifiedName> lsnSet = new HashSet<LanguageSpecifiedName>();
	for (String field : AddressDocHelper.getStreetNameFields(doc))
	{
	    String[] names = doc.getValues(field);
	    String lang = getLanguge(field);
	    if (null == names)
	    {
		continue;
	    }
	    for (String nameWithSource : names)
	    {
		String name = RichName.parse(nameWithSource).getName();
		LanguageSpecifiedName lsn = new LanguageSpecifiedName(name, lang);
		lsnSet.add(lsn);
	    }
	}
	return lsnSet;
    }

    public static boolean isTop(Document doc)
    {
	if(null == doc)
	{
	    return false;
	}
	else
	{
	    String top = doc.get(AddressSchema.STR_STORED_TOP.getField());
	    if(StringUtils.isEmpty(top))
	    {
		return false;
	    } else
	    {
		// Only a stored top value of "Y", in any case, marks the document as top.
		return "Y".equalsIgnoreCase(top);
	    }
	}
    }
    
    public static String getType(Document doc)
    {
	String type = doc.get(AddressSchema.STR_INDEXED_TYPE.getField());
	return type == null ? "" :type; 
    }
    
    public static Tag getTag(Document doc)
    {
	// Types are compared case-insensitively against schema constants. City, locality and county
	// split into their TOP variants by isTop, and an empty or unmatched type gives UNKNOWN.
	String type = getType(doc);
	if(type.isEmpty())
	{
	    return Tag.UNKNOWN;
	}
	else if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_STREET.getField()))
	{
	    return Tag.STREET;
	}
	else if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_CITY.getField()))
	{
	    return isTop(doc) ? Tag.TOP_CITY : Tag.CITY;
	}
	else if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_CITY.getField()))
	{
	    return Tag.SALVAGE_CITY;
	}
	else if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_LOCALITY.getField()))
	{
	    return isTop(doc) ? Tag.TOP_LOCALITY : Tag.LOCALITY;
	}
	else if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField()))
	{
	    return Tag.SALVAGE_LOCALITY;
	}
	else if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_POSTALCODE.getField()))
	{
	    return Tag.ZIP;
	}
	else if(type.equalsIgnoreCase(AddressSchema.STR_TYPE_COUNTY.getField()))
	{
	    return isTop(doc) ? Tag.TOP_COUNTY : Tag.COUNTY;
	}
	else
	{
	    return Tag.UNKNOWN;
	}
	
    }
}

/*
 * Builds the data that word suggestion uses for places: a tag-to-text map from a POI's name and
 * address fields, a prediction pattern of tags taken from a locale- and country-specific display
 * template, and a Lucene query and document fetch for a candidate place. getNameMap feeds the POI
 * into one getter per tag, each adding a non-empty field to a shared TaggedNameMap.
 * getDisplayPattern resolves a template through getDisplayTemplateString, which chains
 * getEntityType, getTemplateType and getCountry. buildQueryForPlace and retrieveDocuments handle
 * index access separately. The class holds no mutable state, so calls are independent of one
 * another.
 */
package com.fenvovel.onboard.search.wordsuggestion.util;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.AddressLine;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.RichPOI;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.Doc2PoiHelper;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.NameCandidate;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.PredictionPattern;
import com.fenvovel.onboard.search.wordsuggestion.datatype.internal.TaggedNameMap;
import com.fenvovel.query.knowledge.address.DisplayFormatter;
import com.fenvovel.query.knowledge.address.DisplayFormatterTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Helpers that extract tagged names and display patterns from POIs and retrieve POI documents from
 * the index.
 */
public class PlaceUtils {

    /**
     * Lower bound on how many documents retrieveDocuments asks the searcher for: a top_n of 3
     * still requests 10 and keeps the first 3 non-null ones.
     */
    private static final int DEFAULT_TOP_N = 10;

    /**
     * Private so the all-static helper class cannot be instantiated.
     */
    private PlaceUtils() {

    }

    /**
     * Every getter except getZipName returns early on a null matchedWordList, so a null list
     * yields a map holding at most the ZIP. The list is otherwise only null-checked.
     */
    public static TaggedNameMap getNameMap(POI poi, List<String> matchedWordList) {
        // A new map per call, so nothing is shared between POIs.
        TaggedNameMap nameMap = new TaggedNameMap();

        // The getters run in a fixed order (brand, door, street, zip, city, locality, county,
        // state, country), and each adds to the map in that order.
        getBrandName(poi, matchedWordList, nameMap);
        getDoorNumbers(poi, matchedWordList, nameMap);
        getStreetName(poi, matchedWordList, nameMap);
        getZipName(poi, nameMap);
        getCityName(poi, matchedWordList, nameMap);
        getLocalityName(poi, matchedWordList, nameMap);
        getCountyName(poi, matchedWordList, nameMap);
        getStateName(poi, matchedWordList, nameMap);
        getCountryName(poi, matchedWordList, nameMap);

        return nameMap;
    }

    /**
     * Puts the POI's name under BRAND. StringUtils.isEmpty covers both null and "", so either adds
     * nothing.
     */
    public static void getBrandName(POI poi, List<String> matchedWordList, TaggedNameMap nameMap) {
        if (null == poi || null == matchedWordList || null == nameMap) {
            return;
        }

        String name = poi.getName();
        if (StringUtils.isEmpty(name)) {
            return;
        }

        nameMap.add(Tag.BRAND, name);
    }

    /**
     * Puts the door number under DOOR, skipping a null or empty value.
     */
    public static void getDoorNumbers(POI poi, List<String> matchedWordList, TaggedNameMap nameMap) {
        if (null == poi || null == matchedWordList || null == nameMap) {
            return;
        }

        String houseNumber = poi.getDoorNum();
        if (StringUtils.isEmpty(houseNumber)) {
            return;
        }

        nameMap.add(Tag.DOOR, houseNumber);
    }

    /**
     * Puts the street under STREET, skipping a null or empty value.
     */
    public static void getStreetName(POI poi, List<String> matchedWordList, TaggedNameMap nameMap) {
        if (null == poi || null == matchedWordList || null == nameMap) {
            return;
        }

        String street = poi.getStreet();
        if (StringUtils.isEmpty(street)) {
            return;
        }

        nameMap.add(Tag.STREET, street);
    }

    /**
     * Puts the postal code under ZIP, skipping a null or empty value.
     */
    public static void getZipName(POI poi, TaggedNameMap nameMap) {
        if (null == poi || null == nameMap) {
            return;
        }

        String zip = poi.getPostalcode();
        if (StringUtils.isEmpty(zip)) {
            return;
        }

        nameMap.add(Tag.ZIP, zip);
    }

    /**
     * The POI's build-up value is what goes under LOCALITY.
     */
    public static void getLocalityName(POI poi, List<String> matchedWordList, TaggedNameMap nameMap) {
        if (null == poi || null == matchedWordList || null == nameMap) {
            return;
        }

        String buildup = poi.getBuildUp();
        if (StringUtils.isEmpty(buildup)) {
            return;
        }

        nameMap.add(Tag.LOCALITY, buildup);
    }

    /**
     * Puts the city under CITY, skipping a null or empty value.
     */
    public static void getCityName(POI poi, List<String> matchedWordList, TaggedNameMap nameMap) {
        if (null == poi || null == matchedWordList || null == nameMap) {
            return;
        }

        String city = poi.getCity();
        if (StringUtils.isEmpty(city)) {
            return;
        }

        nameMap.add(Tag.CITY, city);
    }

    /**
     * Puts the county under COUNTY, skipping a null or empty value.
     */
    public static void getCountyName(POI poi, List<String> matchedWordList, TaggedNameMap nameMap) {
        if (null == poi || null == matchedWordList || null == nameMap) {
            return;
        }

        String county = poi.getCounty();
        if (StringUtils.isEmpty(county)) {
            return;
        }

        nameMap.add(Tag.COUNTY, county);
    }

    /**
     * Puts the state under STATE, skipping a null or empty value.
     */
    public static void getStateName(POI poi, List<String> matchedWordList, TaggedNameMap nameMap) {
        if (null == poi || null == matchedWordList || null == nameMap) {
            return;
        }

        String state = poi.getState();
        if (StringUtils.isEmpty(state)) {
            return;
        }

        nameMap.add(Tag.STATE, state);
    }

    /**
     * Puts the country string under COUNTRY as is, without parsing it into an ACCountry.
     */
    public static void getCountryName(POI poi, List<String> matchedWordList, TaggedNameMap nameMap) {
        if (null == poi || null == matchedWordList || null == nameMap) {
            return;
        }

        String country = poi.getCountry();
        if (StringUtils.isEmpty(country)) {
            return;
        }

        nameMap.add(Tag.COUNTRY, country);
    }

    /**
     * Returns null when the POI or its country string is missing.
     */
    public static ACCountry getCountry(POI poi) {
        if (null == poi) {
            return null;
        }

        String country = poi.getCountry();
        if (StringUtils.isEmpty(country)) {
            return null;
        } else {
            // The parser's result is passed back unchanged; getDisplayTemplateString treats a null
            // result as having no template.
            return ACCountry.parseBasicCountry(country);
        }
    }

    /**
     * Any non-null POI is treated as BRAND.
     */
    public static Tag getEntityType(POI poi) {
        if (null == poi) {
            return Tag.UNKNOWN;
        }

        return Tag.BRAND;
    }

    /**
     * Only BRAND and P13N_POI have a display template. Every other type gives null.
     */
    public static DisplayFormatterTemplate.TemplateType getTemplateType(Tag entityType) {
        // A null entityType would throw NullPointerException in the switch. getEntityType never
        // returns null, so calls routed through it are not affected.
        switch (entityType) {
        case BRAND:
        case P13N_POI:
            return DisplayFormatterTemplate.TemplateType.POI;

        default:
            return null;

        }
    }

    /**
     * Returns "" rather than null on every failure path: no template type, no parsable country, or
     * no template for this locale and country.
     */
    public static String getDisplayTemplateString(POI poi, Locale locale) {

        // getEntityType maps any non-null POI to BRAND, so this yields the POI template type for
        // every non-null POI. A null POI goes UNKNOWN, then null, then "".
        DisplayFormatterTemplate.TemplateType type = getTemplateType(getEntityType(poi));
        if (null == type) {
            return "";
        }

        ACCountry country = getCountry(poi);
        if (null == country) {
            return "";
        }

        // The template is chosen by locale, template type, the country's ISO3 name and the first
        // address line.
        String templateString = DisplayFormatterTemplate.getInstance().getTemplate(locale, type,
                country.getIso3Name(), AddressLine.one);
        if (null == templateString) {
            return "";
        }

        return templateString;
    }

    /**
     * BRAND always leads, followed by the template's tags with DOOR left out. A null POI, or a
     * template with no tags, yields an empty pattern.
     */
    public static PredictionPattern getDisplayPattern(POI poi, Locale locale) {
        PredictionPattern pattern = new PredictionPattern();
        if (null == poi) {
            return pattern;
        }

        String templateString = getDisplayTemplateString(poi, locale);
        if (null == templateString) {
            return pattern;
        }

        // The tags keep the order they have in the template, and the pattern copies that order.
        List<Tag> list = DisplayFormatter.toTagList(templateString);
        if (list.isEmpty()) {
            return pattern;
        }

        // Example: template tags [DOOR, STREET, CITY] produce the pattern [BRAND, STREET, CITY].
        pattern.addTag(Tag.BRAND);
        for (Tag t : list) {
            if (t.equals(Tag.DOOR)) {
                continue;
            }

            pattern.addTag(t);
        }
        return pattern;
    }

    public static GeoPoint getLocation(RichPOI poi) {
        // The RichPOI must be non-null, since its display point is read without a check.
        return poi.getDisplayPoint();
    }

    public static RichPOI getRichPoi(Document doc) {
        // A new helper is created per document and is not reused.
        Doc2PoiHelper helper = new Doc2PoiHelper();
        return helper.retrieveRichPOI(doc);
    }

    /**
     * Requires an exact match of the normalized name in NAME_EXACT, plus the candidate's geohash
     * when it has one. Both clauses are MUST, so they narrow the search together.
     */
    public static Query buildQueryForPlace(NameCandidate candidate) {
        BooleanQuery bq = new BooleanQuery();

        String field = "NAME_EXACT";
        // The name is analysed with the same query analyzer SchemaPlaceQueryBuilder provides, so
        // the exact term matches how that builder treats names.
        Analyzer aly = SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer();

        Query q = null;
        // If this throws IOException, q stays null and no name clause is added. The query may then
        // restrict only by geohash.
        try {
            q = LuceneQueryHelper.createExactTermQuery(candidate.getNormalizedName(), field, aly);
        } catch (IOException e) {

        }

        if (null != q) {
            bq.add(q, BooleanClause.Occur.MUST);
        }

        // The geohash must be non-null here. An empty geohash leaves the query unrestricted by
        // location.
        if (!candidate.getGeohash().isEmpty()) {
            // q is reused for the geohash clause, which matches the geohash string exactly as a
            // single term.
            q = new TermQuery(new Term("GEOHASH", candidate.getGeohash()));
            bq.add(q, BooleanClause.Occur.MUST);
        }

        // With neither clause added, the BooleanQuery returned has no clauses.
        return bq;
    }

    /**
     * Returns at most top_n non-null documents. A non-positive top_n returns an empty list without
     * searching.
     */
    public static List<Document> retrieveDocuments(Query query, int top_n) {
        // The searcher is obtained before the top_n check, so it is fetched even when nothing is
        // searched.
        POISearcher searcher = SearcherFactory.getPoiSearcher();

        List<Document> res = new ArrayList<Document>();

        if (top_n <= 0) {
            return res;
        }

        try {
            // Asks for max(top_n, 10) so that skipped null entries can still leave top_n results:
            // top_n 25 requests 25, top_n 4 requests 10.
            List<Document> docList = searcher.retrieveDocs(query, Math.max(top_n, DEFAULT_TOP_N));
            if (docList.isEmpty()) {
                return res;
            }

            // Null entries are skipped and the loop stops once top_n are kept. For top_n 2, [d1,
            // null, d2, d3] gives [d1, d2].
            for (Document doc : docList) {
                if (null == doc) {
                    continue;
                }

                res.add(doc);
                if (res.size() >= top_n) {
                    break;
                }
            }

            return res;
        } catch (IOException e) {
            // An IOException can only come from retrieveDocs, before anything is added, so this
            // returns the empty list.
            return res;
        }
    }
}

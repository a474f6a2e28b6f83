/*
 * Turns the admin-area documents matched for an address query into scored role tags. Queries are
 * split into tokens that carry offsets, using Lucene analyzers picked by region, country and
 * detected script. getCityStatus reads the matched index documents and folds them into one
 * CityStatus per stored country, recording zip-code agreement, distance to the user, top-city and
 * capital flags and matches with the request's location context; setNormalizedState can add a
 * state name to a status. generateTags then scores every search term against one status into a
 * TaggingCandidate. The remaining static predicates inspect the resulting tag lists to judge
 * whether a tagging is good enough.
 */
package com.fenvovel.query.knowledge.address.multifield;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.address.common.helper.LanguageConfigHelper;
import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.address.common.standardization.factory.Standardizer;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.AnalyzerUtil;
import com.fenvovel.onboard.commons.analyzers.filters.CommonSingleWordsFilter;
import com.fenvovel.onboard.commons.analyzers.filters.PuncRemoverFilter;
import com.fenvovel.onboard.commons.analyzers.filters.QueryUnderstandingPuncRemoverFilter;
import com.fenvovel.onboard.commons.analyzers.tokenizers.CustomizedDefaultICUTokenizerConfig;
import com.fenvovel.onboard.commons.analyzers.tokenizers.PuncTokenizer;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.AddressNameAttribute;
import com.fenvovel.onboard.commons.utils.Doc2GeocodedAddressHelper;
import com.fenvovel.onboard.commons.utils.Doc2RichAddressHelper;
import com.fenvovel.onboard.commons.utils.ExtendInfo;
import com.fenvovel.onboard.commons.utils.unpacker.UnPackerFactory;
import com.fenvovel.onboard.index.address.helper.OfficialLanguageHelper;
import com.fenvovel.onboard.index.address.street.RichName;
import com.fenvovel.onboard.search.address.datatype.rich.RichField;
import com.fenvovel.onboard.search.address.datatype.rich.RichState;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.KnowledgeConfigHelper;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.Tag.TagType;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.TaggingStatus;
import com.fenvovel.query.knowledge.address.exception.TaggingException;
import com.fenvovel.query.knowledge.address.zipcode.ZipCode;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierContext;
import com.fenvovel.search.commons.util.LanguageCode;
import com.fenvovel.search.knowledge.KnowledgeRepository;
import com.fenvovel.search.knowledge.KnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.datatype.RootAliasContainer;
import com.fenvovel.search.knowledge.datatype.StateRootAliasContainer;
import com.fenvovel.search.knowledge.state.StateKnowledgeRepositoryFactory;
import com.fenvovel.search.knowledge.util.CharsetDetectorKnowledge;
import com.fenvovel.search.knowledge.util.CharsetEnum;
import com.fenvovel.search.knowledge.util.CharsetKnowledge;
import com.fenvovel.search.knowledge.util.KnowledgeNormalizer;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

/**
 * Holds only static helpers plus the nested CityStatus. The analyzers are shared static state,
 * built once at class initialization and read by every tokenizing call.
 */
public class AdminCandidateGenerateHelper
{
    /**
     * Top-admin scores returned by calTopAdminScore; a new CityStatus starts at the high value, so
     * a status whose score is never set reads 0.3.
     */
    private static double HIGH_SCORE_TOP_ADMIN = 0.3;
    private static double MEDIUM_SCORE_TOP_ADMIN = 0.2;

    /**
     * Amounts added to the 0.4 zip base in generateTags when the query's zip was not confirmed: a
     * body match gives 0.3, a near-zip status 0.15, anything else 0.1.
     */
    private static double NOT_IN_ZIP_BUT_BODY_MATCH_PENALTY = -0.1;
    private static double NOT_IN_ZIP_PENALTY = -0.3;
    private static double NEAR_ZIP_PENALTY = -0.25;

    /**
     * Default analyzer, built in the static block below with a region-dependent tokenizer;
     * getTokens falls back to it when neither the country map nor script detection yields one.
     */
    public static Analyzer analyzer = null;

    /**
     * Only built when the current region is SEA and otherwise stays null, which makes the Thailand
     * map entry and the Thai-script path return nothing.
     */
    private static Analyzer thailand_analyzer = null;

    /**
     * Only built in the KR region; elsewhere it is null, so a Korean-script query falls through to
     * the default analyzer.
     */
    private static Analyzer korean_analyzer = null;

    /**
     * Per-country overrides consulted first by getTokens; it holds just the Thailand entry, whose
     * value may be null.
     */
    private static Map<ACCountry, Analyzer> countryAnalyzerMap = new HashMap<ACCountry, Analyzer>();

    /**
     * Bare ICU tokenizer with no normalizing or punctuation filter, so its tokens keep their raw
     * form.
     */
    public static final Analyzer simpleTokenizer;

    /**
     * Static initializers run in textual order, so the analyzers must be assigned before
     * initCountryBasedAnalyzer copies thailand_analyzer into the map; otherwise the map would
     * store null even in SEA.
     */
    static
    {
        // Outside CN and TW, text is split by the punctuation tokenizer, ICU-normalized and
        // stripped by the query-understanding punctuation remover. CN and TW use the ICU tokenizer
        // with the customized config instead, followed by the general punctuation remover.
        if (Region.CN != Region.getCurrentRegion()
            && Region.TW != Region.getCurrentRegion())
        {
            analyzer = new Analyzer()
            {
                protected TokenStreamComponents createComponents(final String fieldName, Reader reader)
                {
                    Tokenizer source = new PuncTokenizer(Version.LUCENE_45,
                            reader);
                    TokenStream result = AnalyzerUtil.getICUNormalizer2Filter(source);
                    result = new QueryUnderstandingPuncRemoverFilter(result);
                    return new TokenStreamComponents(source, result);
                }
            };
        }
        else
        {
            analyzer = new Analyzer()
            {
                protected TokenStreamComponents createComponents(final String fieldName, Reader reader)
                {
                    Tokenizer source = AnalyzerUtil.getICUTokenizer(reader,
                            new CustomizedDefaultICUTokenizerConfig());
                    TokenStream result = AnalyzerUtil.getICUNormalizer2Filter(source);
                    result = new PuncRemoverFilter(result);
                    return new TokenStreamComponents(source, result);
                }
            };
        }
        if (Region.getCurrentRegion() == Region.SEA)
        {
            thailand_analyzer = new ThaiAnalyzer(Version.LUCENE_45);
        }

        if (Region.getCurrentRegion() == Region.KR)
        {
            korean_analyzer = new Analyzer()
            {
                protected TokenStreamComponents createComponents(final String fieldName, Reader reader)
                {
                    Tokenizer source = AnalyzerUtil.getICUTokenizer(reader,
                            new CustomizedDefaultICUTokenizerConfig());
                    TokenStream result = AnalyzerUtil.getICUNormalizer2Filter(source);
                    // The Korean pipeline ends with the common-single-words filter in place of a
                    // punctuation remover.
                    result = new CommonSingleWordsFilter(result);
                    return new TokenStreamComponents(source, result);
                }
            };
        }

        // Must follow the analyzer assignments above; see the note on the static block.
        initCountryBasedAnalyzer();

        simpleTokenizer = new Analyzer()
        {
            protected TokenStreamComponents createComponents(final String fieldName,
                                                             Reader reader)
            {
                // The tokenizer is both source and sink, so no filter changes its output.
                Tokenizer source = AnalyzerUtil.getICUTokenizer(reader, new CustomizedDefaultICUTokenizerConfig());
                return new TokenStreamComponents(source, source);
            }
        };
    }

    /**
     * Replaces every character that punc accepts with a space and copies the rest, so the output
     * keeps the input's length and character positions; for example 'a-b,c' becomes 'a b c'. A
     * null argument throws on length().
     */
    public static String handlePunc(String org_term)
    {
        StringBuffer sbBody = new StringBuffer("");
        int length = org_term.length();

        for (int i = 0; i < length; i++)
        {
            if (!punc(org_term.charAt(i)))
            {
                sbBody.append(org_term.charAt(i));
            }
            else
            {
                sbBody.append(" ");
            }
        }
        return sbBody.toString();
    }

    private static void initCountryBasedAnalyzer()
    {
        countryAnalyzerMap.put(ACCountry.THAILAND, thailand_analyzer);
    }

    /**
     * Characters treated as punctuation. Period, apostrophe, ampersand and '@' are not in the
     * list, so handlePunc keeps them.
     */
    private final static char punctuationsArr[] = new char[]
    { '"', '~', '`', '!', '#', '$', '%', '^', '*', '(', ')', '-', '_', '+', '=', '[',
            '{', ']', '}', '\\', '|', ';', ':', ',', '<', '>', '/', '?' };
    /**
     * binarySearch in punc needs a sorted array; this block sorts it during class initialization,
     * before any call can reach punc.
     */
    static
    {
        Arrays.sort(punctuationsArr);
    }

    /**
     * Binary search over the sorted table; a non-negative index means the character is present.
     */
    public final static boolean punc(char ch)
    {
        return Arrays.binarySearch(punctuationsArr, ch) >= 0 ? true : false;
    }

    /**
     * Picks an analyzer in three steps: the per-country map, then script detection on the query,
     * then the default. Returns null instead of throwing when tokenizing fails, so callers must
     * check for null. Example: a Thai-script query with a null country outside SEA gets null from
     * both lookups and is tokenized by the default analyzer.
     */
    public static List<Token> getTokens(String query, ACCountry country)
    {
        try
        {
            Analyzer perCountryAnalyzer = countryAnalyzerMap.get(country);
            if (perCountryAnalyzer == null)
            {
                perCountryAnalyzer = getAnalyzerByInputQuery(query);
            }
            if (perCountryAnalyzer == null)
            {
                perCountryAnalyzer = analyzer;
            }
            return getTokens("fake", query, perCountryAnalyzer);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Walks the detected charsets in the order returned and stops at the first Thai or Korean one,
     * so a mixed query takes whichever comes first. The returned analyzer can itself be null when
     * its region did not build it. Detection failures are printed and treated as no match.
     */
    private static Analyzer getAnalyzerByInputQuery(String query)
    {
        try
        {
            List<CharsetKnowledge> csList = CharsetDetectorKnowledge.getCharset(query);
            if (CollectionUtils.isNotEmpty(csList))
            {
                for (CharsetKnowledge cs : csList)
                {
                    if (cs.getCharsetEnum() == CharsetEnum.THAI)
                    {
                        return thailand_analyzer;
                    }
                    if (cs.getCharsetEnum() == CharsetEnum.KOREAN)
                    {
                        return korean_analyzer;
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes the stream after reading. Lucene analyzers reuse their components per thread, and a
     * stream left open makes the next tokenStream call on the same analyzer fail.
     */
    public static List<Token> getTokens(String field, String query, Analyzer analyzer) throws IOException
    {
        TokenStream ts = analyzer.tokenStream(field, new StringReader(query));
        List<Token> tokens = getTokens(ts);
        ts.close();
        return tokens;
    }

    /**
     * reset() must come before incrementToken() under the TokenStream contract. Offsets point into
     * the original query, not the normalized term, so generateTag can later slice the raw query
     * text; the term itself is trimmed of surrounding whitespace.
     */
    private static List<Token> getTokens(TokenStream ts) throws IOException
    {
        List<Token> tokens = new ArrayList<Token>();
        CharTermAttribute termAtt = ts.getAttribute(CharTermAttribute.class);
        OffsetAttribute offsetAtt = ts.getAttribute(OffsetAttribute.class);

        ts.reset();
        while (ts.incrementToken())
        {
            int start = offsetAtt.startOffset();
            int end = offsetAtt.endOffset();
            String term = termAtt.toString();
            term = term.trim();

            Token token = new Token(term, start, end);
            tokens.add(token);
        }
        return tokens;
    }

    /**
     * Distances below this give a status full closeness to the user (nearUser 1).
     */
    private static final double NEARBYCITY_THRESHOLD_METER = 16090; // 10 miles

    /**
     * Beyond this distance nearUser is not raised; between the two thresholds it falls linearly
     * toward 0.
     */
    private static final double FARAWAYCITY_THRESHOLD_METER = 16090 * 10; // 100miles

    /**
     * Radius around a zip-code center within which an admin center counts as near the zip.
     */
    private static final double NEARBYZIP_THRESHOLD_METER = 16090 * 3; // 30miles

    // near if any zip code center is within the threshold
    private static boolean nearZipCode(ZipCode zipCode, GeoCode adminCode)
    {
        // Returns at the first center closer than 48,270 m (three times 16,090); an empty center
        // list gives false.
        Iterator<GeoCode> geoCodeIt = zipCode.getZipCodeCenterList().iterator();
        while (geoCodeIt.hasNext())
        {
            GeoCode zipCodeCenter = geoCodeIt.next();
            if (adminCode.distanceTo(zipCodeCenter) < NEARBYZIP_THRESHOLD_METER)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups the matched documents by their stored country into one CityStatus per country. It
     * then either checks them against the query's zip code or, when zipCode is null, scores them
     * by distance to the user. Document order matters: in zip mode the first document that leaves
     * its status both top-city and near-zip ends the scan, and that single status is the result.
     * Otherwise all statuses are returned.
     */
    public static List<AdminCandidateGenerateHelper.CityStatus> getCityStatus(IndexSearcher multiFieldSearcher,
                                                                              List<Integer> docs,
                                                                              GeoCode location, ZipCode zipCode,
                                                                              QueryIdentifierContext ctx)
            throws IOException
    {
        List<AdminCandidateGenerateHelper.CityStatus> cityStatuses = new ArrayList<AdminCandidateGenerateHelper.CityStatus>();

        // The key is the raw country string from the document; documents without that field share
        // the null key.
        Map<String, AdminCandidateGenerateHelper.CityStatus> implicitCtryStatusMap = new HashMap<String, AdminCandidateGenerateHelper.CityStatus>();

        // Every push is matched by a pop on both return paths below.
        STimer.push("getCityStatus");

        if (zipCode != null)
        {
            for (int docId : docs)
            {
                Document doc = multiFieldSearcher.getIndexReader().document(docId);
                // Only the presence of this stored field is tested; the coordinates themselves are
                // decoded later by the unpacker.
                BytesRef location_array = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField());

                List<String> name = getCityName(doc);
                String implicitCountry = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
                String addressZipCode = doc.get(AddressSchema.STR_STORED_POSTALCODE.getField());

                CityStatus currentCityStatus = implicitCtryStatusMap.get(implicitCountry);
                if (currentCityStatus == null)
                {
                    currentCityStatus = new CityStatus();
                    implicitCtryStatusMap.put(implicitCountry, currentCityStatus);
                    currentCityStatus.setImplicitCountry(implicitCountry);
                }
                // Body matching only runs when both zips are non-empty and differ ignoring case;
                // an exact text match leaves the body flag unset here.
                String term = zipCode.getZipTerm();
                if (StringUtils.isNotEmpty(addressZipCode) && StringUtils.isNotEmpty(term)
                        && !addressZipCode.equalsIgnoreCase(term))
                {
                    // The standardizer is looked up for the document's country in that country's
                    // official language; with no cache for that pair the body check is skipped.
                    RegionStdCache stdCache = StdCacheManager.getRegionCache(ACCountry.parseBasicCountry(implicitCountry),
                            OfficialLanguageHelper.getOfficialLanguage(ACCountry.parseBasicCountry(implicitCountry)));
                    if (stdCache != null)
                    {
                        Standardizer standardizer = stdCache.getStandardizer();
                        PostalCode stdCachedAddressPostalCode = standardizer.standardizePostalCode(term);
                        PostalCode stdAddressZipCode = standardizer.standardizePostalCode(addressZipCode);
                        // Once set, the flag stays true for the status; later documents never
                        // clear it.
                        if (isZipBodyMatch(stdCachedAddressPostalCode, stdAddressZipCode))
                        {
                            currentCityStatus.setZipBodyCodeMatch(true);
                        }
                    }
                }

                // Every document is registered with its status before any skip below, so the later
                // exact-match checks still see it.
                currentCityStatus.getDetailInfoMap().put(docId, doc);
                populateRelationCityStatus(doc, ctx, currentCityStatus, implicitCountry);
                // Salvage city and salvage locality are folded into their plain types, and any
                // other type is stored unchanged. The last document of a country decides the
                // status's address type and capital flag.
                String type = doc.get(AddressSchema.STR_INDEXED_TYPE.getField());
                if (type.equalsIgnoreCase(AddressSchema.STR_TYPE_CITY.getField())
                        || type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_CITY.getField()))
                {
                    currentCityStatus.setAddressType(AddressSchema.STR_TYPE_CITY.getField());
                }
                else if (type.equalsIgnoreCase(AddressSchema.STR_TYPE_LOCALITY.getField())
                        || type.equalsIgnoreCase(AddressSchema.STR_TYPE_SALVAGE_LOCALITY.getField()))
                {
                    currentCityStatus.setAddressType(AddressSchema.STR_TYPE_LOCALITY.getField());
                }
                else
                {
                    currentCityStatus.setAddressType(type);
                }
                currentCityStatus.setCapital(isCapital(doc));
                if (location_array != null)
                {
                    // The top-admin score is overwritten by each top document, so the last one
                    // wins.
                    boolean isTopCity = isTopCity(doc);
                    if (isTopCity)
                    {
                        currentCityStatus.setTopAdminScore(calTopAdminScore(doc));
                    }

                    GeoCode adminCenter = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
                    boolean nameMatch = false;
                    // A name hit compares the document's lowercased city names with the zip's city
                    // list, ignoring case. Failing that, closeness to any zip center counts as a
                    // match.
                    if (name != null && hasCommonValue(zipCode.getCityNameList(), name))
                    {
                        nameMatch = true;
                    }
                    else if (nearZipCode(zipCode, adminCenter))
                    {
                        nameMatch = true;
                    }

                    if (nameMatch)
                    {
                        currentCityStatus.setNearZipCode(true);
                        if (isTopCity)
                        {
                            currentCityStatus.setTopCity(true);
                        }
                    }
                    // The distance to the user's location is stored in a parallel list next to its
                    // center; generateTags reads index 0 of both.
                    double distance = adminCenter.distanceTo(location);

                    if (isTopCity)
                    {
                        currentCityStatus.getTopAdminCenterList().add(adminCenter);
                        currentCityStatus.topAdminCenterDistanceList.add(distance);
                    }
                    else
                    {
                        currentCityStatus.getNearyByAdminCenterList().add(adminCenter);
                        currentCityStatus.nearyByAdminCenterDistanceList.add(distance);
                    }

                }

                // While the status is not yet near the zip, a document whose stored zip begins
                // with a different character than the query zip is skipped, which also bypasses
                // the early return below. A code gap of 32 is the ASCII case difference, so 'a'
                // against 'A' is kept, while '9' against '1' is skipped.
                if (!currentCityStatus.isNearZipCode())
                {
                    String ziptmp = getZipCode(doc);

                    if (ziptmp != null && ziptmp.length() > 0 && zipCode.getZipTerm() != null && zipCode.getZipTerm().length() > 0)
                    {
                        if (ziptmp.charAt(0) != zipCode.getZipTerm().charAt(0)
                                && Math.abs(ziptmp.charAt(0) - zipCode.getZipTerm().charAt(0)) != 32)
                        {
                            continue;
                        }
                    }
                }

                // Early exit: the winning status is returned alone, and statuses built for other
                // countries are dropped.
                if (currentCityStatus.isTopCity() && currentCityStatus.isNearZipCode())
                {
                    STimer.pop();
                    return Arrays.asList(currentCityStatus);
                }
            }
        }
        // without a zip code, score by distance to the user
        else
        {
            for (int docId : docs)
            {
                Document doc = multiFieldSearcher.getIndexReader().document(docId);
                String implicitCountry = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
                BytesRef location_array = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField());

                // Without coordinates a document is ignored entirely in this branch, unlike the
                // zip branch, and registers no status.
                if (location_array == null)
                    continue;

                GeoCode adminCenter = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);

                CityStatus currentCityStatus = implicitCtryStatusMap.get(implicitCountry);
                if (currentCityStatus == null)
                {
                    currentCityStatus = new CityStatus();
                    implicitCtryStatusMap.put(implicitCountry, currentCityStatus);
                    currentCityStatus.setImplicitCountry(implicitCountry);
                }
                // put all docs here to get detail info
                currentCityStatus.getDetailInfoMap().put(docId, doc);
                // add relation info
                populateRelationCityStatus(doc, ctx, currentCityStatus, implicitCountry);
                double distance = adminCenter.distanceTo(location);

                // nearUser is 1 below 16,090 m. Up to 160,900 m it is 1 − d/160,900, keeping the
                // largest value seen, so d = 80,450 gives 0.5. Beyond that it keeps its previous
                // value, −1 if nothing was closer.
                if (distance < NEARBYCITY_THRESHOLD_METER)
                {
                    currentCityStatus.setNearUser(1);
                }
                else if (distance < FARAWAYCITY_THRESHOLD_METER)
                {
                    currentCityStatus.setNearUser(Math.max(1 - distance / FARAWAYCITY_THRESHOLD_METER,
                            currentCityStatus.getNearUser()));
                }

                String type = doc.get(AddressSchema.STR_INDEXED_TYPE.getField());
                // Only top documents of a non-hierarchy type mark the status as a top city and set
                // its capital flag and score; all other documents go to the nearby list.
                if (isTopCity(doc) && !AddressTypeHelper.isHierarchyAdminType(type))
                {
                    currentCityStatus.setCapital(isCapital(doc));
                    currentCityStatus.setTopAdminScore(calTopAdminScore(doc));
                    currentCityStatus.getTopAdminCenterList().add(adminCenter);
                    currentCityStatus.topAdminCenterDistanceList.add(distance);
                    currentCityStatus.setTopCity(true);
                    // In Chinese-habit regions a top city is also treated as near the zip, which
                    // lets the top-and-near-zip branches of generateTags apply without a zip code.
                    if (KnowledgeHelper.isChineseHabitRegion() && zipCode == null)
                    {
                        currentCityStatus.setNearZipCode(true);
                    }
                }
                else
                {
                    currentCityStatus.getNearyByAdminCenterList().add(adminCenter);
                    currentCityStatus.nearyByAdminCenterDistanceList.add(distance);
                }

                // Salvage vote: it starts at 1, each hierarchy-type document subtracts 1 and each
                // other typed document adds 100. A single hierarchy document gives 0, so the
                // status is salvage; one non-hierarchy document outweighs up to 100 hierarchy
                // ones.
                if (type != null)
                {
                    if (AddressTypeHelper.isHierarchyAdminType(type))
                    {
                        currentCityStatus.adminSalvageVote -= 1;
                    }
                    else
                    {
                        currentCityStatus.adminSalvageVote += 100;
                    }
                    currentCityStatus.setAddressType(AddressTypeHelper.getSimpleAddressType(type));
                }
            }
        }
        // HashMap order is unspecified, so callers should not rely on the order of the returned
        // statuses.
        cityStatuses.addAll(implicitCtryStatusMap.values());
        STimer.pop();
        return cityStatuses;
    }

    /**
     * Matches only when both codes were standardized, their original texts have equal length, and
     * their bodies are equal ignoring case.
     */
    private static boolean isZipBodyMatch(PostalCode pc1, PostalCode pc2)
    {
        if (pc1 == null || pc2 == null)
        {
            return false;
        }
        if (pc1.getOriginalName().length() != pc2.getOriginalName().length())
        {
            return false;
        }
        return pc1.getBody().equalsIgnoreCase(pc2.getBody());
    }

    /**
     * Compares the document's city, state, locality and county names, read in the request
     * language, with the request's location context. Flags are only ever set to true, so one
     * matching document in the country is enough; without a location context nothing changes.
     */
    private static void populateRelationCityStatus(Document doc,
                                                   QueryIdentifierContext ctx,
                                                   CityStatus currentCityStatus,
                                                   String country)
    {
        String city = Doc2GeocodedAddressHelper.getCityName(doc,
                LanguageCode.getISO6392BLanguageCodeFromLocale(ctx.getRequestLanguage()),
                KnowledgeUtil.getInstance().parseACCountry(country));
        String state = Doc2GeocodedAddressHelper.getStateName(doc,
                LanguageCode.getISO6392BLanguageCodeFromLocale(ctx.getRequestLanguage()));
        String locality = Doc2GeocodedAddressHelper.getLocalityName(doc,
                LanguageCode.getISO6392BLanguageCodeFromLocale(ctx.getRequestLanguage()),
                KnowledgeUtil.getInstance().parseACCountry(country));
        String county = Doc2GeocodedAddressHelper.getCountyName(doc,
                LanguageCode.getISO6392BLanguageCodeFromLocale(ctx.getRequestLanguage()),
                KnowledgeUtil.getInstance().parseACCountry(country));

        if (ctx.getLocationContext() != null)
        {
            if (StringUtils.isNotEmpty(city)
                    && ctx.getLocationContext().getCity() != null
                    && city.equalsIgnoreCase(ctx.getLocationContext().getCity().getOriginalName()))
            {
                currentCityStatus.isSameCity = true;
            }
            if (StringUtils.isNotEmpty(state)
                    && ctx.getLocationContext().getState() != null
                    && state.equalsIgnoreCase(ctx.getLocationContext().getState().getOriginalName()))
            {
                currentCityStatus.isSameState = true;
            }
            if (StringUtils.isNotEmpty(locality)
                    && ctx.getLocationContext().getLocality() != null
                    && locality.equalsIgnoreCase(ctx.getLocationContext().getLocality().getOriginalName()))
            {
                currentCityStatus.isSameLocality = true;
            }
            if (StringUtils.isNotEmpty(county)
                    && ctx.getLocationContext().getCounty() != null
                    && county.equalsIgnoreCase(ctx.getLocationContext().getCounty().getOriginalName()))
            {
                currentCityStatus.isSameCounty = true;
            }
        }

    }

    /**
     * For each stored country, returns at most two centers in document order: first the first
     * top-city center, then the first center of any other document. A country whose documents all
     * lack coordinates maps to an empty list.
     */
    public static Map<String, List<GeoCode>> getAdminCenterGeoCodes(IndexSearcher multiFieldSearcher,
                                                                    List<Integer> docs)
            throws IOException
    {
        Map<String, List<GeoCode>> implictCountryAdminCenterGeoCodes = new HashMap<String, List<GeoCode>>();

        // top city admin centers
        Map<String, List<GeoCode>> implicitCountryHighScoreAdminCenterMap = new HashMap<String, List<GeoCode>>();

        Map<String, List<GeoCode>> implicitCountryMediumScoreAdminCenterMap = new HashMap<String, List<GeoCode>>();

        for (int docId : docs)
        {
            Document doc = multiFieldSearcher.getIndexReader().document(docId);
            String implicitCountry = doc.get(AddressSchema.STR_INDEXED_COUNTRY.getField());
            List<GeoCode> stateAdminCenter = implictCountryAdminCenterGeoCodes.get(implicitCountry);
            // The first document of a country creates all three lists together, so the gets below
            // never return null.
            if (stateAdminCenter == null)
            {
                implictCountryAdminCenterGeoCodes.put(implicitCountry, new ArrayList<GeoCode>());
                implicitCountryHighScoreAdminCenterMap.put(implicitCountry, new ArrayList<GeoCode>());
                implicitCountryMediumScoreAdminCenterMap.put(implicitCountry, new ArrayList<GeoCode>());
            }

            BytesRef location_array = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField());
            if (location_array == null)
                continue;
            GeoCode adminCenter = UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
            if (isTopCity(doc))
            {
                implicitCountryHighScoreAdminCenterMap.get(implicitCountry).add(adminCenter);
            }
            else
            {
                implicitCountryMediumScoreAdminCenterMap.get(implicitCountry).add(adminCenter);
            }

        }

        if (implictCountryAdminCenterGeoCodes != null && implictCountryAdminCenterGeoCodes.size() > 0)
        {
            // The top center is added before the other one, so index 0 holds the top center
            // whenever one exists.
            for (String implicitCountry : implictCountryAdminCenterGeoCodes.keySet())
            {
                if (CollectionUtils.isNotEmpty(implicitCountryHighScoreAdminCenterMap.get(implicitCountry)))
                {
                    implictCountryAdminCenterGeoCodes.get(implicitCountry).add(
                            implicitCountryHighScoreAdminCenterMap.get(implicitCountry).get(0));
                }
                if (CollectionUtils.isNotEmpty(implicitCountryMediumScoreAdminCenterMap.get(implicitCountry)))
                {
                    implictCountryAdminCenterGeoCodes.get(implicitCountry).add(
                            implicitCountryMediumScoreAdminCenterMap.get(implicitCountry).get(0));
                }

            }
        }
        return implictCountryAdminCenterGeoCodes;

    }

    /**
     * Extension info is an integer tag set; a non-numeric value parses to 0 through
     * NumberUtils.toInt. A null document or an empty field means not a capital.
     */
    public static boolean isCapital(Document doc)
    {
        if (doc == null)
        {
            return false;
        }
        String extendInfoString = doc.get(AddressSchema.STR_STORED_EXT_INFO.getField());
        if (StringUtils.isEmpty(extendInfoString))
        {
            return false;
        }
        return ExtendInfo.isTag(NumberUtils.toInt(extendInfoString), ExtendInfo.Tag.CAPITAL_COUNTRY);
    }

    /**
     * Order-1 capitals score 0.3. Order-2 capitals score 0.3 only when their stored priority
     * exceeds 100000, otherwise 0.2. Everything else, including documents with no extension info,
     * scores 0.2. Example: an order-2 capital with priority '250000' scores 0.3.
     */
    public static double calTopAdminScore(Document doc)
    {
        String extendInfoString = doc.get(AddressSchema.STR_STORED_EXT_INFO.getField());
        if (StringUtils.isEmpty(extendInfoString))
        {
            return MEDIUM_SCORE_TOP_ADMIN;
        }
        if (ExtendInfo.isTag(NumberUtils.toInt(extendInfoString), ExtendInfo.Tag.ORDER1_CAPITAL))
        {
            return HIGH_SCORE_TOP_ADMIN;
        }
        if (ExtendInfo.isTag(NumberUtils.toInt(extendInfoString), ExtendInfo.Tag.ORDER2_CAPITAL))
        {
            String priority = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
            if (priority != null && Float.parseFloat(priority) > 100000)
            {
                return HIGH_SCORE_TOP_ADMIN;
            }
            return MEDIUM_SCORE_TOP_ADMIN;
        }
        return MEDIUM_SCORE_TOP_ADMIN;
    }

    /**
     * Case-insensitive search for any shared name; an empty list on either side gives false.
     */
    private static boolean hasCommonValue(List<String> cityNames, List<String> docCityNames)
    {
        for (String cityName : cityNames)
        {
            for (String docCityName : docCityNames)
            {
                if (cityName.equalsIgnoreCase(docCityName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Scores each search term against one CityStatus. Roles are tested in a fixed order
     * (neighbourhood, locality, city, state, zip, country, county), so a term with several role
     * flags takes the first, and a term with none of them gets no tag here. Within a role, the
     * first matching condition in its cascade sets the score. Having a zip, or top-city and
     * near-zip evidence, ranks above mere nearness to the user.
     */
    public static TaggingCandidate generateTags(String query, List<SearchTerm> searchTermList,
                                                CityStatus currentCityStatus,
                                                boolean hasZip, ACCountry implicitCountry,
                                                QueryIdentifierContext queryIdentifierContext)
    {
        List<Tag> tagList = new ArrayList<Tag>();
        boolean hasACountry = false;

        // Counts terms with a role other than country; more than one switches on the multi-admin
        // preference used by the fallback and salvage rules.
        int adminNum = 0;
        for (SearchTerm term : searchTermList)
        {
            if (term.hasRole() && !term.isCountry())
            {
                adminNum += 1;
            }
        }
        boolean multiADPreference = false;
        if (adminNum > 1)
        {
            multiADPreference = true;
        }

        // True when the user's location is in the implicit country; it lifts far-away city, state
        // and county scores.
        boolean usergeoiscurrentcountry = false;
        if (implicitCountry != null)
        {
            if (queryIdentifierContext.isCurrentCountry(implicitCountry))
            {
                usergeoiscurrentcountry = true;
            }
        }

        for (SearchTerm term : searchTermList)
        {
            if (term.isNeighbourhood())
            {
                Tag tmp = null;
                if (hasZip)
                {
                    tmp = generateTag(query, term, Tag.TagType.NEIGHBOURHOOD, 0.4);
                }
                else if (currentCityStatus.isTopCity() && currentCityStatus.isNearZipCode())
                {
                    tmp = generateTag(query, term, Tag.TagType.NEIGHBOURHOOD, 0.35);
                }
                else if (searchTermList.size() == 1
                        && meetBoostCondition(currentCityStatus.getAddressType(), currentCityStatus, implicitCountry))
                {
                    tmp = generateTag(query, term, Tag.TagType.NEIGHBOURHOOD, 0.35);
                }
                else if (currentCityStatus.isTopCity())
                {
                    // The top-city score grows with closeness: topAdminScore 0.2 and nearUser 0.5
                    // give 0.25, while nearUser −1 gives 0.1, which the floor raises to 0.15.
                    tmp = generateTag(query, term, Tag.TagType.NEIGHBOURHOOD,
                            Math.max(0.15, currentCityStatus.getTopAdminScore() + 0.1 * currentCityStatus.getNearUser()));
                }
                else if (currentCityStatus.isNearZipCode())
                {
                    tmp = generateTag(query, term, Tag.TagType.NEIGHBOURHOOD, 0.25);
                }
                else if (currentCityStatus.getNearUser() > 0 || multiADPreference)
                {
                    // Reached with nearUser above 0, or with several admin terms even at −1, where
                    // 0.15 − 0.1 = 0.05 is floored back to 0.15.
                    tmp = generateTag(query, term, Tag.TagType.NEIGHBOURHOOD, Math.max(0.15, 0.15 + 0.1 * currentCityStatus.getNearUser()));
                }
                else
                {
                    tmp = generateTag(query, term, Tag.TagType.NEIGHBOURHOOD, 0.0);
                    // A zero score and the far-away flag mark a term with no supporting evidence;
                    // isOnlyFaraway looks for this flag.
                    tmp.setFarAway(true);
                }
                if (currentCityStatus.isTopCity())
                    tmp.setTop(true);
                tmp.setExactMatch(isExactMatch(term.getTerm(), currentCityStatus.getDetailInfoMap(), Tag.TagType.NEIGHBOURHOOD));
                tagList.add(tmp);
            }
            else if (term.isLocality())
            {
                Tag tmp = null;
                // The locality cascade matches the neighbourhood one, except that a capital
                // outranks everything with 0.4.
                if (currentCityStatus.isCapital())
                {
                    tmp = generateTag(query, term, Tag.TagType.LOCALITY, 0.4);
                }
                else if (hasZip)
                {
                    tmp = generateTag(query, term, Tag.TagType.LOCALITY, 0.4);
                }
                else if (currentCityStatus.isTopCity() && currentCityStatus.isNearZipCode())
                {
                    tmp = generateTag(query, term, Tag.TagType.LOCALITY, 0.35);
                }
                else if (searchTermList.size() == 1
                        && meetBoostCondition(currentCityStatus.getAddressType(), currentCityStatus, implicitCountry))
                {
                    tmp = generateTag(query, term, Tag.TagType.LOCALITY, 0.35);
                }
                else if (currentCityStatus.isTopCity())
                {
                    tmp = generateTag(query, term, Tag.TagType.LOCALITY,
                            Math.max(0.15, currentCityStatus.getTopAdminScore() + 0.1 * currentCityStatus.getNearUser()));
                }
                else if (currentCityStatus.isNearZipCode())
                {
                    tmp = generateTag(query, term, Tag.TagType.LOCALITY, 0.25);
                }
                else if (currentCityStatus.getNearUser() > 0 || multiADPreference)
                {
                    tmp = generateTag(query, term, Tag.TagType.LOCALITY, Math.max(0.15, 0.15 + 0.1 * currentCityStatus.getNearUser()));
                }
                else
                {
                    tmp = generateTag(query, term, Tag.TagType.LOCALITY, 0.0);
                    tmp.setFarAway(true);
                }
                if (currentCityStatus.isTopCity())
                    tmp.setTop(true);

                // A salvage status keeps at most 0.03 when several admin terms support it and its
                // score is positive, and otherwise drops to 0; for example, 0.35 with two admin
                // terms becomes 0.03.
                if (currentCityStatus.isSalvageType())
                {
                    tmp.setSalvage(true);
                    if (multiADPreference && tmp.getScore() > 0)
                    {
                        tmp.setScore(Math.min(tmp.getScore(), 0.03));
                    }
                    else
                    {
                        tmp.setScore(0);
                    }
                }
                tmp.setExactMatch(isExactMatch(term.getTerm(), currentCityStatus.getDetailInfoMap(), Tag.TagType.LOCALITY));
                tagList.add(tmp);
            }
            else if (term.isCity())
            {
                Tag tmp = null;
                // Capitals and top cities near the zip are tagged TOPCITY rather than CITY;
                // isTaggingGoodEnough and the nearby-country check treat the two types
                // differently.
                if (currentCityStatus.isCapital())
                {
                    tmp = generateTag(query, term, Tag.TagType.TOPCITY, 0.4);
                }
                else if (hasZip)
                {
                    tmp = generateTag(query, term, Tag.TagType.CITY, 0.4);
                }
                else if (currentCityStatus.isTopCity() && currentCityStatus.isNearZipCode())
                {
                    tmp = generateTag(query, term, Tag.TagType.TOPCITY, 0.4);
                }
                else if (searchTermList.size() == 1
                        && meetBoostCondition(currentCityStatus.getAddressType(), currentCityStatus, implicitCountry))
                {
                    tmp = generateTag(query, term, Tag.TagType.CITY, 0.35);
                }
                else if (currentCityStatus.isTopCity())
                {
                    // Same closeness formula as the other roles, but floored at 0.2 instead of
                    // 0.15.
                    tmp = generateTag(query, term, Tag.TagType.TOPCITY,
                            Math.max(0.2, currentCityStatus.getTopAdminScore() + 0.1 * currentCityStatus.getNearUser()));
                }
                else if (currentCityStatus.isNearZipCode())
                {
                    tmp = generateTag(query, term, Tag.TagType.CITY, 0.3);
                }
                else if (currentCityStatus.getNearUser() > 0 || multiADPreference)
                {
                    tmp = generateTag(query, term, Tag.TagType.CITY, Math.max(0.2, 0.2 + 0.1 * currentCityStatus.getNearUser()));
                }
                else
                // far away from user
                {
                    // A far-away city still gets 0.1 when the user is in the implicit country, and
                    // 0 otherwise.
                    if (usergeoiscurrentcountry)
                    {
                        tmp = generateTag(query, term, Tag.TagType.CITY, 0.1);
                    }
                    else
                    {
                        tmp = generateTag(query, term, Tag.TagType.CITY, 0.0);
                    }
                    tmp.setFarAway(true);
                }
                if (currentCityStatus.isSalvageType())
                {
                    tmp.setSalvage(true);
                    if (multiADPreference && tmp.getScore() > 0)
                    {
                        tmp.setScore(Math.min(tmp.getScore(), 0.03));
                    }
                    else
                    {
                        tmp.setScore(0);
                    }
                }

                // Salvage handling runs before this county-preference rule, so a salvage city at
                // 0.03 drops to 0 here, and a non-top city at 0.3 becomes 0.2.
                if (currentCityStatus.isTopCity())
                {
                    tmp.setTop(true);
                }
                else
                {
                    /**
                     * If not isTopCity, which might be a real city, or a salvage city
                     */
                    if (implicitCountry != null && AdminConstrain.isCountyPreferredCountry(implicitCountry)
                            && KnowledgeConfig.enablePenalizeCityViaPreferCountyRule())
                    {
                        tmp.setScore(Math.max(tmp.getScore() - 0.1, 0));
                    }
                }
                tmp.setExactMatch(isExactMatch(term.getTerm(), currentCityStatus.getDetailInfoMap(), Tag.TagType.CITY));
                tagList.add(tmp);
            }
            else if (term.isState())
            {
                Tag tmp = null;
                // With more than one admin term, 0.1 is added to the two lower state scores, so an
                // ordinary state reaches 0.15 or 0.1 instead of 0.05 or 0.
                double scorePanalty = adminNum > 1 ? 0.1 : 0.0;
                // A top state or a configured important state scores 0.3. Every state tag carries
                // the status's normalized state, which may be null.
                if (currentCityStatus.getNormalizedState() != null
                        && TaggingException.isTopState(currentCityStatus.getNormalizedState()))
                {
                    tmp = generateTag(query, term, Tag.TagType.STATE, 0.3, currentCityStatus.getNormalizedState());
                }
                else if (isImportantState(implicitCountry, queryIdentifierContext, term))
                {
                    tmp = generateTag(query, term, Tag.TagType.STATE, 0.3, currentCityStatus.getNormalizedState());
                }
                else if (usergeoiscurrentcountry)
                {
                    tmp = generateTag(query, term, Tag.TagType.STATE, 0.05 + scorePanalty, currentCityStatus.getNormalizedState());
                }
                else
                {
                    tmp = generateTag(query, term, Tag.TagType.STATE, 0.0 + scorePanalty, currentCityStatus.getNormalizedState());
                }
                tagList.add(tmp);
            }
            else if (term.isZip())
            {
                Tag tmp = null;
                // Zip tags start at 0.4 and drop according to the best evidence available:
                // confirmed zip 0.4, body match 0.3, near zip 0.15, none 0.1.
                if (hasZip)
                {
                    tmp = generateTag(query, term, Tag.TagType.POSTALCODE, 0.4);
                }
                else if (currentCityStatus.isZipBodyCodeMatch())
                { // zip code body matches
                    tmp = generateTag(query, term, Tag.TagType.POSTALCODE, 0.4 + NOT_IN_ZIP_BUT_BODY_MATCH_PENALTY);
                }
                else if (currentCityStatus.isNearZipCode())
                {
                    tmp = generateTag(query, term, Tag.TagType.POSTALCODE, 0.4 + NEAR_ZIP_PENALTY);
                }
                else
                {
                    tmp = generateTag(query, term, Tag.TagType.POSTALCODE, 0.4 + NOT_IN_ZIP_PENALTY);
                }

                if (currentCityStatus.isInZipCode)
                    tmp.setInZip(true);

                tagList.add(tmp);
            }
            else if (term.isCountry())
            {
                // The country tag scores 0.2 when the query also names another admin area, and 0
                // when the country stands alone.
                double penalty = 0.0;
                if (adminNum > 0)
                {
                    penalty = 0.2;
                }
                tagList.add(generateTag(query, term, Tag.TagType.COUNTRY, penalty));
                hasACountry = true;
            }
            else if (term.isCounty())
            {
                Tag tmp = null;
                // A county only gets the top score of 0.4 when the status itself is a county in a
                // county-preferred country and is a capital or top city; otherwise it falls back
                // to the user-country scores below.
                if (currentCityStatus.getAddressType() != null
                        && currentCityStatus.getAddressType().equals(AddressSchema.STR_TYPE_COUNTY.getField()) && AdminConstrain.isCountyPreferredCountry(implicitCountry))
                {
                    if (currentCityStatus.isCapital())
                    {
                        tmp = generateTag(query, term, Tag.TagType.COUNTY, 0.4);
                        tmp.setTop(true);
                    }
                    else if (currentCityStatus.isTopCity())
                    {
                        tmp = generateTag(query, term, Tag.TagType.COUNTY, 0.4);
                        tmp.setTop(true);
                    }
                }
                if (tmp == null)
                {
                    if (usergeoiscurrentcountry)
                    {
                        if (implicitCountry != null && AdminConstrain.isCountyPreferredCountry(implicitCountry))
                        {
                            tmp = generateTag(query, term, Tag.TagType.COUNTY, 0.3);
                        }
                        else
                        {
                            tmp = generateTag(query, term, Tag.TagType.COUNTY, 0.1);
                        }
                    }
                    else
                    {
                        tmp = generateTag(query, term, Tag.TagType.COUNTY, 0.05);
                    }
                }

                tmp.setExactMatch(isExactMatch(term.getTerm(), currentCityStatus.getDetailInfoMap(), Tag.TagType.COUNTY));
                tagList.add(tmp);
            }
        }

        // At most one of these two blocks adds an implicit-country tag named by the ISO3 code:
        // from the passed country when no explicit country term was tagged, or from the status's
        // stored country when none was passed.
        if (implicitCountry != null && !hasACountry)
        {
            // put a transparent country here for following checking
            tagList.add(generateTag(implicitCountry.getIso3Name(), Tag.TagType.IMPLICIT_COUNTRY, 0));
        }
        if (implicitCountry == null && currentCityStatus.getImplicitCountry() != null)
        {
            tagList.add(generateTag(KnowledgeUtil.getInstance().parseACCountry(currentCityStatus.getImplicitCountry())
                    .getIso3Name(), Tag.TagType.IMPLICIT_COUNTRY, 0));
        }

        TaggingStatus taggingStatus = new TaggingStatus();
        taggingStatus.setMatchedAdminStatus(currentCityStatus); // debug/troubleshoot info
        // The tagging status keeps at most two centers, top first, with distances at the same
        // indexes, because the distance lists are filled in step with the center lists.
        List<GeoCode> adminCenters = new ArrayList<GeoCode>();
        List<Double> distances = new ArrayList<Double>();
        if (CollectionUtils.isNotEmpty(currentCityStatus.getTopAdminCenterList()))
        {
            adminCenters.add(currentCityStatus.getTopAdminCenterList().get(0));
            distances.add(currentCityStatus.topAdminCenterDistanceList.get(0));
            taggingStatus.setTop(true);
        }
        if (CollectionUtils.isNotEmpty(currentCityStatus.getNearyByAdminCenterList()))
        {
            adminCenters.add(currentCityStatus.getNearyByAdminCenterList().get(0));
            distances.add(currentCityStatus.nearyByAdminCenterDistanceList.get(0));
        }
        taggingStatus.setAdminCenters(adminCenters);
        taggingStatus.setDistances(distances);

        taggingStatus.setSameCity(currentCityStatus.isSameCity);
        taggingStatus.setSameLocality(currentCityStatus.isSameLocality);
        taggingStatus.setSameState(currentCityStatus.isSameState);
        taggingStatus.setSameCounty(currentCityStatus.isSameCounty);
        taggingStatus.setDetailInfoMap(currentCityStatus.getDetailInfoMap());
        // Each flag reflects only the first tag of that type in the list.
        taggingStatus.setExactMatchCity(isExactMatch(tagList, Tag.TagType.CITY));
        taggingStatus.setExactMatchLocality(isExactMatch(tagList, Tag.TagType.LOCALITY));
        taggingStatus.setExactMatchCounty(isExactMatch(tagList, Tag.TagType.COUNTY));
        TaggingCandidate tagCandidate = new TaggingCandidate(tagList, searchTermList, taggingStatus);

        tagCandidate.setTaggingStatus(taggingStatus);
        return tagCandidate;
    }

    /**
     * Returns the exact-match flag of the first tag with the given type and ignores later ones; no
     * such tag gives false.
     */
    private static boolean isExactMatch(List<Tag> tagList, Tag.TagType tagType)
    {
        for (Tag tag : tagList)
        {
            if (tag.getType() == tagType)
            {
                return tag.isExactMatch();
            }
        }
        return false;
    }

    /**
     * Resolves the term to a state root name through the country's knowledge repository, then asks
     * the config whether that state is important for the country in the request language. No
     * country or no repository gives false.
     */
    private static boolean isImportantState(ACCountry country, QueryIdentifierContext ctx, SearchTerm searchTerm)
    {
        if (country == null)
        {
            return false;
        }
        KnowledgeRepository repo = KnowledgeRepositoryFactory.getKnowledgeRepository(country.getIso3Name());
        if (repo == null)
        {
            return false;
        }

        String lang = LanguageCode.getISO6392BLanguageCode(ctx.getRequestLanguage());

        String stateName = "";
        RootAliasContainer root = repo.getStateRoot(searchTerm.getTerm());
        if (root != null)
        {
            stateName = root.getRoot();
        }

        return KnowledgeConfigHelper.isImportantState(country.getIso3Name(), lang, stateName);
    }

    /**
     * Folds the term and every name of the matching rich field on each stored document the same
     * way, and returns true on the first equal pair. Only locality, city and county are looked up;
     * other types find no field and give false.
     */
    private static boolean isExactMatch(String term, Map<Integer, Document> detailInfoMap, Tag.TagType type)
    {
        if (detailInfoMap != null)
        {
            for (Document doc : detailInfoMap.values())
            {
                RichField richObject = null;
                if (type == Tag.TagType.LOCALITY)
                {
                    richObject = Doc2RichAddressHelper.getLocality(doc);
                }
                else if (type == Tag.TagType.CITY)
                {
                    richObject = Doc2RichAddressHelper.getCity(doc);
                }
                else if (type == Tag.TagType.COUNTY)
                {
                    richObject = Doc2RichAddressHelper.getCounty(doc);
                }
                if (richObject != null)
                {
                    Set<String> names = richObject.getAllNames();
                    String foldedTerm = KnowledgeNormalizer.getICUFoldedString(term);
                    for (String name : names)
                    {
                        String foldedName = KnowledgeNormalizer.getICUFoldedString(name);
                        if (foldedTerm != null && foldedTerm.equals(foldedName))
                        {
                            return true;
                        }
                    }
                }

            }
        }
        return false;
    }

    /**
     * Checks the configured reference level for the status's simple type. A city is boosted when
     * it shares the user's county or state, a locality when it shares the user's state or city.
     * Other reference levels, other types or no configuration give false.
     */
    private static boolean meetBoostCondition(String addressType, CityStatus currentCityStatus, ACCountry country)
    {
        if ("city".equalsIgnoreCase(addressType))
        {
            Tag.TagType refence = KnowledgeConfigHelper.getBoostRuleReferrence(Tag.TagType.CITY, country);
            if (refence != null)
            {
                switch (refence)
                {
                    case COUNTY:
                        return currentCityStatus.isSameCounty;
                    case STATE:
                        return currentCityStatus.isSameState;
                }
            }
        }
        else if ("locality".equalsIgnoreCase(addressType))
        {
            Tag.TagType refence = KnowledgeConfigHelper.getBoostRuleReferrence(Tag.TagType.LOCALITY, country);
            if (refence != null)
            {
                switch (refence)
                {
                    case STATE:
                        return currentCityStatus.isSameState;
                    case CITY:
                        return currentCityStatus.isSameCity;
                }
            }
        }
        return false;
    }

    public static Tag generateTag(String query, SearchTerm term, TagType tagType, double score)
    {
        return generateTag(query, term, tagType, score, null);
    }

    /**
     * The name is cut from the raw query by the term's offsets when both are non-negative, which
     * keeps the user's original spelling; StringUtils.substring clamps out-of-range ends. For
     * 'Paris France' with offsets 0 and 5 the name is 'Paris'. Otherwise the term's own text is
     * used.
     */
    public static Tag generateTag(String query, SearchTerm term, TagType tagType, double score, String normlizedval)
    {
        String name = null;
        if (term.getStart() >= 0 && term.getEnd() >= 0)
        {
            name = StringUtils.substring(query, term.getStart(), term.getEnd());
        }
        else
        {
            name = term.getTerm();
        }
        Tag recoTag = new Tag(tagType, name, score);
        recoTag.setNormalizedName(normlizedval);
        return recoTag;
    }

    /**
     * Unknown tags carry a zero score and no normalized name.
     */
    public static Tag generateUnknownTag(String query, SearchTerm term)
    {
        return generateTag(query, term, TagType.UNKNOWN, 0.0);
    }

    /**
     * Takes the name directly; generateTags uses it for implicit-country tags named by ISO3 code.
     */
    public static Tag generateTag(String term, TagType tagType, double score)
    {
        return new Tag(tagType, term, score);
    }

    /**
     * Returns null when the document stores no coordinates, so callers must check before measuring
     * distances.
     */
    public static GeoCode getAdminCenter(Document doc)
    {
        BytesRef location_array = doc.getBinaryValue(AddressSchema.STR_STORED_LATLON.getField());
        if (location_array != null)
        {
            return UnPackerFactory.getUnPacker().unpackDefaultLatLon(doc);
        }
        else
        {
            return null;
        }
    }

    /**
     * Collects every field whose name starts with 'city', cuts each value at its first ':' and
     * lowercases it with the root locale; for example, 'Boston:abc' becomes 'boston'.
     */
    public static List<String> getCityName(Document doc)
    {
        List<String> names = new ArrayList<String>();
        for (IndexableField field : doc.getFields())
        {
            if (field.name().startsWith("city"))
            {
                String rawCity = field.stringValue();
                int followSign = rawCity.indexOf(':');
                if (followSign != -1)
                {
                    rawCity = rawCity.substring(0, followSign);
                }
                names.add(rawCity.toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    public static String getZipCode(Document doc)
    {
        return doc.get("postalcode_store");
    }

    /**
     * True as soon as any hit in the result set is a top city; an empty result gives false.
     */
    public static boolean isTopCity(IndexSearcher multiFiledSearcher, TopDocs topDocs) throws IOException
    {
        for (ScoreDoc scoreDoc : topDocs.scoreDocs)
        {
            if (isTopCity(multiFiledSearcher.getIndexReader().document(scoreDoc.doc)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries four sources in order: the stored top flag 'Y', the hand-coded top-city names, two
     * country-specific capitals, and finally a stored priority above 100000. A stored flag other
     * than 'Y' does not stop the later checks, and Chinese-habit regions never reach the priority
     * check.
     */
    public static boolean isTopCity(Document doc)
    {
        // USE doc store top flag first to decide top city weight
        String storedTopFlag = doc.get(AddressSchema.STR_STORED_TOP.getField());
        if (storedTopFlag != null)
        {
            if ("Y".equalsIgnoreCase(storedTopFlag))
            {
                return true;
            }
        }
        List<String> cityNameList = getCityName(doc);
        /**
         * use hand-coded city definition here
         */
        if (cityNameList != null)
        {
            for (String cityName : cityNameList)
            {
                if (TaggingException.isTopCity(cityName))
                {
                    return true;
                }
            }

            String country = Doc2GeocodedAddressHelper.getCountry(doc);
            if (country != null)
            {
                ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);
                if (ACCountry.PUERTORICO == acCountry && cityNameList.contains("san juan")) // San juan
                {
                    return true;
                }

                if (ACCountry.VIRGINISLANDS == acCountry && cityNameList.contains("charlotte amalie")) // Charlotte
                                                                                                       // Amalie
                {
                    return true;
                }
            }

        }
        /**
         * Chinese-habit regions do not use the priority value for top cities
         */
        if (KnowledgeHelper.isChineseHabitRegion())
        {
            return false;
        }

        /**
         * then use priority value from index
         */
        String rawValue = doc.get(AddressSchema.STR_STORED_PRIORITY.getField());
        if (rawValue != null && Float.parseFloat(rawValue) > 100000)
        {
            return true;
        }

        return false;
    }

    /**
     * True when no tag is UNKNOWN; an empty list gives true.
     */
    public static boolean noUnknown(List<Tag> tagList)
    {
        for (Tag tag : tagList)
        {
            if (tag.getType().equals(TagType.UNKNOWN))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when exactly one non-country admin tag exists and some tag in the list is salvage.
     */
    public static boolean isOnlySalvage(List<Tag> tagList)
    {
        if (adminRoleCount(tagList) == 1)
        {
            for (Tag tag : tagList)
            {
                if (tag.isSalvage())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when exactly one non-country admin tag exists and some tag in the list is marked
     * far away.
     */
    public static boolean isOnlyFaraway(List<Tag> tagList)
    {
        if (adminRoleCount(tagList) == 1)
        {
            for (Tag tag : tagList)
            {
                if (tag.isFarAway())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts tags of an admin type that are not country tags; isOnlySalvage and isOnlyFaraway
     * depend on this count being exactly one.
     */
    public static int adminRoleCount(List<Tag> tagList)
    {
        int adminRoleCount = 0;
        for (Tag tag : tagList)
        {
            if (tag.getType().isAdmin() && !tag.isCountryTag())
            {
                adminRoleCount++;
            }
        }
        return adminRoleCount;
    }

    public static int unknownCount(List<Tag> tagList)
    {
        int unknownCount = 0;
        for (Tag tag : tagList)
        {
            if (tag.isUnknown())
            {
                unknownCount++;
            }
        }
        return unknownCount;
    }

    /**
     * True when no search term is unknown; an empty list gives true.
     */
    public static boolean noUnknownSearchTerm(List<SearchTerm> searchTermList)
    {
        for (SearchTerm term : searchTermList)
        {
            if (term.isUnknown())
                return false;
        }
        return true;
    }

    /**
     * Returns the name of the first non-admin tag, or an empty string when every tag is an admin
     * tag.
     */
    public static String getUnknownSearchTerm(List<Tag> tagList)
    {
        for (Tag tag : tagList)
        {
            if (!tag.getType().isAdmin())
            {
                return tag.getName();
            }
        }
        return "";
    }

    public static boolean hasImplicitCountry(List<Tag> tagList)
    {
        for (Tag tag : tagList)
        {
            if (tag.getType() == TagType.IMPLICIT_COUNTRY)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges runs of adjacent tags with the same role into one tag whose name joins the run's
     * names with spaces; other fields are copied from the run's first tag. It needs at least one
     * tag, since it reads index 0. Example: CITY 'new', CITY 'york', UNKNOWN 'pizza' gives CITY
     * 'new york' and a tag 'pizza'.
     */
    public static List<Tag> mergeRole(List<Tag> tagList)
    {
        List<Tag> newTagList = new ArrayList<Tag>();
        Tag currentTag = tagList.get(0);
        String currentName = currentTag.getName();
        for (int i = 0; i + 1 < tagList.size(); i++)
        {
            Tag nextTag = tagList.get(i + 1);
            if (sameRole(currentTag, nextTag))
            {
                currentName = currentName + " " + nextTag.getName();
            }
            else
            {
                Tag resultTag = new Tag(currentTag);
                // Runs closed inside the loop that hold non-admin tags are emitted as UNKNOWN, so
                // differing non-admin types collapse into one type.
                if (!currentTag.getType().isAdmin())
                {
                    resultTag.setType(TagType.UNKNOWN);
                    // the rest fields, use tag copy from current tag
                }
                resultTag.setName(currentName);
                newTagList.add(resultTag);

                currentTag = nextTag;
                currentName = currentTag.getName();
            }
        }
        // The final run is never flushed inside the loop, so it is emitted here.
        Tag resultTag = new Tag(currentTag);
        resultTag.setName(currentName);
        newTagList.add(resultTag);
        return newTagList;
    }

    /**
     * Any two non-admin tags share a role whatever their exact types; admin tags share one only
     * when their types are equal.
     */
    private static boolean sameRole(Tag currentTag, Tag nextTag)
    {
        if (isUnknown(currentTag) && isUnknown(nextTag))
        {
            return true;
        }
        if (currentTag.getType() == nextTag.getType())
        {
            return true;
        }
        return false;
    }

    private static boolean isUnknown(Tag currentTag)
    {
        return !currentTag.getType().isAdmin();
    }

    /**
     * Accepts a tagging under any of four rules. Outside strict-admin mode, a non-salvage TOPCITY
     * that is the only non-country role, with all unknown parts acceptable. Three or more
     * non-country roles. A non-salvage exact-match city plus a locality, state or county or an
     * unambiguous zip, with pattern cost below 1.0. Or acceptable unknowns together with a
     * locality-level tag and an unambiguous zip.
     */
    public static boolean isTaggingGoodEnough(TaggingCandidate taggings)
    {
        boolean good = false;
        boolean hasCity = false;
        boolean hasExactTI = false;
        boolean containSalvageCity = false;
        boolean hasLocality = false;
        boolean hasUnambiguousZip = false;
        int roleCount = 0;
        boolean goodUnknown = true;
        // never set, so zip ambiguity is judged by the zip text alone
        boolean zipConfirmed = false;
        for (Tag tag : taggings.getTagList())
        {
            if (TagType.UNKNOWN == tag.getType())
            {
                if (!TaggingContextualHelper.isGoodUnknown(tag.getName()))
                {
                    goodUnknown = false;
                }
            }
            else
            {
                if (!tag.isCountryTag())
                {
                    roleCount++;
                }
                // State and county count as locality-level evidence as well.
                if (tag.isInTypeList(Tag.TagType.LOCALITY, Tag.TagType.STATE, Tag.TagType.COUNTY))
                {
                    hasLocality = true;
                }
                if (TagType.TOPCITY == tag.getType())
                {
                    if (!tag.isSalvage())
                    {
                        good = true;
                    }
                    else
                    {
                        containSalvageCity = true;
                    }

                    hasCity = true;
                    // The exact-match flag follows the last city or top-city tag seen; a CITY tag
                    // also overwrites the salvage flag, while TOPCITY can only set it.
                    hasExactTI = tag.isExactMatch();
                }
                else if (TagType.CITY == tag.getType())
                {
                    hasCity = true;
                    hasExactTI = tag.isExactMatch();
                    containSalvageCity = tag.isSalvage();
                }
                else if (TagType.STATE == tag.getType())
                {
                }
                else
                {
                    // Every admin type except top city, city and state reaches this check, but
                    // only postal codes can pass it.
                    if (isUnAmbiguousZip(tag, zipConfirmed))
                    {
                        hasUnambiguousZip = true;
                    }
                }
            }
        }
        if ((!KnowledgeConfig.isStrictAdmin()) && (good && roleCount == 1 && goodUnknown))
            return true;

        if (roleCount >= 3)
        {
            return true;
        }
        if (hasCity && !containSalvageCity && hasExactTI && (hasLocality || hasUnambiguousZip)
                && taggings.getPatternCost() < 1.0)
        {
            return true;
        }
        else if (goodUnknown && hasLocality && hasUnambiguousZip)
        {
            return true;
        }
        return false;
    }

    /**
     * A postal-code tag inside the zip is unambiguous when confirmed, when
     * StringHelper.containCharactor accepts its text, or when it is at least five characters long;
     * '12345' passes on length alone.
     */
    private static boolean isUnAmbiguousZip(Tag tag, boolean zipConfirmed)
    {
        if (TagType.POSTALCODE == tag.getType() && tag.isInZip()
                && (zipConfirmed || StringHelper.containCharactor(tag.getName()) || tag.getName().length() >= 5))
        {
            return true;
        }
        return false;
    }

    /**
     * True when any tag in any candidate is TOPCITY or carries the top flag; an empty list gives
     * false.
     */
    public static boolean isTaggingNearByCountryGoodEnough(List<TaggingCandidate> taggingCandidateListInNearByCountry)
    {
        for (TaggingCandidate taggingCandidate : taggingCandidateListInNearByCountry)
        {
            for (Tag tag : taggingCandidate.getTagList())
            {
                if (TagType.TOPCITY != tag.getType() && !tag.isTop())
                    continue;
                return true;
            }
        }
        return false;
    }

    /**
     * True only with two or more candidates in which every candidate holds exactly one term, and
     * that term is a city or locality. For two candidates that each hold a single city term, onlys
     * reaches 2 and matches the size.
     */
    public static boolean isOnlyCityOrLocality(List<SearchTermCandidate> searchTermCandidate)
    {
        if (CollectionUtils.isEmpty(searchTermCandidate))
            return false;
        if (searchTermCandidate.size() == 1)
            return false;
        int onlys = 0;
        for (SearchTermCandidate stc : searchTermCandidate)
        {
            List<SearchTerm> searchTermList = stc.searchTermList;
            if (searchTermList.size() == 1 && (searchTermList.get(0).isCity || searchTermList.get(0).isLocality))
            {
                onlys += 1;
            }
        }
        return searchTermCandidate.size() == onlys;
    }

    /**
     * Derives a lowercase short state name for the status from the first candidate document in the
     * admin index, so the candidate list must be non-empty. China and Thailand, when a language is
     * given, use the state's names in that language. Otherwise it tries the 'df' abbreviation,
     * then the global state-alias lookup, then the country-scoped lookup, and finally the
     * document's shortest state name.
     */
    public static void setNormalizedState(CityStatus currentCityStatus, String stateTerm,
                                          List<Integer> zeroStateZipCodeCandidates, ACCountry implicitCountry, String lang)
            throws IOException
    {
        Document doc = SearcherFactory.getAdminSearcher().getIndexSearcher().doc(zeroStateZipCodeCandidates.get(0));
        if ((implicitCountry == ACCountry.CHINA || implicitCountry == ACCountry.THAILAND)
                && StringUtils.isNotEmpty(lang))
        {
            handleCNShortName(currentCityStatus, doc, lang);
            return;
        }

        String stName = getStateAbbrName(doc, lang);
        if (StringUtils.isNotEmpty(stName) && stName.equalsIgnoreCase("df"))
        {
            currentCityStatus.setNormalizedState(stName.toLowerCase(Locale.ROOT));
            return;
        }

        List<StateRootAliasContainer> srList = StateKnowledgeRepositoryFactory.getStateKnowledgeRepository()
                .getStateAliasContainer(stateTerm);
        if (CollectionUtils.isNotEmpty(srList))
        {
            // One alias hit gives its root name. Several hits are ambiguous, so the document's own
            // abbreviation or shortest state name decides.
            if (srList.size() == 1)
            {
                currentCityStatus.setNormalizedState(srList.get(0).getRootName().toLowerCase(Locale.ROOT));

            }
            else
            {
                currentCityStatus.setNormalizedState(getShortStateName(doc, null));
            }
            return;
        }

        // The country falls back to the document's stored country when none was passed.
        ACCountry country = implicitCountry;
        if (country == null)
        {
            String countryName = Doc2GeocodedAddressHelper.getCountry(doc);
            country = KnowledgeUtil.getInstance().parseACCountry(countryName);
        }
        if (country != null)
        {
            srList = StateKnowledgeRepositoryFactory.getStateKnowledgeRepository().getStateAliasContainer(country.getIso3Name(),
                    stateTerm);

            if (CollectionUtils.isNotEmpty(srList))
            {
                currentCityStatus.setNormalizedState(srList.get(0).getRootName().toLowerCase(Locale.ROOT));

                return;
            }
        }

        String shortName = getShortStateName(doc, null);
        if (shortName != null)
        {
            currentCityStatus.setNormalizedState(shortName.toLowerCase(Locale.ROOT));
        }

    }

    /**
     * Searches the state fields for each language searched in the document's country and returns
     * the first name tagged ABBR, or an empty string when none is tagged.
     */
    public static String getStateAbbrName(Document doc, String lang)
    {
        String country = Doc2GeocodedAddressHelper.getCountry(doc);
        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);
        List<String> langList = new ArrayList<String>();
        langList.addAll(LanguageConfigHelper.getSearchedLanguage(acCountry));

        for (String langOne : langList)
        {
            String[] stateArr = doc.getValues(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STATE_STORE, langOne));
            if (null != stateArr)
            {
                for (String stateOne : stateArr)
                {
                    RichName richName = RichName.parse(stateOne);
                    if (richName.isTag(AddressNameAttribute.Tag.ABBR))
                    {
                        return richName.getName();
                    }
                }
            }
        }

        return ""; // no abbr state now
    }

    /**
     * Returns an ABBR-tagged state name as soon as one is found. Otherwise it returns the shortest
     * collected name (the first among equals, since the comparison is strict), or null when no
     * state field exists. A given language limits the search to that language.
     */
    public static String getShortStateName(Document doc, String lang)
    {
        String country = Doc2GeocodedAddressHelper.getCountry(doc);
        ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);
        List<String> langList = new ArrayList<String>();
        if (null != lang)
            langList.add(lang);
        else
            langList.addAll(LanguageConfigHelper.getSearchedLanguage(acCountry));

        String shortName = null;
        List<String> nameList = new ArrayList<String>();
        for (String langOne : langList)
        {
            String[] stateArr = doc.getValues(AddressSchema.getFieldName(AddressSchema.STR_INDEXED_STATE_STORE, langOne));
            if (null != stateArr)
            {
                for (String stateOne : stateArr)
                {
                    RichName richName = RichName.parse(stateOne);
                    nameList.add(richName.getName());

                    if (richName.isTag(AddressNameAttribute.Tag.ABBR))
                    {
                        return richName.getName();
                    }
                }
            }
        }

        for (String name : nameList)
        {
            if (shortName == null || name.length() < shortName.length())
            {
                shortName = name;
            }
        }
        return shortName;
    }

    /**
     * Names in the given language win, shortest first; otherwise the first official name is used,
     * and with neither the status is left unchanged.
     */
    private static void handleCNShortName(CityStatus currentCityStatus, Document doc, String lang)
    {
        RichState state = Doc2RichAddressHelper.getState(doc);
        List<RichName> names = state.getNames(lang);
        if (CollectionUtils.isNotEmpty(names))
        {
            currentCityStatus.setNormalizedState(StringUtils.lowerCase(getShortestName(names)));
        }
        else if (CollectionUtils.isNotEmpty(state.getOfficialNames()))
        {
            currentCityStatus.setNormalizedState(StringUtils.lowerCase(state.getOfficialNames().get(0).getName()));
        }
    }

    /**
     * Keeps the first of equally short names; needs a non-empty list.
     */
    private static String getShortestName(List<RichName> names)
    {
        String shortest = names.get(0).getName();
        for (int i = 1; i < names.size(); i++)
        {
            if (shortest.length() > names.get(i).getName().length())
            {
                shortest = names.get(i).getName();
            }
        }
        return shortest;
    }

    /**
     * Postal-code checks also accept terms that only match a zip pattern; any other tag type, such
     * as neighbourhood, gives false.
     */
    public static boolean hasType(SearchTerm term, TagType tagType)
    {
        if (tagType == TagType.LOCALITY && term.isLocality())
        {
            return true;
        }
        if (tagType == TagType.POSTALCODE && (term.isZip() || term.isZipPatternMatch()))
        {
            return true;
        }
        if (tagType == TagType.CITY && term.isCity())
        {
            return true;
        }
        if (tagType == TagType.COUNTY && term.isCounty())
        {
            return true;
        }
        if (tagType == TagType.STATE && term.isState())
        {
            return true;
        }
        if (tagType == TagType.COUNTRY && term.isCountry())
        {
            return true;
        }
        return false;
    }

    /**
     * Mutable record of the evidence gathered for one implicit country across all matched
     * documents. getCityStatus fills it, setNormalizedState may add a state, and generateTags
     * reads it.
     */
    public static class CityStatus
    {
        private boolean isTopCity;

        double nearUser = -1.0; // closeness to the user: 1 when nearby, falling towards 0 at the far-away threshold

        boolean isNearZipCode; // city name matches the zip's cities or the admin center is near the zip

        boolean isInZipCode;

        boolean isZipBodyCodeMatch; // standardized zip bodies match

        /**
         * Same-area flags, set by populateRelationCityStatus when any document's name at that
         * level equals the user's location context; meetBoostCondition reads them.
         */
        boolean isSameLocality;

        boolean isSameCity;

        boolean isSameState;

        boolean isSameCounty;

        boolean isCapital;

        /**
         * Lowercase short state name from setNormalizedState, attached to every state tag.
         */
        String normalizedState;

        /**
         * Raw country string from the documents; the status was grouped under this key.
         */
        String implicitCountry;

        // lowered by hierarchy admin types; salvage when it drops to zero or below
        int adminSalvageVote = 1;

        /**
         * Simplified type of the last typed document, compared with 'city', 'locality' and the
         * county type in generateTags.
         */
        String addressType;

        /**
         * The top and nearby center lists each have a distance list filled at the same time, so
         * index i of a center list matches index i of its distance list.
         */
        List<GeoCode> topAdminCenterList = new ArrayList<GeoCode>();

        List<GeoCode> nearyByAdminCenterList = new ArrayList<GeoCode>();

        List<Double> topAdminCenterDistanceList = new ArrayList<Double>();

        List<Double> nearyByAdminCenterDistanceList = new ArrayList<Double>();

        /**
         * Keyed by Lucene document id; holds every document registered for this country and is
         * what the exact-match checks scan.
         */
        Map<Integer, Document> detailInfoMap = new HashMap<Integer, Document>();
        double topAdminScore = HIGH_SCORE_TOP_ADMIN;

        /**
         * nearUser starts at −1, so a status counts as close to the user only after a distance
         * within the far-away threshold has set it positive.
         */
        public boolean isGoodCity()
        {
            return isNearZipCode || nearUser > 0 || isTopCity;
        }

        public boolean isTopCity()
        {
            return isTopCity;
        }

        public void setTopCity(boolean isTopCity)
        {
            this.isTopCity = isTopCity;
        }

        public double getNearUser()
        {
            return nearUser;
        }

        public void setNearUser(double nearUser)
        {
            this.nearUser = nearUser;
        }

        public boolean isNearZipCode()
        {
            return isNearZipCode;
        }

        public void setNearZipCode(boolean isNearZipCode)
        {
            this.isNearZipCode = isNearZipCode;
        }

        public boolean isZipBodyCodeMatch()
        {
            return isZipBodyCodeMatch;
        }

        public void setZipBodyCodeMatch(boolean isZipBodyCodeMatch)
        {
            this.isZipBodyCodeMatch = isZipBodyCodeMatch;
        }

        public String getNormalizedState()
        {
            return normalizedState;
        }

        public void setNormalizedState(String normalizedState)
        {
            this.normalizedState = normalizedState;
        }

        public List<GeoCode> getTopAdminCenterList()
        {
            return topAdminCenterList;
        }

        public void setTopAdminCenterList(List<GeoCode> topAdminCenterList)
        {
            this.topAdminCenterList = topAdminCenterList;
        }

        public List<GeoCode> getNearyByAdminCenterList()
        {
            return nearyByAdminCenterList;
        }

        public void setNearyByAdminCenterList(List<GeoCode> nearyByAdminCenterList)
        {
            this.nearyByAdminCenterList = nearyByAdminCenterList;
        }

        public String getImplicitCountry()
        {
            return implicitCountry;
        }

        public void setImplicitCountry(String implicitCountry)
        {
            this.implicitCountry = implicitCountry;
        }

        /**
         * Salvage once the vote reaches zero or below; the vote is adjusted per document in
         * getCityStatus.
         */
        public boolean isSalvageType()
        {
            return adminSalvageVote <= 0;
        }

        public boolean isCapital()
        {
            return isCapital;
        }

        public void setCapital(boolean isCapital)
        {
            this.isCapital = isCapital;
        }

        public String getAddressType()
        {
            return addressType;
        }

        public void setAddressType(String addressType)
        {
            this.addressType = addressType;
        }

        public double getTopAdminScore()
        {
            return topAdminScore;
        }

        public void setTopAdminScore(double topAdminScore)
        {
            this.topAdminScore = topAdminScore;
        }

        public Map<Integer, Document> getDetailInfoMap()
        {
            return detailInfoMap;
        }

        public void setDetailInfoMap(Map<Integer, Document> detailInfoMap)
        {
            this.detailInfoMap = detailInfoMap;
        }
    }

}

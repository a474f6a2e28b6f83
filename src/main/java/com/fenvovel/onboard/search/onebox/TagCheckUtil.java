/*
 * Test helpers that check tag candidates and geocoded addresses against compact query strings, and
 * print onebox responses. A query is a ';'-separated list of TAG=value terms, and '||' inside a
 * tag or a value marks alternatives. splitByTag, splitByValue and splitByTagAndValue expand those
 * alternatives into plain conjunctive queries. The string form of hasTag requires every term of
 * one query to hold on a single candidate, while the three-argument hasTag tests one tag against
 * one candidate. The assert methods wrap these checks in JUnit failures.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Assert;

public class TagCheckUtil
{
    public final static String VAL_SEP = "||"; // value || value
    /**
     * The same '||' as a regular expression for String.split; each pipe is escaped because a bare
     * | means alternation.
     */
    public final static String VAL_SPLIT = "\\|\\|";
    public final static String TAG_SEP = "=";

    /**
     * True when some index has a tag equal to tagName and a name equal to one of value's '||'
     * alternatives, both ignoring case. Trailing empty alternatives are dropped by split, so "Main
     * St||" only tries "Main St".
     */
    public static boolean hasTag(TagCandidate candidate, String tagName, String value)
    {
        List<String> tags = candidate.getTag();
        List<String> names = candidate.getName();
        for (int ii = 0; ii < tags.size(); ii++)
        {
            String tag = tags.get(ii);
            String name = names.get(ii);
            String[] value_split = null;
            if (value.contains(VAL_SEP))
            {
                // value || value
                value_split = value.split(VAL_SPLIT);
            }
            else
            {
                value_split = new String[]
                { value };
            }

            for (String v : value_split)
            {
                if (tag.equalsIgnoreCase(tagName) && name.equalsIgnoreCase(v))
                {
                    return true;
                }
            }

        }
        return false;
    }

    // 注意:如果query中有 value||value 表达式，那么 我们认为 只要有一个命中，就算我们找到了
    public static boolean hasCandidate(TagCandidate candidate, String query)
    {
        // Each expansion is a full conjunctive query, so true means the candidate satisfies every
        // term of at least one of them. An empty query expands to a single empty string, which
        // hasTag rejects.
        List<String> tagList = splitByTag(query);
        for (String tagQuery : tagList)
        {
            if (hasTag(candidate, tagQuery))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasCandidate, but only counts a candidate whose tag list is exactly as long as the
     * query's number of ';' pieces.
     */
    public static boolean sameCandidate(TagCandidate candidate, String query)
    {
        List<String> listTagList = splitByTag(query);

        for (String list : listTagList)
        {
            // Counts pieces of the raw query, including ones without '='; split drops trailing
            // empty pieces, so "CITY=X;STATE=Y;" gives 2.
            int tagNum = query.split(";").length;
            if (candidate.getTag().size() == tagNum)
            {
                if (hasTag(candidate, list))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Expands tag alternatives into separate queries, each term ending in ';'. Example:
     * "a||b=1;c=2" starts as [""], becomes ["a=1;", "b=1;"] after the first piece, then
     * ["a=1;c=2;", "b=1;c=2;"]. Pieces without '=' are dropped, and each '||' piece multiplies the
     * number of results by its count of alternatives.
     */
    public static List<String> splitByTag(String query)
    {
        ArrayList<String> rtTagList = new ArrayList<String>();
        // The single empty seed gives appendTag one string to build on; without it the list would
        // stay empty.
        rtTagList.add("");

        String[] querySplits = query.split(";");
        for (String tagExpr : querySplits)
        {
            if (tagExpr.contains(TAG_SEP))
            { // expressions without "=" are dropped
                String[] subSplit = tagExpr.split(TAG_SEP);
                String tag = subSplit[0]; // supporting tag||tag=val
                String targetValue = "";
                // The value is kept only when the piece splits into exactly two parts. On the
                // branching path, "a||b=" or "a||b=x=y" therefore get an empty value, while
                // non-branching pieces are appended unchanged.
                if (subSplit.length == 2)
                {
                    targetValue = subSplit[1];
                }
                if (tag.contains(VAL_SEP))
                {
                    String[] tagSplit = tag.split(VAL_SPLIT); // supporting
                                                              // tag||tag
                    List<ArrayList<String>> branch = new ArrayList<ArrayList<String>>();
                    for (int ii = 0; ii < tagSplit.length; ii++)
                    {
                        // Each alternative gets its own copy of every query built so far; copying
                        // the list is enough because the strings are replaced, never changed in
                        // place.
                        branch.add((ArrayList<String>) rtTagList.clone());
                    }
                    for (int ii = 0; ii < tagSplit.length; ii++)
                    {
                        tagExpr = tagSplit[ii] + TAG_SEP + targetValue;
                        appendTag(branch.get(ii), tagExpr);
                    }
                    // Results are grouped by alternative: all queries with the first alternative,
                    // then all with the second.
                    rtTagList.clear();
                    for (ArrayList<String> li : branch)
                    {
                        rtTagList.addAll(li);
                    }
                }
                else
                {
                    appendTag(rtTagList, tagExpr);
                }
            }
        }
        return rtTagList;
    }

    /**
     * Example: "CITY=A||B;STATE=S" gives ["CITY=A;STATE=S;", "CITY=B;STATE=S;"]. A value that is
     * only "||" splits into no alternatives, which leaves the list empty.
     */
    public static List<String> splitByValue(String query)
    {
        // same as splitByTag, but branches on "tag=value||value" instead
        ArrayList<String> rtTagList = new ArrayList<String>();
        rtTagList.add("");

        String[] querySplits = query.split(";");
        for (String tagExpr : querySplits)
        {
            if (tagExpr.contains(TAG_SEP))
            { // expressions without "=" are dropped
                String[] subSplit = tagExpr.split(TAG_SEP);
                String tagName = subSplit[0];
                String targetValue = "";
                if (subSplit.length == 2)
                {
                    targetValue = subSplit[1];
                }
                if (targetValue.contains(VAL_SEP))
                {
                    String[] valueSplit = targetValue.split(VAL_SPLIT);
                    List<ArrayList<String>> branch = new ArrayList<ArrayList<String>>();
                    for (int ii = 0; ii < valueSplit.length; ii++)
                    {
                        branch.add((ArrayList<String>) rtTagList.clone());
                    }
                    for (int ii = 0; ii < valueSplit.length; ii++)
                    {
                        tagExpr = tagName + TAG_SEP + valueSplit[ii];
                        appendTag(branch.get(ii), tagExpr);
                    }
                    rtTagList.clear();
                    for (ArrayList<String> tags : branch)
                    {
                        rtTagList.addAll(tags);
                    }
                }
                else
                {
                    appendTag(rtTagList, tagExpr);
                }
            }
        }
        return rtTagList;
    }

    /**
     * Runs splitByTag, then splitByValue on each result, and concatenates the expansions in that
     * order; the emptiness check covers splitByValue returning no queries.
     */
    public static List<String> splitByTagAndValue(String query)
    {
        List<String> reList = new ArrayList<String>();

        List<String> tagList = splitByTag(query);
        for (String tagQury : tagList)
        {
            List<String> valueList = splitByValue(tagQury);
            if (CollectionUtils.isNotEmpty(valueList))
            {
                reList.addAll(valueList);
            }
        }

        return reList;
    }

    /**
     * Appends the term and ';' to every entry in place.
     */
    private static void appendTag(ArrayList<String> list, String tagExpr)
    {
        for (int ii = 0; ii < list.size(); ii++)
        {
            list.set(ii, list.get(ii) + tagExpr + ";");
        }
    }

    /**
     * Every ';' piece must hold on this candidate. A piece is split at its first '=' and both
     * sides trimmed, so a value may itself contain '='. A piece with no '=' fails the whole query,
     * and "" fails because it splits into one empty piece.
     */
    public static boolean hasTag(TagCandidate candidate, String tagQuery)
    {
        String[] querySplits = tagQuery.split(";");
        for (String query : querySplits)
        {
            String tagname = null;
            String tagValue = null;
            int index = query.indexOf('=');
            if (index >= 0)
            {
                tagname = query.substring(0, index++).trim();
                tagValue = query.substring(index).trim();
            }
            if (tagValue == null || !hasTag(candidate, tagname, tagValue))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * All terms must hold on the same candidate; terms met by different candidates do not combine.
     */
    public static boolean hasTag(List<TagCandidate> candidateList, String tagQuery)
    {
        for (TagCandidate tag : candidateList)
        {
            if (hasTag(tag, tagQuery))
            {
                return true;
            }
        }
        return false;
    }

    public static void assertHasTag(List<TagCandidate> candidateList, String tagQuery)
    {
        if (!hasTag(candidateList, tagQuery))
        {
            Assert.fail(candidateList + ", has no tag:" + tagQuery);
        }
    }

    /**
     * True when any candidate has the tag with one of value's '||' alternatives.
     */
    public static boolean hasTag(List<TagCandidate> candidateList, String tagName, String value)
    {
        for (TagCandidate tag : candidateList)
        {
            if (hasTag(tag, tagName, value))
            {
                return true;
            }
        }
        return false;
    }

    public static void assertHasTag(List<TagCandidate> candidateList, String tagName, String value)
    {
        if (!hasTag(candidateList, tagName, value))
        {
            Assert.fail(candidateList + " has no tag:" + tagName + "_" + value);
        }
    }

    /**
     * The single-field asserts below give no message on failure; each passes when the candidate
     * has that tag with one of val's '||' alternatives, ignoring case.
     */
    public static void assertBrand(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.BRAND.name(), val));
    }

    public static void assertStreet(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.STREET.name(), val));
    }

    public static void assertXStreet(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.XSTREET.name(), val));
    }

    public static void assertXMark(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.XMARK.name(), val));
    }

    public static void assertCity(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.CITY.name(), val));
    }

    public static void assertCountry(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.COUNTRY.name(), val));
    }

    public static void assertCounty(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.COUNTY.name(), val));
    }

    public static void assertDoor(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.DOOR.name(), val));
    }

    public static void assertZip(TagCandidate candidate, String val)
    {
        Assert.assertTrue(hasTag(candidate, Tag.ZIP.name(), val));
    }

    public static void assertTags(String expectTags, TagCandidate candidates)
    {
        assertTags(expectTags, candidates, " ");

    }

    /**
     * expectTags is split on sep as a regular expression, and each item reads value_TAG, value
     * first. An item that does not split into exactly two parts on '_', such as one whose value
     * contains '_', is reported on stderr and skipped rather than failed. Example:
     * "Springfield_CITY IL_STATE" with the default space separator checks two tags.
     */
    public static void assertTags(String expectTags, TagCandidate candidate, String sep)
    {
        String[] tagSets = expectTags.split(sep);
        for (String tagSet : tagSets)
        {
            String[] items = tagSet.split("_");
            String value, tag;
            if (items.length != 2)
            {
                System.err.println("invalid tags:" + StringUtils.join(items, ":"));
                continue;
            }
            else
            {
                value = items[0];
                tag = items[1];
            }

            if (!hasTag(candidate, tag, value))
            {
                System.out.print(candidate + " has not " + value + "_" + tag);
                Assert.fail();
            }
        }
    }

    /**
     * Fields whose expectation is null are not checked. The rest are compared after upper-casing
     * both sides with Locale.ROOT, so case is ignored the same way under any default locale.
     * Country is compared with its ISO3 name, the others with their original names.
     */
    public static void assertAddress(String expectStreet, String expectDoor, String expectLocality, String expectCity, String expectState, String expectCountry, GeoCodedAddress geoCodedAddress)
    {
        StdAddress address = geoCodedAddress.getAddress();
        if (expectCountry != null)
        {
            // 国家
            Assert.assertEquals(expectCountry.toUpperCase(Locale.ROOT), address.getCountry().getIso3Name().toUpperCase(Locale.ROOT));
        }

        if (expectState != null)
        {
            // 省
            Assert.assertEquals(expectState.toUpperCase(Locale.ROOT),
                    address.getState().getOriginalName().toUpperCase(Locale.ROOT));
        }
        if (expectCity != null)
        {
            // 城市
            Assert.assertEquals(expectCity.toUpperCase(Locale.ROOT),
                    address.getCity().getOriginalName().toUpperCase(Locale.ROOT));
        }
        if (expectLocality != null)
        {
            // Locality is first asserted present, so its absence fails as an assertion.
            Assert.assertTrue(address.getLocality() != null && address.getLocality().getOriginalName() != null);
            // 行政区
            Assert.assertEquals(expectLocality.toUpperCase(Locale.ROOT),
                    address.getLocality().getOriginalName().toUpperCase(Locale.ROOT));
        }
        if (expectStreet != null)
        {
            Assert.assertEquals(expectStreet.toUpperCase(Locale.ROOT),
                    address.getStreet().getOriginalName().toUpperCase(Locale.ROOT));
        }
        if (expectDoor != null)
        {
            Assert.assertEquals(expectDoor.toUpperCase(Locale.ROOT),
                    address.getDoor().getOriginalName().toUpperCase(Locale.ROOT));
        }
    }

    public static void assertXStreet(String expectStreet, String expectXstreet, String expectCity, String expectCountry, GeoCodedAddress geoCodedAddress)
    {
        StdAddress address = geoCodedAddress.getAddress();
        if (expectCountry != null)
        {
            // 国家
            Assert.assertEquals(expectCountry.toUpperCase(Locale.ROOT), address.getCountry().getIso3Name().toUpperCase(Locale.ROOT));
        }

        if (expectCity != null)
        {
            // 城市
            Assert.assertEquals(expectCity.toUpperCase(Locale.ROOT),
                    address.getCity().getOriginalName().toUpperCase(Locale.ROOT));
        }

        if (expectStreet != null)
        {
            Assert.assertEquals(expectStreet.toUpperCase(Locale.ROOT),
                    address.getStreet().getOriginalName().toUpperCase(Locale.ROOT));
        }
        if (expectXstreet != null)
        {
            Assert.assertEquals(expectXstreet.toUpperCase(Locale.ROOT),
                    address.getXstreet().getOriginalName().toUpperCase(Locale.ROOT));

        }
    }

    /**
     * Adds a postal code check to the seven-field overload; unlike the other fields, it compares
     * with exact case.
     */
    public static void assertAddress(String expectStreetName, String expectDoor, String expectPostalCode, String expectLocality, String expectCity, String expectState, String expectCountry, GeoCodedAddress geoCodedAddress)
    {
        assertAddress(expectStreetName, expectDoor, expectLocality, expectCity, expectState, expectCountry, geoCodedAddress);
        StdAddress address = geoCodedAddress.getAddress();

        if (expectPostalCode != null)
        {
            // 邮编
            Assert.assertEquals(expectPostalCode, address.getPostalcode().getOriginalName());
        }
    }

    public static void printResponse(ResponseWrapper<OneboxResponse> response)
    {
        printResponse(response.getResponse());
    }

    /**
     * Prints the candidates in use and the log map. It then prints each result as its address type
     * and display string, or, when the result has no address, as its POI name and display address.
     */
    public static void printResponse(OneboxResponse response)
    {
        List<TagCandidate> candidates = response.getTagCandidatesInUse();
        System.out.println(" 【 TagCandidatesInUse 】 ==> ");
        if (null != candidates)
        {
            for (TagCandidate candidate : candidates)
            {
                System.out.println("    " + candidate.toStringNew());
            }
        }
        else
        {
            System.out.println("!!!!!! No  TagCandidatesInUse!!!!!!");
        }
        System.out.println();
        System.out.println(" 【 LogMap 】 ==> ");
        System.out.println(response.getLogMap());

        // With no result list, the log is still printed but the result section stops here.
        if (response.getOneboxResults() == null)
        {
            System.out.println("!!!!!! No Result !!!!!!");
            return;
        }
        System.out.println(" 【 Final Onebox Results 】 ==> ");

        for (OneboxResult result : response.getOneboxResults())
        {
            if (null != result.getAddress())
            {
                System.out.println("   【 " + result.getAddress().getAddressType() + " 】 ==> " + result.getAddress().getDisplayString());
            }
            else
            {
                System.out.println("   【 POI ===> " + result.getPoi().getName() + " 】     " + result.getPoi().getDisplayAddress());
            }
        }
    }

    public static void main(String[] args)
    {
        // Tag expansion gives two queries, "a=1||11||;b=2||22;c=3;" and one starting "aa=". Each
        // then expands into the four value combinations of a and b with c=3, so this prints 8
        // queries.
        List<String> aa = splitByTagAndValue("a||aa=1||11||;b=2||22;c=3");
        System.out.println(aa);
        System.out.println(aa.size());
    }
}

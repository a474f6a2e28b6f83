/*
 * Recognises and rewrites postal-code terms in address queries, using one regular expression per
 * country held in a static map. The static initializer first compiles fixed CANADA, GB and
 * ARGENTINA patterns, then fills patternMap only for the one region that Region.is selects, so
 * lookups for countries outside that region find nothing. isZipCode and isZipCodeLengthValid check
 * a term for a given country, getMatchedSpecialZipCountry infers a country from the term's shape,
 * and getRewritedZipTerm builds separator variants through ZipPattern. isValidZip separately
 * rejects very short terms unless a listed city token follows them.
 */
package com.fenvovel.query.knowledge.address.zipcode;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.query.knowledge.address.multifield.ExtendAdminCandidateGenerator;
import com.fenvovel.query.knowledge.address.multifield.SearchTerm;
import com.fenvovel.query.knowledge.address.multifield.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ZipCodeIdentifier {

    /**
     * Lower-case city names; isValidZip lower-cases the token after a short term with Locale.ROOT
     * before looking it up here, so entries must stay lower case.
     */
    public static Set<String> SORTING_CODE_CITY_SET = new HashSet<>(Arrays.asList("lima", "callao"));

    /**
     * Replaces every literal "( )" group in patterns built through the String constructor of
     * ZipPattern. The optional character class makes the separator optional and lets a hyphen or a
     * whitespace character stand in for it, so "1234 AB", "1234-AB" and "1234AB" all match the
     * NETHERLANDS pattern.
     */
    private static String NORMALIZED_SPACE = "([-|\\s]?)";

    /**
     * Shared length lists passed to several patterns; isZipCodeLengthValid reads only their first
     * element, as the minimum term length.
     */
    private static List<Integer> LENGTH_SIX = Arrays.asList(6);
    private static List<Integer> LENGTH_FIVE = Arrays.asList(5);
    private static List<Integer> LENGTH_FOUR = Arrays.asList(4);

    /**
     * The two countries that isZipCode and isZipCodeLengthValid handle outside patternMap;
     * isSpecialZipCountry reports membership in this set.
     */
    private static Set<ACCountry> SPECIAL_ZIP_COUNTRY = new HashSet<>(Arrays.asList(ACCountry.GB, ACCountry.CANADA));

    /**
     * Assigned before any region branch runs, so the CANADA and GB checks work whichever region
     * filled the map.
     */
    private static ZipCodeIdentifier.ZipPattern PATTERN_CA;
    private static ZipCodeIdentifier.ZipPattern PATTERN_CA_2;
    private static ZipCodeIdentifier.ZipPattern PATTERN_GB;
    private static ZipCodeIdentifier.ZipPattern PATTERN_GB_2;
    private static ZipCodeIdentifier.ZipPattern PATTERN_GB_3;

    /**
     * Full form used by isARGZipCode: one letter, four digits with a non-zero first digit, then
     * three letters, e.g. "A1234BCD". The map entry for ARGENTINA differs, because there both
     * letter parts are optional.
     */
    private static ZipCodeIdentifier.ZipPattern PATTERN_ARG_2;
    private static Map<ACCountry, ZipCodeIdentifier.ZipPattern> patternMap;
    static {
        // Normalization turns the middle "( )" into an optional hyphen or whitespace, so "K1A
        // 0B1", "K1A-0B1" and "K1A0B1" all match once upper-cased.
        PATTERN_CA = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|X|Y)[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)( )[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)[0-9]\\Z");
        // First three characters only, letter-digit-letter such as "K1A"; isCAZipCode tries this
        // after the full form fails.
        PATTERN_CA_2 = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|X|Y)[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)\\Z");

        // Built with compileZipPattern, so each "( )" stays a required single space: "SW1A 1AA"
        // matches but "SW1A1AA" does not. For that reason isGBZipCode and
        // isValidGBZipCodeAcrossRegion first insert the space through normalizeGBZipCode.
        PATTERN_GB = ZipCodeIdentifier.compileZipPattern("\\A((GIR 0AA)|(SAN TA1)|[A-I|K-P|R-U|W|Y-Z][0-9]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][0-9][0-9]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][0-9][A-H|J-K|M-N|P|R-Y]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][0-9]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][A-H|J-K|M-N|P|R-Y]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z])\\Z");
        // Same outward forms as PATTERN_GB followed by a space and only the first inward digit,
        // e.g. "SW1A 1"; isInValidGBZipCodeAcrossRegion relies on this partial form.
        PATTERN_GB_2 = ZipCodeIdentifier.compileZipPattern("\\A((GIR 0)|(SAN T)|[A-I|K-P|R-U|W|Y-Z][0-9]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][0-9][0-9]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][0-9][A-H|J-K|M-N|P|R-Y]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][0-9]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][A-H|J-K|M-N|P|R-Y]( )[0-9])\\Z");
        // Outward part alone, with no space, e.g. "SW1A" or "M5".
        PATTERN_GB_3 = ZipCodeIdentifier.compileZipPattern("\\A((GIR)|[A-I|K-P|R-U|W|Y-Z][0-9]|[A-I|K-P|R-U|W|Y-Z][0-9][0-9]|[A-I|K-P|R-U|W|Y-Z][0-9][A-H|J-K|M-N|P|R-Y]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][A-H|J-K|M-N|P|R-Y])\\Z");

        PATTERN_ARG_2 = ZipCodeIdentifier.compileZipPattern("\\A(\\p{Alpha})([1-9]\\d{3,3})(\\p{Alpha}{3})\\Z");

        // Only one of the region branches below runs, because they form an else-if chain. If no
        // region matches, the map stays empty: isZipCode returns false, getRewritedZipTerm returns
        // an empty list, and isZipCodeLengthValid accepts any length for every country except GB
        // and CANADA.
        patternMap = new HashMap<>();

        // Accepts five digits, optionally followed by a hyphen or space and four more digits. The
        // lengths 5 and 10 correspond to "12345" and "12345-6789" (5 + 1 + 4).
        if (Region.is(Region.NA)) {
            //US start
            ZipCodeIdentifier.ZipPattern pattern = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A[0-8]\\d{4,4}|[0-8]\\d{4,4}(-| )\\d{4,4}|(90|91|92|93|94|95|97|98|99)\\d{3,3}|(90|91|92|93|94|95|97|98|99)\\d{3,3}(-| )\\d{4,4}|(960|961|962|963|964|965|966|967|968)\\d{2,2}|(960|961|962|963|964|965|966|967|968)\\d{2,2}(-| )\\d{4,4}|(9690|9691|9692|9693|9695|9698|9699)\\d{1,1}|(9690|9691|9692|9693|9695|9698|9699)\\d{1,1}(-| )\\d{4,4}|(96945|96946|96947|96948|96949)|(96945|96946|96947|96948|96949)(-| )\\d{4,4}\\Z");
            pattern.setLengths(Arrays.asList(5, 10));
            // Recompiled here from the same expression and then stored under CANADA, so in this
            // region isCAZipCode and the map entry share one instance.
            PATTERN_CA = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|X|Y)[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)( )[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)[0-9]\\Z");
            PATTERN_CA_2 = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|X|Y)[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)\\Z");

            ZipCodeIdentifier.ZipPattern patternMX = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            patternMX.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternPR = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((00)[6-7|9][0-9][0-9]|(00)[6-7|9][0-9][0-9]( )[0-9][0-9][0-9][0-9])\\Z");
            patternPR.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternVG = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((008)[0-9][0-9]|(008)[0-9][0-9]( )[0-9][0-9][0-9][0-9])\\Z");
            patternVG.setLengths(LENGTH_FIVE);

            patternMap.put(ACCountry.US, pattern);
            patternMap.put(ACCountry.CANADA, PATTERN_CA);
            patternMap.put(ACCountry.MEXICO, patternMX);
            patternMap.put(ACCountry.PUERTORICO, patternPR);
            patternMap.put(ACCountry.VIRGINISLANDS, patternVG);
        } else if(Region.is(Region.CN)){
            // Six digits only; the length list 6 makes isZipCodeLengthValid reject shorter CHINA
            // terms such as "10000".
            ZipCodeIdentifier.ZipPattern pattern = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{6,6}\\Z");
            pattern.setLengths(Arrays.asList(6));

            patternMap.put(ACCountry.CHINA, pattern);
        } else if (Region.is(Region.EU)) {
            ZipCodeIdentifier.ZipPattern patternDE = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((0)[1-4|6-9]\\d{3,3}|(4)[0-2|4-9]\\d{3,3}|(6)[0-1|3-9]\\d{3,3}|[1-3|5|7-9]\\d{4,4})\\Z");
            patternDE.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternIT = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([0-3|5|8][0-9][0-9][0-9][0-9]|4[0-8][0-9][0-9][0-9]|6[0-7][0-9][0-9][0-9]|7[0-5][0-9][0-9][0-9]|9[0-8][0-9][0-9][0-9])\\Z");
            patternIT.setLengths(Arrays.asList(5));

            ZipCodeIdentifier.ZipPattern patternFR = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([0-8][0-9]\\d{3,3}|[9][0-6]\\d{3,3}|(99)\\d{3,3})\\Z");
            patternFR.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternAT = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A[1-9]\\d{3,3}\\Z");
            patternAT.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternBE = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(1[0-9][0-9][0-9]|2[0-9][0-9][0-9]|3[0-9][0-9][0-9]|4[0-9][0-9][0-9]|5[0-6][0-9][0-9]|6[0-9][0-9][0-9]|7[0-9][0-9][0-9]|8[0-9][0-9][0-9]|9[0-9][0-9][0-9]|)\\Z");
            patternBE.setLengths(Arrays.asList(4));

            ZipCodeIdentifier.ZipPattern patternDK = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            patternDK.setLengths(Arrays.asList(4));

            ZipCodeIdentifier.ZipPattern patternVA = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(00120)\\Z");
            patternVA.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternLI = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((948)[5-8]|(949)[0-8])\\Z");
            patternLI.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternLU = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((1|2|4|9)[0-9][0-9][0-9]|(3)[2-9][0-9][0-9]|(5)[2-9][0-9][0-9]|(6)[1-9][0-9][0-9]|(7)[2-7][0-9][0-9]|(8)[0-8][0-9][0-9])\\Z");
            patternLU.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternMC = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((980)\\d{2,2})\\Z");
            patternMC.setLengths(LENGTH_FIVE);

            // spaceIndex 4 is the separator position in "1234 AB". rewriteZipTerm uses it to
            // produce "1234-AB" and "1234AB" from the spaced form, or the spaced and hyphenated
            // forms from "1234AB". The list starts at 4, so a four-digit partial term passes
            // isZipCodeLengthValid.
            ZipCodeIdentifier.ZipPattern patternNL = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-9]\\d{3,3}( )([A-R|T-Z][A-Z]|[S][B|C|E-R|T-Z]))\\Z", 4);
            patternNL.setLengths(Arrays.asList(4, 7));

            // Two digits, a separator, then three digits. spaceIndex 2 matches "12 345", and the
            // minimum length 5 is the unseparated "12345".
            ZipCodeIdentifier.ZipPattern patternPL = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(\\d{2,2}( )\\d{3,3})\\Z", 2);
            patternPL.setLengths(Arrays.asList(5, 6));

            // spaceIndex 4 splits "1234 567". Lengths 4, 7 and 8 cover the first block alone, the
            // joined digits and the separated form, though isZipCodeLengthValid checks only the
            // first.
            ZipCodeIdentifier.ZipPattern patternPT = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-9]\\d{3,3}( )\\d{3,3})\\Z", 4);
            patternPT.setLengths(Arrays.asList(4, 7, 8));

            ZipCodeIdentifier.ZipPattern patternSM = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((4789)[0-9])\\Z");
            patternSM.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternES = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((0)[1-9]\\d{3,3}|[1-4]\\d{4,4}|(5)[0-2]\\d{3,3})\\Z");
            patternES.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternCH = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-9]\\d{3,3})\\Z");
            patternCH.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternNO = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            patternNO.setLengths(LENGTH_FOUR);

            // Separator after the third digit, e.g. "123 45"; spaceIndex 3 drives rewriteZipTerm,
            // and lengths 5 and 6 are the joined and separated forms.
            ZipCodeIdentifier.ZipPattern patternSE = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-2|5-8]\\d{2,2}( )\\d{2,2}|(3)[0-1|3-9][0-9]( )\\d{2,2}|(4)[0-7][0-9]( )\\d{2,2}|(9)[0-8][0-9]( )\\d{2,2})\\Z", 3);
            patternSE.setLengths(Arrays.asList(5, 6));

            ZipCodeIdentifier.ZipPattern patternFI = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            patternFI.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternGR = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(([1-7][0-9][0-9]( )[0-9][0-9]|(8)[0-5][0-9]( )[0-9][0-9]))\\Z", 3);
            patternGR.setLengths(Arrays.asList(5, 6));

            ZipCodeIdentifier.ZipPattern patternTR = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            patternTR.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternRO = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([0-9][0-8]\\d{4,4})\\Z");
            patternRO.setLengths(LENGTH_SIX);

            ZipCodeIdentifier.ZipPattern patternRU = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1|6]\\d{5,5}|[2][0|1|3|4]\\d{4,4}|[3][0|4|5|6|8|9]\\d{4,4}|[4][0-6]\\d{4,4})\\Z");
            patternRU.setLengths(Arrays.asList(5, 6, 7));

            ZipCodeIdentifier.ZipPattern patternCZ = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1,3,6,7][0-9][0-9]( )[0-9][0-9]|[2][2,5-9][0-9]( )[0-9][0-9]|[4][0-1,3-4,6-7][0-9]( )[0-9][0-9]|[5][0-1,3-9][0-9]( )[0-9][0-9])\\Z", 3);
            patternCZ.setLengths(Arrays.asList(5, 6));

            ZipCodeIdentifier.ZipPattern patternME = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((8)(1|4|5)\\d{3,3})\\Z");
            patternME.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternGI = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(GX11 1AA)|(GX111AA)|(GX11)|(GX11 1)|(GX111)\\Z");
            patternGI.setLengths(LENGTH_FOUR);

            // Three letters, a separator, then four digits. spaceIndex 3 rewrites "ABC 1234", and
            // the first length 3 lets a bare three-letter term pass isZipCodeLengthValid.
            ZipCodeIdentifier.ZipPattern patternMT = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([A-Z]{3,3}( )\\d{4,4})\\Z", 3);
            patternMT.setLengths(Arrays.asList(3,7,8));

            // No spaceIndex is passed, so rewriteZipTerm returns null for this country. The
            // separator sits at index 3 or 4 depending on whether one or two digits follow the
            // fixed letters.
            ZipCodeIdentifier.ZipPattern patternIM = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((IM)[0-9]( )[0-9][A-Z][A-Z]|(IM)[0-9][0-9]( )[0-9][A-Z][A-Z])\\Z");
            patternIM.setLengths(Arrays.asList(3,6,7));

            ZipCodeIdentifier.ZipPattern patternIS = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A[1-9]\\d{2,2}\\Z");
            patternIS.setLengths(Arrays.asList(3));

            ZipCodeIdentifier.ZipPattern patternAD = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(AD[1-7][0-9][0-9])\\Z");
            patternAD.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternBY = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((2)[0-3][0-9]\\d{3,3}|(24)[0-7]\\d{3,3})\\Z");
            patternBY.setLengths(LENGTH_SIX);

            ZipCodeIdentifier.ZipPattern patternHU = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A[1-9]\\d{3,3}\\Z");
            patternHU.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternSK= ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((0|8|9)\\d{2,2}( )\\d{2,2})\\Z", 3);
            patternSK.setLengths(Arrays.asList(5, 6));

            // Optional "HR" prefix with its own separator. spaceIndex 2 is the separator position
            // in the unprefixed form "10 000", and lengths 5 and 6 are its joined and separated
            // forms.
            ZipCodeIdentifier.ZipPattern patternHR = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((HR)( ))?([1-5][0-9]( )[0-9][0-9][0-9])\\Z", 2);
            patternHR.setLengths(Arrays.asList(5, 6));

            ZipCodeIdentifier.ZipPattern patternBG = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A[1-9]\\d{3,3}\\Z");
            patternBG.setLengths(LENGTH_FOUR);

            // Optional "SI" prefix whose following space normalization also makes optional, so "SI
            // 1000", "SI-1000", "SI1000" and "1000" all match. The minimum length 4 is the bare
            // number.
            ZipCodeIdentifier.ZipPattern patternSI = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((SI)( ))?([1-9]\\d{3,3})\\Z");
            patternSI.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternRS = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-3]\\d{4,4}|\\d{6,6})\\Z");
            patternRS.setLengths(Arrays.asList(5, 6));

            ZipCodeIdentifier.ZipPattern patternLT = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            patternLT.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternLV = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((LV)( ))?((1)[0-9][0-9][0-9]|(2)[0-1][0-9][0-9]|(3)[0-4][0-9][0-9]|(3)[6-9][0-9][0-9]|(4)[0-8][0-9][0-9]|(5)[0-4][0-9][0-9]|(5)[6-7][0-9][0-9])\\Z");
            patternLV.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternEE = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-9][0-9][0-9][0-9][0-9])\\Z");
            patternEE.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternAL = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A[1-9]\\d{3,3}\\Z");
            patternAL.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternMK = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((1|2|6|7)\\d{3,3})\\Z");
            patternMK.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternMD = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([2-6]\\d{3,3}|(7)[0-7]\\d{2,2})\\Z");
            patternMD.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternUA = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(0[1-9][0-9][0-9][0-9]|1[0-9][0-9][0-9][0-9]|2[0-9][0-9][0-9][0-9]|3[0-9][0-9][0-9][0-9]|4[0-9][0-9][0-9][0-9]|5[0-9][0-9][0-9][0-9]|6[0-9][0-9][0-9][0-9]|7[0-9][0-9][0-9][0-9]|8[0-9][0-9][0-9][0-9]|9[0-9][0-9][0-9][0-9]|)\\Z");
            patternUA.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternBA = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(7[0-9][0-9][0-9][0-9]|80[0-9][0-9][0-9]|88[0-9][0-9][0-9]|89[0-9][0-9][0-9])\\Z");
            patternBA.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternCY = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-9][0-9][0-9][0-9])\\Z");
            patternCY.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternGE = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            patternGE.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternKZ = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((0)[1-9]\\d{4,4}|(1)[0-6]\\d{4,4})\\Z");
            patternKZ.setLengths(Arrays.asList(6));

            // GB is registered only in this branch, but isZipCode, isGBZipCode and isCAZipCode
            // reach the fixed GB and CANADA patterns directly, so other regions still recognise
            // both.
            patternMap.put(ACCountry.GERMANY, patternDE);
            patternMap.put(ACCountry.ITALY, patternIT);
            patternMap.put(ACCountry.GB, PATTERN_GB);
            patternMap.put(ACCountry.FRANCE, patternFR);
            patternMap.put(ACCountry.AUSTRIA, patternAT);
            patternMap.put(ACCountry.BELGIUM, patternBE);
            patternMap.put(ACCountry.DENMARK, patternDK);
            patternMap.put(ACCountry.VATICAN, patternVA);
            patternMap.put(ACCountry.LIECHTENSTEIN, patternLI);
            patternMap.put(ACCountry.LUXEMBOURG, patternLU);
            patternMap.put(ACCountry.MONACO, patternMC);
            patternMap.put(ACCountry.NETHERLANDS, patternNL);
            patternMap.put(ACCountry.POLAND, patternPL);
            patternMap.put(ACCountry.PORTUGAL, patternPT);
            patternMap.put(ACCountry.SAN_MARINO, patternSM);
            patternMap.put(ACCountry.SPAIN, patternES);
            patternMap.put(ACCountry.SWITZERLAND, patternCH);
            patternMap.put(ACCountry.NORWAY, patternNO);
            patternMap.put(ACCountry.SWEDEN, patternSE);
            patternMap.put(ACCountry.FINLAND, patternFI);
            patternMap.put(ACCountry.GREECE, patternGR);
            patternMap.put(ACCountry.TURKEY, patternTR);
            patternMap.put(ACCountry.ROMANIA, patternRO);
            patternMap.put(ACCountry.RUSSIA, patternRU);
            patternMap.put(ACCountry.CZECH_REPUBLIC, patternCZ);
            patternMap.put(ACCountry.MONTENEGRO, patternME);
            patternMap.put(ACCountry.GIBRALTAR, patternGI);
            patternMap.put(ACCountry.MALTA, patternMT);
            patternMap.put(ACCountry.ISLE_OF_MAN, patternIM);
            patternMap.put(ACCountry.ICELAND, patternIS);
            patternMap.put(ACCountry.ANDORRA, patternAD);
            patternMap.put(ACCountry.BELARUS, patternBY);
            patternMap.put(ACCountry.HUNGARY, patternHU);
            patternMap.put(ACCountry.SLOVAKIA, patternSK);
            patternMap.put(ACCountry.CROATIA, patternHR);
            patternMap.put(ACCountry.BULGARIA, patternBG);
            patternMap.put(ACCountry.SLOVENIA, patternSI);
            patternMap.put(ACCountry.SERBIA, patternRS);
            patternMap.put(ACCountry.LITHUANIA, patternLT);
            patternMap.put(ACCountry.LATVIA, patternLV);
            patternMap.put(ACCountry.ESTONIA, patternEE);
            patternMap.put(ACCountry.ALBANIA, patternAL);
            patternMap.put(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA, patternMK);
            patternMap.put(ACCountry.MOLDOVA, patternMD);
            patternMap.put(ACCountry.UKRAINE, patternUA);
            patternMap.put(ACCountry.BOSNIA_HERZEGOVINA, patternBA);
            patternMap.put(ACCountry.CYPRUS, patternCY);
            patternMap.put(ACCountry.GEORGIA, patternGE);
            patternMap.put(ACCountry.KAZAKHSTAN, patternKZ);
        } else if (Region.is(Region.SA)) {
            // Both letter parts are optional, so "1234" and "A1234BCD" both match under ARGENTINA,
            // and the minimum length 4 is the bare number. isARGZipCode instead requires both
            // letter parts.
            ZipCodeIdentifier.ZipPattern patternAR = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A((\\p{Alpha})?[1-9]\\d{3,3}(\\p{Alpha}{3})?)\\Z");
            patternAR.setLengths(LENGTH_FOUR);

            // spaceIndex 5 splits "12345 678"; lengths 5, 8 and 9 cover the first block, the
            // joined digits and the separated form.
            ZipCodeIdentifier.ZipPattern patternBR = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{5,5}( )\\d{3,3}\\Z", 5);
            patternBR.setLengths(Arrays.asList(5, 8, 9));

            ZipCodeIdentifier.ZipPattern patternCL = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(\\d{7,7})\\Z");
            patternCL.setLengths(Arrays.asList(7));

            ZipCodeIdentifier.ZipPattern patternUY = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-9]\\d{4,4})\\Z");
            patternUY.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternCO = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{6,6}\\Z");
            patternCO.setLengths(LENGTH_SIX);

            // Four digits, optionally followed by a separator and one letter, e.g. "1010" or "1010
            // A"; lengths 4 and 6 are the bare and separated forms.
            ZipCodeIdentifier.ZipPattern patternVE = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-8]\\d{3,3}|[1-8]\\d{3,3}( )[A-Z])\\Z");
            patternVE.setLengths(Arrays.asList(4,6));

            // One or two digits. isValidZip keeps terms this short only when the next token is in
            // SORTING_CODE_CITY_SET.
            ZipCodeIdentifier.ZipPattern patternPE = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{1,2}\\Z");
            patternPE.setLengths(Arrays.asList(1,2));

            patternMap.put(ACCountry.ARGENTINA, patternAR);
            patternMap.put(ACCountry.BRAZIL, patternBR);
            patternMap.put(ACCountry.CHILE, patternCL);
            patternMap.put(ACCountry.URUGUAY, patternUY);
            patternMap.put(ACCountry.COLOMBIA, patternCO);
            patternMap.put(ACCountry.VENEZUELA, patternVE);
            patternMap.put(ACCountry.PERU, patternPE);
        } else if (Region.is(Region.ANZ)){
            ZipCodeIdentifier.ZipPattern patternAU = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            patternAU.setLengths(LENGTH_FOUR);

            ZipCodeIdentifier.ZipPattern patternNZ = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            patternNZ.setLengths(LENGTH_FOUR);

            patternMap.put(ACCountry.AUSTRALIA, patternAU);
            patternMap.put(ACCountry.NEW_ZEALAND, patternNZ);
        } else if (Region.is(Region.TR)) {
            ZipCodeIdentifier.ZipPattern patternTR = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            patternTR.setLengths(LENGTH_FIVE);

            patternMap.put(ACCountry.TURKEY, patternTR);
        } else if(Region.is(Region.AF)){
            ZipCodeIdentifier.ZipPattern patternEG = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            patternEG.setLengths(LENGTH_FIVE);

            ZipCodeIdentifier.ZipPattern patternZA = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A(1[0-9][0-9][0-9]|2[0-9][0-9][0-9]|3[0-9][0-9][0-9]|4[0-9][0-9][0-9]|5[0-9][0-9][0-9]|6[0-9][0-9][0-9]|7[0-9][0-9][0-9]|8[0-9][0-9][0-9]|9[3-9][0-9][0-9]|)\\Z");
            patternZA.setLengths(LENGTH_FOUR);

            patternMap.put(ACCountry.EGYPT, patternEG);
            patternMap.put(ACCountry.SOUTH_AFRICA, patternZA);
        } else if(Region.is(Region.MEA)){
            // No setLengths call here, so lengths stays null and isZipCodeLengthValid accepts any
            // length for SAUDI_ARABIA. The second alternative appends a separator and four digits
            // to the five-digit code.
            ZipCodeIdentifier.ZipPattern patternSA = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A([1-8]\\d{4,4}|[1-8]\\d{4,4}( )\\d{4,4})\\Z");

            patternMap.put(ACCountry.SAUDI_ARABIA, patternSA);
        } else if(Region.is(Region.IL)) {
            ZipCodeIdentifier.ZipPattern patternIL = ZipCodeIdentifier.compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            patternIL.setLengths(Arrays.asList(5));

            patternMap.put(ACCountry.ISRAEL, patternIL);
        }
    }

    /**
     * Looks up the country's pattern and delegates to rewriteZipTerm. A null country, or one
     * without a map entry, yields an empty list. A pattern without spaceIndex, or a term too short
     * to split, yields null from rewriteZipTerm, so callers must handle both results.
     */
    public static List<String> getRewritedZipTerm(String termValue, ACCountry country){
        if(country != null){
            ZipCodeIdentifier.ZipPattern pattern = patternMap.get(country);
            if(pattern != null){
                return pattern.rewriteZipTerm(termValue);
            }
        }
        return Collections.emptyList();
    }

    /**
     * The String constructor of ZipPattern swaps each "( )" for NORMALIZED_SPACE before compiling.
     */
    public static ZipCodeIdentifier.ZipPattern compileZipPatternWithNormalization(String pattern){
        return new ZipCodeIdentifier.ZipPattern(pattern);
    }

    /**
     * spaceIndex is the character position of the separator in the formatted code; rewriteZipTerm
     * uses it later.
     */
    public static ZipCodeIdentifier.ZipPattern compileZipPatternWithNormalization(String pattern, int spaceIndex){
        return new ZipCodeIdentifier.ZipPattern(pattern, spaceIndex);
    }

    /**
     * Compiles the expression as written, so "( )" remains a required space; only the fixed GB and
     * ARGENTINA patterns use this factory.
     */
    public static ZipCodeIdentifier.ZipPattern compileZipPattern(String pattern) {
        return new ZipCodeIdentifier.ZipPattern(Pattern.compile(pattern));
    }

    /**
     * Enforces only a minimum length. GB and CANADA need at least two characters. Other countries
     * need at least the first entry of their length list. A null country, a country without a
     * pattern, and a pattern with a null or empty list all fall through to true. For example, a
     * PORTUGAL term "123" fails against the minimum 4, while "1234" passes.
     */
    public static boolean isZipCodeLengthValid(String termValue, ACCountry country) {
        //lower the length check for uk and canada
        if (ACCountry.GB.equals(country) || ACCountry.CANADA.equals(country)) {
            if (termValue.length() < 2) {
                return false;
            }

            return true;
        }



        // Only the first element is read, so each list must start with its shortest accepted
        // length; every list set in this class is in ascending order.
        ZipCodeIdentifier.ZipPattern pattern = patternMap.get(country);
        if(pattern != null) {
            if (CollectionUtils.isNotEmpty(pattern.lengths)) {
                if (termValue.length() < pattern.lengths.iterator().next()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * GB and CANADA go to their dedicated checks, which also accept partial forms and work in any
     * region. Other countries need a map entry, and the whole upper-cased term must match, so
     * "1234 ab" matches the NETHERLANDS pattern when the EU branch filled the map. A null or
     * unmapped country gives false.
     */
    public static boolean isZipCode(String termValue, ACCountry country){
        if (ACCountry.GB.equals(country)) {
            return isGBZipCode(termValue);
        }

        if (ACCountry.CANADA.equals(country)) {
            return isCAZipCode(termValue);
        }

        ZipCodeIdentifier.ZipPattern pattern = patternMap.get(country);
        if(pattern != null) {
            return pattern.pattern.matcher(termValue.toUpperCase(Locale.ROOT)).matches();
        }

        return false;
    }

    /**
     * Upper-cases with Locale.ROOT so lower-case input matches. It then accepts either the full
     * six-character code with an optional separator, or the three-character first half; "k1a"
     * becomes "K1A" and passes the second pattern.
     */
    public static boolean isCAZipCode(String pattern){
        String upper = pattern.toUpperCase(Locale.ROOT);
        if (PATTERN_CA.pattern.matcher(upper).matches()) {
            return true;
        }

        if (PATTERN_CA_2.pattern.matcher(upper).matches()) {
            return true;
        }

        return false;
    }

    /**
     * Requires the full letters-digits-letters form, e.g. "a1234bcd" upper-cased to "A1234BCD"; a
     * bare "1234" does not match.
     */
    public static boolean isARGZipCode(String pattern) {
        return PATTERN_ARG_2.pattern.matcher(pattern.toUpperCase(Locale.ROOT)).matches();
    }

    /**
     * The check order decides overlaps. "M5V" matches both PATTERN_CA_2 and PATTERN_GB_3, and
     * CANADA is returned because its check runs first. Returns null when none of the three checks
     * match.
     */
    public static ACCountry getMatchedSpecialZipCountry(String normalizedTermValue) {
        if(isCAZipCode(normalizedTermValue)){
            return ACCountry.CANADA;
        } else if(isARGZipCode(normalizedTermValue)) {
            return ACCountry.ARGENTINA;
        } else if (isGBZipCode(normalizedTermValue)) {
            return ACCountry.GB;
        }

        return null;
    }

    /**
     * Tries, in order: the full spaced form, the outward part plus the first inward digit, the
     * outward part alone, the literal "SANTA1", and finally the unspaced full form after
     * normalizeGBZipCode inserts a space. For "sw1a1aa" the first four fail, normalization gives
     * "SW1A 1AA", and PATTERN_GB matches.
     */
    public static boolean isGBZipCode(String patternWithoutSpace) {
        String upper = patternWithoutSpace.toUpperCase(Locale.ROOT);
        if (PATTERN_GB.pattern.matcher(upper).matches()) {
            return true;
        }

        if (PATTERN_GB_2.pattern.matcher(upper).matches()) {
            return true;
        }

        if (PATTERN_GB_3.pattern.matcher(upper).matches()) {
            return true;
        }

        if (upper.equals("SANTA1")) {
            return true;
        }

        String gbZipCode;
        if ((gbZipCode = normalizeGBZipCode(upper)) != null) {
            return PATTERN_GB.pattern.matcher(gbZipCode).matches();
        }

        return false;
    }


    /**
     * Returns true only when the trimmed term has exactly one character after its first space and
     * matches PATTERN_GB_2. For "SW1A 1", the length is 6 and the space is at index 4 = 6 - 2.
     * Terms without a space, or with more after it, return false.
     */
    public static boolean isInValidGBZipCodeAcrossRegion(String termValue) {
        String upper = termValue.trim().toUpperCase(Locale.ROOT);

        int indexSpace = upper.indexOf(' ');
        if (indexSpace != -1 && indexSpace == upper.length() - 2) {
            return PATTERN_GB_2.pattern.matcher(upper).matches();
        }

        return false;
    }

    /**
     * Stricter than isGBZipCode: trimmed terms of five characters or fewer are rejected, so
     * outward-only and most partial forms never pass. A spaced term must have its first space
     * exactly four from the end with a digit right after it, as in "SW1A 1AA" (length 8, space at
     * 4, digit at 5), and must then match PATTERN_GB. An unspaced term goes through
     * normalizeGBZipCode first.
     */
    public static boolean isValidGBZipCodeAcrossRegion(String patternWithoutSpace) {
        String upper = patternWithoutSpace.trim().toUpperCase(Locale.ROOT);
        if (upper.length() <= 5) {
            return false;
        }

        int indexOfWhiteSpace = upper.indexOf(' ');
        if (indexOfWhiteSpace != -1) {
            if (indexOfWhiteSpace == upper.length() - 4 && Character.isDigit(upper.charAt(upper.length() - 3))) {
                if (PATTERN_GB.pattern.matcher(upper).matches()) {
                    return true;
                } else {
                    return upper.equals("SANTA1");
                }
            }

            return false;
        }

        String gbZipCode;
        if ((gbZipCode = normalizeGBZipCode(upper)) != null) {
            return PATTERN_GB.pattern.matcher(gbZipCode).matches();
        }

        return false;
    }

    /**
     * Inserts a space before the last three characters of an unspaced term of five to seven
     * characters whose third-from-last character is a digit: "SW1A1AA" becomes "SW1A 1AA". It does
     * not upper-case, so callers do that first. Returns null for input of only digits and spaces,
     * which StringUtils.isNumericSpace also reports for an empty string. Terms still containing a
     * space after trimming, and other lengths, also give null.
     */
    public static String normalizeGBZipCode(String patternWithoutSpace) {
        if (StringUtils.isNumericSpace(patternWithoutSpace)) {
            return null;
        }


        String trim = patternWithoutSpace.trim();
        if (trim.indexOf(' ') == -1) {
            int length = trim.length();
            if (length >= 5 && length <= 7 && Character.isDigit(trim.charAt(trim.length() - 3))) {
                return trim.substring(0, trim.length() - 3) + " " + trim.substring(trim.length() - 3);
            }
        }

        return null;
    }

    /**
     * Null-safe membership test against SPECIAL_ZIP_COUNTRY.
     */
    public static boolean isSpecialZipCountry(ACCountry country){
        if(country != null){
            return SPECIAL_ZIP_COUNTRY.contains(country);
        }

        return false;
    }

    /**
     * Pairs a compiled expression with optional length hints and a separator position. Instances
     * are built in the static initializer, and the outer class reads their fields directly.
     */
    public static class ZipPattern {
        Pattern pattern;
        /**
         * Accepted term lengths in ascending order, or null unless setLengths is called.
         */
        List<Integer> lengths;
        /**
         * The value -1 means no separator position is known, and rewriteZipTerm then returns null.
         */
        int spaceIndex = -1;

        public ZipPattern(Pattern pattern) {
            this.pattern = pattern;
        }

        public ZipPattern(String pattern){
            // Replaces the text "( )" with NORMALIZED_SPACE in the source before compiling. A
            // separator spelled any other way, such as "(-| )", is left unchanged.
            this.pattern = Pattern.compile(pattern.replace("( )", NORMALIZED_SPACE));
        }

        public ZipPattern(String pattern, int spaceIndex){
            this(pattern);
            this.spaceIndex = spaceIndex;
        }

        public List<Integer> getLengths() {
            return lengths;
        }

        public void setLengths(List<Integer> lengths) {
            this.lengths = lengths;
        }

        /**
         * Produces the two other separator variants of the term at spaceIndex. A space there is
         * swapped for a hyphen or dropped, and a hyphen for a space or dropped. With spaceIndex 4,
         * "1234 AB" gives "1234-AB" and "1234AB". The term must be longer than spaceIndex + 1, so
         * "1234A" returns null, as does any pattern without a spaceIndex. The term itself is never
         * matched against the pattern.
         */
        public List<String> rewriteZipTerm(String termValue){
            if(spaceIndex != -1){
                if(termValue.length() > spaceIndex + 1) {
                    List<String> regexTerms = new ArrayList<>();
                    if (termValue.charAt(spaceIndex) == ' ') {
                        regexTerms.add(termValue.substring(0, spaceIndex) + '-' + termValue.substring(spaceIndex + 1));
                        regexTerms.add(termValue.substring(0, spaceIndex) + termValue.substring(spaceIndex + 1));
                    } else if (termValue.charAt(spaceIndex) == '-') {
                        regexTerms.add(termValue.substring(0, spaceIndex) + ' ' + termValue.substring(spaceIndex + 1));
                        regexTerms.add(termValue.substring(0, spaceIndex) + termValue.substring(spaceIndex + 1));
                    } else {
                        // No separator is present, so the character at spaceIndex is kept after
                        // the inserted one and nothing is dropped: "1234AB" gives "1234 AB" and
                        // "1234-AB".
                        regexTerms.add(termValue.substring(0, spaceIndex) + ' ' + termValue.substring(spaceIndex));
                        regexTerms.add(termValue.substring(0, spaceIndex) + '-' + termValue.substring(spaceIndex));
                    }

                    return regexTerms;
                }
            }
            return null;
        }
    }

    /**
     * Judging whether the length of this term is valid.
     * A single character, or a number of at most two digits, is only
     * accepted when the next token is a sorting-code city.
     *
     * return false if we know the zip length is invalid.
     */
    public static boolean isValidZip(SearchTerm searchTerm,
                                     ExtendAdminCandidateGenerator.TermContext termContext) {

        // A missing term or context gives no reason to reject, so the term counts as valid.
        if (searchTerm.getTerm() == null || termContext == null) {
            return true;
        }

        // Covers any one-character term and numeric terms of up to two characters, such as "7" or
        // "15"; every longer term returns true.
        if (searchTerm.getTerm().length() == 1 ||
                (searchTerm.getTerm().length() <= 2
                        && StringUtils.isNumeric(searchTerm.getTerm()))) {
            // If the next token is a sorting-code city
            if (searchTerm.getPosition() + 1 < termContext.tokens.size()) {
                // The term's position indexes termContext.tokens, so this is the token right after
                // the term; when the term is the last token, the bounds check fails and the method
                // returns false. For "15" followed by "Lima", the lower-cased "lima" is in
                // SORTING_CODE_CITY_SET and the term is kept.
                final Token locateForIT = termContext.tokens.get(searchTerm.getPosition() + 1);
                if (SORTING_CODE_CITY_SET.contains(locateForIT.term.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

}

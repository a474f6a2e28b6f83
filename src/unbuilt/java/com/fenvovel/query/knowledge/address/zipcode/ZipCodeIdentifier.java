/*
 * Recognizes, length-checks and rewrites postal codes for the countries of the active region. A
 * static block asks Region.is about each region in an else-if chain and fills patternMap with one
 * ZipPattern per country of the first region that matches, so lookups for countries of other
 * regions find nothing. Most patterns go through the normalizing constructor, which turns each
 * literal "( )" group into an optional separator, while the three GB patterns are compiled raw and
 * need one real space. isZipCode and isZipCodeLengthValid send GB and Canada to dedicated checks
 * built on the static PATTERN_GB and PATTERN_CA fields, which exist in every region, and send
 * other countries through patternMap. getRewritedZipTerm uses a pattern's spaceIndex to produce
 * the other spellings of a code, with a space, a hyphen or nothing between its two parts.
 */
package com.fenvovel.query.knowledge.address.zipcode;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

public class ZipCodeIdentifier
{
    /**
     * Replaces each literal "( )" group in normalized regexes, so the separator may be one hyphen
     * or whitespace character, or be absent: "J5V 3V7", "J5V-3V7" and "J5V3V7" all fit PATTERN_CA.
     * It must be declared before the ZipPattern fields because static fields initialize in textual
     * order and the ZipPattern(String) constructor reads this value while PATTERN_CA is built;
     * declared later, it would still be null there and String.replace would throw.
     */
    private static String NORMALIZED_SPACE = "([-|\\s]?)";

    /**
     * Length lists shared by reference through setLengths, so several patterns hold the same
     * instance; Arrays.asList makes them fixed-size.
     */
    private static List<Integer> LENGTH_SIX = Arrays.asList(6);

    private static List<Integer> LENGTH_FIVE = Arrays.asList(5);

    private static List<Integer> LENGTH_FOUR = Arrays.asList(4);

    /**
     * Read only by isSpecialZipCountry; these are the two countries that isZipCode and
     * isZipCodeLengthValid handle outside patternMap.
     */
    private static Set<ACCountry> SPECIAL_ZIP_COUNTRY = new HashSet<>(Arrays.asList(ACCountry.GB, ACCountry.CANADA));

    // Canadian format zip code pattern. Example: J5V3V7
    private static ZipPattern PATTERN_CA = compileZipPatternWithNormalization(
            "\\A(A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|X|Y)[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)( )[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)[0-9]\\Z");

    // Canadian zip code prefix format. Example: J5V
    private static ZipPattern PATTERN_CA_2 = compileZipPatternWithNormalization(
            "\\A(A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|X|Y)[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)\\Z");

    // GB format full zip code pattern. Examples of possible values: SW1A 0AA, SW1A 1AA, and SW1A 2AA.
    private static ZipPattern PATTERN_GB = compileZipPattern(
            "\\A((GIR 0AA)|(SAN TA1)|[A-I|K-P|R-U|W|Y-Z][0-9]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][0-9][0-9]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][0-9][A-H|J-K|M-N|P|R-Y]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][0-9]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][A-H|J-K|M-N|P|R-Y]( )[0-9][A-B|D-H|J|L|N|P-U|W-Z][A-B|D-H|J|L|N|P-U|W-Z])\\Z");

    // GB format partial zip code pattern. Examples of possible values: SW1A 0, SW1A 2, L25 2, M4 4, L40 4, and N49 4.
    private static ZipPattern PATTERN_GB_2 = compileZipPattern(
            "\\A((GIR 0)|(SAN T)|[A-I|K-P|R-U|W|Y-Z][0-9]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][0-9][0-9]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][0-9][A-H|J-K|M-N|P|R-Y]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][0-9]( )[0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][A-H|J-K|M-N|P|R-Y]( )[0-9])\\Z");

    // GB format partial zip code pattern. This pattern's valid identifier has the same prefix as PATTERN_GB_2. Examples of possible valid values: SW1A, L25, M4, and L40.
    private static ZipPattern PATTERN_GB_3 = compileZipPattern(
            "\\A((GIR)|[A-I|K-P|R-U|W|Y-Z][0-9]|[A-I|K-P|R-U|W|Y-Z][0-9][0-9]|[A-I|K-P|R-U|W|Y-Z][0-9][A-H|J-K|M-N|P|R-Y]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][0-9]|[A-I|K-P|R-U|W|Y-Z][A-H|K-P|R-Y][0-9][A-H|J-K|M-N|P|R-Y])\\Z");

    /**
     * Country-to-pattern lookup used by getRewritedZipTerm, isZipCodeLengthValid and isZipCode.
     * Only the static block below fills it, and only for one region, so for countries outside that
     * region those calls return an empty list, true and false respectively.
     */
    private static Map<ACCountry, ZipPattern> patternMap = new HashMap<>();

    /**
     * Follows all the static field declarations above, so PATTERN_GB and the other fields are
     * already built when this block reads them.
     */
    static
    {
        // The branches form an else-if chain, so at most one region's patterns are loaded; if
        // Region.is is false for every listed region the map stays empty.
        if (Region.is(Region.NA))
        {
            // Accepts five-digit codes, alone or followed by a separator and four more digits,
            // with the leading digits limited by the alternatives. isZipCode uses matches(), so
            // the whole input must fit no matter how the \A and \Z anchors bind to the
            // alternatives.
            ZipPattern zipPattern1 = compileZipPatternWithNormalization(
                    "\\A[0-8]\\d{4,4}|[0-8]\\d{4,4}(-| )\\d{4,4}|(90|91|92|93|94|95|97|98|99)\\d{3,3}|(90|91|92|93|94|95|97|98|99)\\d{3,3}(-| )\\d{4,4}|(960|961|962|963|"
                            + "964|965|966|967|968)\\d{2,2}|(960|961|962|963|964|965|966|967|968)\\d{2,2}(-| )\\d{4,4}|(9690|9691|9692|9693|9695|9698|9699)\\d{1,1}|"
                            + "(9690|9691|9692|9693|9695|9698|9699)\\d{1,1}(-| )\\d{4,4}|(96945|96946|96947|96948|96949)|(96945|96946|96947|96948|96949)(-| )\\d{4,4}\\Z");
            // The first entry, 5, is the minimum that isZipCodeLengthValid enforces, and 10 is the
            // form "12345-6789". No spaceIndex is set, so rewriteZipTerm returns null for the US.
            zipPattern1.setLengths(Arrays.asList(5, 10));
            // Canadian format zip code pattern. Example: J5V3V7
            PATTERN_CA = compileZipPatternWithNormalization(
                    "\\A(A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|X|Y)[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)( )[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)[0-9]\\Z");
            // Canadian zip code prefix format. Example: J5V
            PATTERN_CA_2 = compileZipPatternWithNormalization(
                    "\\A(A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|X|Y)[0-9](A|B|C|E|G|H|J|K|L|M|N|P|R|S|T|V|W|X|Y|Z)\\Z");
            // Mexico format full zipcode pattern
            ZipPattern zipPattern2 = compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            // LENGTH_FIVE sets a five-character minimum even where the regex also accepts a longer
            // separated form, as for Puerto Rico and the Virgin Islands below.
            zipPattern2.setLengths(LENGTH_FIVE);
            // Puerto Rico format full zipcode pattern
            ZipPattern zipPattern3 = compileZipPatternWithNormalization(
                    "\\A((00)[6-7|9][0-9][0-9]|(00)[6-7|9][0-9][0-9]( )[0-9][0-9][0-9][0-9])\\Z");
            zipPattern3.setLengths(LENGTH_FIVE);
            // Virgin Islands format full zip code pattern
            ZipPattern zipPattern4 = compileZipPatternWithNormalization(
                    "\\A((008)[0-9][0-9]|(008)[0-9][0-9]( )[0-9][0-9][0-9][0-9])\\Z");
            zipPattern4.setLengths(LENGTH_FIVE);

            patternMap.put(ACCountry.US, zipPattern1);
            // isZipCode and isZipCodeLengthValid never read this Canada entry because they branch
            // on Canada first; getRewritedZipTerm does read it, and since it has no spaceIndex
            // that call yields null.
            patternMap.put(ACCountry.CANADA, PATTERN_CA);
            patternMap.put(ACCountry.MEXICO, zipPattern2);
            patternMap.put(ACCountry.PUERTORICO, zipPattern3);
            patternMap.put(ACCountry.VIRGINISLANDS, zipPattern4);
        }
        else if (Region.is(Region.CN))
        {
            // China format full zip code pattern
            ZipPattern zipPattern = compileZipPatternWithNormalization("\\A\\d{6,6}\\Z");
            // Six digits with no separator and no spaceIndex, so only matching and the
            // six-character minimum apply.
            zipPattern.setLengths(Arrays.asList(6));
            patternMap.put(ACCountry.CHINA, zipPattern);
        }
        else if (Region.is(Region.EU))
        {
            // Germany format full zip code pattern
            ZipPattern zipPattern1 = compileZipPatternWithNormalization(
                    "\\A((0)[1-4|6-9]\\d{3,3}|(4)[0-2|4-9]\\d{3,3}|(6)[0-1|3-9]\\d{3,3}|[1-3|5|7-9]\\d{4,4})\\Z");
            zipPattern1.setLengths(LENGTH_FIVE);
            // Italy format full zipcode pattern
            ZipPattern zipPattern2 = compileZipPatternWithNormalization(
                    "\\A([0-3|5|8][0-9][0-9][0-9][0-9]|4[0-8][0-9][0-9][0-9]|6[0-7][0-9][0-9][0-9]|7[0-5][0-9][0-9][0-9]|9[0-8][0-9][0-9][0-9])\\Z");
            zipPattern2.setLengths(LENGTH_FIVE);
            // France full zip code pattern
            ZipPattern zipPattern3 = compileZipPatternWithNormalization(
                    "\\A([0-8][0-9]\\d{3,3}|[9][0-6]\\d{3,3}|(99)\\d{3,3})\\Z");
            zipPattern3.setLengths(LENGTH_FIVE);
            // Austria full zip code pattern
            ZipPattern zipPattern4 = compileZipPatternWithNormalization("\\A[1-9]\\d{3,3}\\Z");
            zipPattern4.setLengths(LENGTH_FOUR);
            // Belgium full zip code pattern
            ZipPattern zipPattern5 = compileZipPatternWithNormalization(
                    "\\A(1[0-9][0-9][0-9]|2[0-9][0-9][0-9]|3[0-9][0-9][0-9]|4[0-9][0-9][0-9]|5[0-6][0-9][0-9]|6[0-9][0-9][0-9]|7[0-9][0-9][0-9]|8[0-9][0-9][0-9]|9[0-9][0-9][0-9]|)\\Z");
            zipPattern5.setLengths(LENGTH_FOUR);
            // Denmark full zip code pattern
            ZipPattern zipPattern6 = compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            zipPattern6.setLengths(LENGTH_FOUR);
            // Vatican full zip code pattern
            ZipPattern zipPattern7 = compileZipPatternWithNormalization("\\A(00120)\\Z");
            zipPattern7.setLengths(LENGTH_FIVE);
            // Liechtenstein full zip code pattern
            ZipPattern zipPattern8 = compileZipPatternWithNormalization("\\A((948)[5-8]|(949)[0-8])\\Z");
            zipPattern8.setLengths(LENGTH_FOUR);
            // Luxembourg full zip code pattern
            ZipPattern zipPattern9 = compileZipPatternWithNormalization(
                    "\\A((1|2|4|9)[0-9][0-9][0-9]|(3)[2-9][0-9][0-9]|(5)[2-9][0-9][0-9]|(6)[1-9][0-9][0-9]|(7)[2-7][0-9][0-9]|(8)[0-8][0-9][0-9])\\Z");
            zipPattern9.setLengths(LENGTH_FOUR);
            // Monaco full zip code pattern
            ZipPattern zipPattern10 = compileZipPatternWithNormalization("\\A((980)\\d{2,2})\\Z");
            zipPattern10.setLengths(LENGTH_FIVE);
            // Netherlands full zip code pattern
            ZipPattern zipPattern11 = compileZipPatternWithNormalization(
                    "\\A([1-9]\\d{3,3}( )([A-R|T-Z][A-Z]|[S][B|C|E-R|T-Z]))\\Z", 4);
            // spaceIndex 4 marks the separator between the four digits and the two letters, so
            // rewriteZipTerm turns "1234AB" into "1234 AB" and "1234-AB". The list starts at 4, so
            // a bare four-digit prefix passes isZipCodeLengthValid, though isZipCode needs the
            // full form.
            zipPattern11.setLengths(Arrays.asList(4, 7));
            // Poland full zip code pattern
            ZipPattern zipPattern12 = compileZipPatternWithNormalization("\\A(\\d{2,2}( )\\d{3,3})\\Z", 2);
            // Length 5 is the joined form "00950" and 6 the separated "00-950"; with spaceIndex 2,
            // each is rewritten into the other two spellings.
            zipPattern12.setLengths(Arrays.asList(5, 6));
            // Portugal full zip code pattern
            ZipPattern zipPattern13 = compileZipPatternWithNormalization(
                    "\\A([1-9]\\d{3,3}( )\\d{3,3})\\Z", 4);
            // 4 admits the first block alone, 7 the joined form and 8 the separated form such as
            // "1000-001".
            zipPattern13.setLengths(Arrays.asList(4, 7, 8));
            // San marino full zip code pattern
            ZipPattern zipPattern14 = compileZipPatternWithNormalization("\\A((4789)[0-9])\\Z");
            zipPattern14.setLengths(LENGTH_FIVE);
            // Spain full zip code pattern
            ZipPattern zipPattern15 = compileZipPatternWithNormalization(
                    "\\A((0)[1-9]\\d{3,3}|[1-4]\\d{4,4}|(5)[0-2]\\d{3,3})\\Z");
            zipPattern15.setLengths(LENGTH_FIVE);
            // Switzerland full zip code pattern
            ZipPattern zipPattern16 = compileZipPatternWithNormalization("\\A([1-9]\\d{3,3})\\Z");
            zipPattern16.setLengths(LENGTH_FOUR);
            // Norway full zip code pattern
            ZipPattern zipPattern17 = compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            zipPattern17.setLengths(LENGTH_FOUR);
            // Sweden full zip code pattern
            ZipPattern zipPattern18 = compileZipPatternWithNormalization(
                    "\\A([1-2|5-8]\\d{2,2}( )\\d{2,2}|(3)[0-1|3-9][0-9]( )\\d{2,2}|(4)[0-7][0-9]( )\\d{2,2}|(9)[0-8][0-9]( )\\d{2,2})\\Z", 3);
            // The separator falls after three digits, so "11455" rewrites to "114 55" and
            // "114-55".
            zipPattern18.setLengths(Arrays.asList(5, 6));
            // Finland full zip code pattern
            ZipPattern zipPattern19 = compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            zipPattern19.setLengths(LENGTH_FIVE);
            // Greece full zip code pattern
            ZipPattern zipPattern20 = compileZipPatternWithNormalization(
                    "\\A(([1-7][0-9][0-9]( )[0-9][0-9]|(8)[0-5][0-9]( )[0-9][0-9]))\\Z", 3);
            zipPattern20.setLengths(Arrays.asList(5, 6));
            // Turkey full zip code pattern
            ZipPattern zipPattern21 = compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            zipPattern21.setLengths(LENGTH_FIVE);
            // Romania full zip code pattern
            ZipPattern zipPattern22 = compileZipPatternWithNormalization("\\A([0-9][0-8]\\d{4,4})\\Z");
            zipPattern22.setLengths(LENGTH_SIX);
            // Russia full zip code pattern
            ZipPattern zipPattern23 = compileZipPatternWithNormalization(
                    "\\A([1|6]\\d{5,5}|[2][0|1|3|4]\\d{4,4}|[3][0|4|5|6|8|9]\\d{4,4}|[4][0-6]\\d{4,4})\\Z");
            zipPattern23.setLengths(Arrays.asList(5, 6, 7));
            // Czech Republic full zip code pattern
            ZipPattern zipPattern24 = compileZipPatternWithNormalization(
                    "\\A([1,3,6,7][0-9][0-9]( )[0-9][0-9]|[2][2,5-9][0-9]( )[0-9][0-9]|[4][0-1,3-4,6-7][0-9]( )[0-9][0-9]|[5][0-1,3-9][0-9]( )[0-9][0-9])\\Z", 3);
            zipPattern24.setLengths(Arrays.asList(5, 6));
            // Montenegro full zip code pattern
            ZipPattern zipPattern25 = compileZipPatternWithNormalization("\\A((8)(1|4|5)\\d{3,3})\\Z");
            zipPattern25.setLengths(LENGTH_FIVE);
            // Gibraltar full zip code pattern
            ZipPattern zipPattern26 = compileZipPatternWithNormalization(
                    "\\A(GX11 1AA)|(GX111AA)|(GX11)|(GX11 1)|(GX111)\\Z");
            // A minimum of 4 lets the outward code "GX11" pass the length check on its own.
            zipPattern26.setLengths(LENGTH_FOUR);
            // Malta full zip code pattern
            ZipPattern zipPattern27 = compileZipPatternWithNormalization("\\A([A-Z]{3,3}( )\\d{4,4})\\Z", 3);
            // 3 admits the three letters alone, 7 the joined form and 8 the form with a separator
            // at spaceIndex 3.
            zipPattern27.setLengths(Arrays.asList(3, 7, 8));
            // Isle of Man full zip code pattern
            ZipPattern zipPattern28 = compileZipPatternWithNormalization(
                    "\\A((IM)[0-9]( )[0-9][A-Z][A-Z]|(IM)[0-9][0-9]( )[0-9][A-Z][A-Z])\\Z");
            // No spaceIndex, so there are no rewrites; the first entry 3 lets a short prefix such
            // as "IM1" through isZipCodeLengthValid.
            zipPattern28.setLengths(Arrays.asList(3, 6, 7));
            // Iceland full zip code pattern
            ZipPattern zipPattern29 = compileZipPatternWithNormalization("\\A[1-9]\\d{2,2}\\Z");
            zipPattern29.setLengths(Arrays.asList(3));
            // Andorra full zip code pattern
            ZipPattern zipPattern30 = compileZipPatternWithNormalization("\\A(AD[1-7][0-9][0-9])\\Z");
            zipPattern30.setLengths(LENGTH_FIVE);
            // Belarus full zip code pattern
            ZipPattern zipPattern31 = compileZipPatternWithNormalization(
                    "\\A((2)[0-3][0-9]\\d{3,3}|(24)[0-7]\\d{3,3})\\Z");
            zipPattern31.setLengths(LENGTH_SIX);
            // Hungary full zip code pattern
            ZipPattern zipPattern32 = compileZipPatternWithNormalization("\\A[1-9]\\d{3,3}\\Z");
            zipPattern32.setLengths(LENGTH_FOUR);
            // Slovakia full zip code pattern
            ZipPattern zipPattern33 = compileZipPatternWithNormalization("\\A((0|8|9)\\d{2,2}( )\\d{2,2})\\Z", 3);
            zipPattern33.setLengths(Arrays.asList(5, 6));
            // Croatia full zip code pattern
            ZipPattern zipPattern34 = compileZipPatternWithNormalization(
                    "\\A((HR)( ))?([1-5][0-9]( )[0-9][0-9][0-9])\\Z", 2);
            // spaceIndex 2 splits after the first two digits, so "10000" rewrites to "10 000" and
            // "10-000".
            zipPattern34.setLengths(Arrays.asList(5, 6));
            // Bulgaria full zip code pattern
            ZipPattern zipPattern35 = compileZipPatternWithNormalization("\\A[1-9]\\d{3,3}\\Z");
            zipPattern35.setLengths(LENGTH_FOUR);
            // Slovenia full zip code pattern
            ZipPattern zipPattern36 = compileZipPatternWithNormalization("\\A((SI)( ))?([1-9]\\d{3,3})\\Z");
            zipPattern36.setLengths(LENGTH_FOUR);
            // Serbia full zip code pattern
            ZipPattern zipPattern37 = compileZipPatternWithNormalization("\\A([1-3]\\d{4,4}|\\d{6,6})\\Z");
            zipPattern37.setLengths(Arrays.asList(5, 6));
            // Lithuania full zip code pattern
            ZipPattern zipPattern38 = compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            zipPattern38.setLengths(LENGTH_FIVE);
            // Latvia full zip code pattern
            ZipPattern zipPattern39 = compileZipPatternWithNormalization(
                    "\\A((LV)( ))?((1)[0-9][0-9][0-9]|(2)[0-1][0-9][0-9]|(3)[0-4][0-9][0-9]|(3)[6-9][0-9][0-9]|(4)"
                            + "[0-8][0-9][0-9]|(5)[0-4][0-9][0-9]|(5)[6-7][0-9][0-9])\\Z");
            zipPattern39.setLengths(LENGTH_FOUR);
            // Estonia full zip code pattern
            ZipPattern zipPattern40 = compileZipPatternWithNormalization("\\A([1-9][0-9][0-9][0-9][0-9])\\Z");
            zipPattern40.setLengths(LENGTH_FIVE);
            // Albania full zip code pattern
            ZipPattern zipPattern41 = compileZipPatternWithNormalization("\\A[1-9]\\d{3,3}\\Z");
            zipPattern41.setLengths(LENGTH_FOUR);
            // Former Yugoslav Republic of Macedonia full zip code pattern
            ZipPattern zipPattern42 = compileZipPatternWithNormalization("\\A((1|2|6|7)\\d{3,3})\\Z");
            zipPattern42.setLengths(LENGTH_FOUR);
            // Moldova full zip code pattern
            ZipPattern zipPattern43 = compileZipPatternWithNormalization("\\A([2-6]\\d{3,3}|(7)[0-7]\\d{2,2})\\Z");
            zipPattern43.setLengths(LENGTH_FOUR);
            // Ukraine full zip code pattern
            ZipPattern zipPattern44 = compileZipPatternWithNormalization(
                    "\\A(0[1-9][0-9][0-9][0-9]|1[0-9][0-9][0-9][0-9]|2[0-9][0-9][0-9][0-9]|3[0-9][0-9][0-9][0-9]|4[0-9][0-9][0-9][0-9]|5[0-9][0-9][0-9][0-9]|6[0-9][0-9][0-9][0-9]|7[0-9][0-9][0-9][0-9]|8[0-9][0-9][0-9][0-9]|9[0-9][0-9][0-9][0-9]|)\\Z");
            zipPattern44.setLengths(LENGTH_FIVE);
            // Bosnia Herzegovina full zip code pattern
            ZipPattern zipPattern45 = compileZipPatternWithNormalization(
                    "\\A(7[0-9][0-9][0-9][0-9]|80[0-9][0-9][0-9]|88[0-9][0-9][0-9]|89[0-9][0-9][0-9])\\Z");
            zipPattern45.setLengths(LENGTH_FIVE);
            // Cyprus full zip code pattern
            ZipPattern zipPattern46 = compileZipPatternWithNormalization("\\A([1-9][0-9][0-9][0-9])\\Z");
            zipPattern46.setLengths(LENGTH_FOUR);
            // Georgia full zip code pattern
            ZipPattern zipPattern47 = compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            zipPattern47.setLengths(LENGTH_FOUR);

            patternMap.put(ACCountry.GERMANY, zipPattern1);
            patternMap.put(ACCountry.ITALY, zipPattern2);
            // GB maps to the raw PATTERN_GB, which needs a real space. isZipCode bypasses this
            // entry through isGBZipCode, and getRewritedZipTerm finds no spaceIndex on it and gets
            // null.
            patternMap.put(ACCountry.GB, PATTERN_GB);
            patternMap.put(ACCountry.FRANCE, zipPattern3);
            patternMap.put(ACCountry.AUSTRIA, zipPattern4);
            patternMap.put(ACCountry.BELGIUM, zipPattern5);
            patternMap.put(ACCountry.DENMARK, zipPattern6);
            patternMap.put(ACCountry.VATICAN, zipPattern7);
            patternMap.put(ACCountry.LIECHTENSTEIN, zipPattern8);
            patternMap.put(ACCountry.LUXEMBOURG, zipPattern9);
            patternMap.put(ACCountry.MONACO, zipPattern10);
            patternMap.put(ACCountry.NETHERLANDS, zipPattern11);
            patternMap.put(ACCountry.POLAND, zipPattern12);
            patternMap.put(ACCountry.PORTUGAL, zipPattern13);
            patternMap.put(ACCountry.SAN_MARINO, zipPattern14);
            patternMap.put(ACCountry.SPAIN, zipPattern15);
            patternMap.put(ACCountry.SWITZERLAND, zipPattern16);
            patternMap.put(ACCountry.NORWAY, zipPattern17);
            patternMap.put(ACCountry.SWEDEN, zipPattern18);
            patternMap.put(ACCountry.FINLAND, zipPattern19);
            patternMap.put(ACCountry.GREECE, zipPattern20);
            // Turkey is also registered in the TR branch with the same five-digit pattern;
            // whichever of the two branches runs supplies it.
            patternMap.put(ACCountry.TURKEY, zipPattern21);
            patternMap.put(ACCountry.ROMANIA, zipPattern22);
            patternMap.put(ACCountry.RUSSIA, zipPattern23);
            patternMap.put(ACCountry.CZECH_REPUBLIC, zipPattern24);
            patternMap.put(ACCountry.MONTENEGRO, zipPattern25);
            patternMap.put(ACCountry.GIBRALTAR, zipPattern26);
            patternMap.put(ACCountry.MALTA, zipPattern27);
            patternMap.put(ACCountry.ISLE_OF_MAN, zipPattern28);
            patternMap.put(ACCountry.ICELAND, zipPattern29);
            patternMap.put(ACCountry.ANDORRA, zipPattern30);
            patternMap.put(ACCountry.BELARUS, zipPattern31);
            patternMap.put(ACCountry.HUNGARY, zipPattern32);
            patternMap.put(ACCountry.SLOVAKIA, zipPattern33);
            patternMap.put(ACCountry.CROATIA, zipPattern34);
            patternMap.put(ACCountry.BULGARIA, zipPattern35);
            patternMap.put(ACCountry.SLOVENIA, zipPattern36);
            patternMap.put(ACCountry.SERBIA, zipPattern37);
            patternMap.put(ACCountry.LITHUANIA, zipPattern38);
            patternMap.put(ACCountry.LATVIA, zipPattern39);
            patternMap.put(ACCountry.ESTONIA, zipPattern40);
            patternMap.put(ACCountry.ALBANIA, zipPattern41);
            patternMap.put(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA, zipPattern42);
            patternMap.put(ACCountry.MOLDOVA, zipPattern43);
            patternMap.put(ACCountry.UKRAINE, zipPattern44);
            patternMap.put(ACCountry.BOSNIA_HERZEGOVINA, zipPattern45);
            patternMap.put(ACCountry.CYPRUS, zipPattern46);
            patternMap.put(ACCountry.GEORGIA, zipPattern47);
        }
        else if (Region.is(Region.SA))
        {
            // Argentina full zip code pattern
            ZipPattern zipPattern1 = compileZipPatternWithNormalization("\\A([1-9]\\d{3,3})\\Z");
            zipPattern1.setLengths(LENGTH_FOUR);
            // Brazil full zip code pattern
            ZipPattern zipPattern2 = compileZipPatternWithNormalization("\\A\\d{5,5}( )\\d{3,3}\\Z", 5);
            // spaceIndex 5 puts the separator after five digits, so "01310100" becomes "01310 100"
            // and "01310-100"; the entry 5 lets the first block pass isZipCodeLengthValid alone.
            zipPattern2.setLengths(Arrays.asList(5, 8, 9));
            // Chile full zip code pattern
            ZipPattern zipPattern3 = compileZipPatternWithNormalization("\\A(\\d{7,7})\\Z");
            zipPattern3.setLengths(Arrays.asList(7));
            // Uruguay full zip code pattern
            ZipPattern zipPattern4 = compileZipPatternWithNormalization("\\A([1-9]\\d{4,4})\\Z");
            zipPattern4.setLengths(LENGTH_FIVE);
            // Colombia full zip code pattern
            ZipPattern zipPattern5 = compileZipPatternWithNormalization("\\A\\d{6,6}\\Z");
            zipPattern5.setLengths(LENGTH_SIX);
            // Venezuela full zip code pattern
            ZipPattern zipPattern6 = compileZipPatternWithNormalization(
                    "\\A([1-8]\\d{3,3}|[1-8]\\d{3,3}( )[A-Z])\\Z");
            // 4 is the bare digits and 6 the digits plus a separator and a trailing letter.
            zipPattern6.setLengths(Arrays.asList(4, 6));
            // Peru full zip code pattern
            ZipPattern zipPattern7 = compileZipPatternWithNormalization("\\A([A-Z]{2,2}( )\\d{4,4})\\Z", 2);
            // 2 admits the two letters alone; with spaceIndex 2, "AB1234" rewrites to "AB 1234"
            // and "AB-1234".
            zipPattern7.setLengths(Arrays.asList(2, 6, 7));

            patternMap.put(ACCountry.ARGENTINA, zipPattern1);
            patternMap.put(ACCountry.BRAZIL, zipPattern2);
            patternMap.put(ACCountry.CHILE, zipPattern3);
            patternMap.put(ACCountry.URUGUAY, zipPattern4);
            patternMap.put(ACCountry.COLOMBIA, zipPattern5);
            patternMap.put(ACCountry.VENEZUELA, zipPattern6);
            patternMap.put(ACCountry.PERU, zipPattern7);
        }
        else if (Region.is(Region.ANZ))
        {
            // Australia full zip code pattern
            ZipPattern zipPattern1 = compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            zipPattern1.setLengths(Arrays.asList(4));
            // New Zealand full zip code pattern
            ZipPattern zipPattern2 = compileZipPatternWithNormalization("\\A\\d{4,4}\\Z");
            // Same regex as Australia but a separate instance, so setting lengths on one never
            // affects the other.
            zipPattern2.setLengths(Arrays.asList(4));

            patternMap.put(ACCountry.AUSTRALIA, zipPattern1);
            patternMap.put(ACCountry.NEW_ZEALAND, zipPattern2);
        }
        else if (Region.is(Region.TR))
        {
            // Turkey full zip code pattern
            ZipPattern zipPattern = compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            zipPattern.setLengths(Arrays.asList(5));
            patternMap.put(ACCountry.TURKEY, zipPattern);
        }
        else if (Region.is(Region.AF))
        {
            // Egypt full zip code pattern
            ZipPattern zipPattern1 = compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            zipPattern1.setLengths(Arrays.asList(5));

            // South Africa full zip code pattern
            ZipPattern zipPattern2 = compileZipPatternWithNormalization(
                    "\\A(1[0-9][0-9][0-9]|2[0-9][0-9][0-9]|3[0-9][0-9][0-9]|4[0-9][0-9][0-9]|5[0-9][0-9][0-9]|6[0-9][0-9][0-9]|7[0-9][0-9][0-9]|8[0-9][0-9][0-9]|9[3-9][0-9][0-9]|)\\Z");
            zipPattern2.setLengths(Arrays.asList(4));

            patternMap.put(ACCountry.EGYPT, zipPattern1);
            patternMap.put(ACCountry.SOUTH_AFRICA, zipPattern2);
        }
        else if (Region.is(Region.MEA))
        {
            // SAUDI_ARABIA full zip code pattern
            ZipPattern zipPattern1 = compileZipPatternWithNormalization(
                    "\\A([1-8]\\d{4,4}|[1-8]\\d{4,4}( )\\d{4,4})\\Z");
            // No lengths are set, so isZipCodeLengthValid accepts a key of any length for Saudi
            // Arabia, and with no spaceIndex no rewrites are produced.
            patternMap.put(ACCountry.SAUDI_ARABIA, zipPattern1);
        }
        else if (Region.is(Region.IL))
        {
            // Israel full zip code pattern
            ZipPattern zipPattern1 = compileZipPatternWithNormalization("\\A\\d{5,5}\\Z");
            zipPattern1.setLengths(LENGTH_FIVE);

            patternMap.put(ACCountry.ISRAEL, zipPattern1);
        }
    }

    /**
     * Returns the other spellings of indexKey under the country's pattern. An empty list means the
     * country is null or has no pattern in the active region. When a pattern exists but has no
     * spaceIndex or the key is too short, the null from rewriteZipTerm is returned as is, so
     * callers must handle both empty and null.
     */
    public static List<String> getRewritedZipTerm(String indexKey, ACCountry country)
    {
        if (country != null)
        {
            ZipPattern zipPattern = patternMap.get(country);
            if (zipPattern != null)
            {
                return zipPattern.rewriteZipTerm(indexKey);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Builds a ZipPattern whose "( )" groups become optional separators; every pattern except the
     * three GB ones is built this way.
     */
    public static ZipPattern compileZipPatternWithNormalization(String regex)
    {
        return new ZipPattern(regex);
    }

    /**
     * Also records where the separator falls; only patterns built through this overload get
     * spellings from rewriteZipTerm.
     */
    public static ZipPattern compileZipPatternWithNormalization(String regex, int spaceIndex)
    {
        return new ZipPattern(regex, spaceIndex);
    }

    /**
     * Compiles regex as written, so "( )" stays a literal single space; the GB checks therefore
     * insert the space into unspaced input themselves before matching.
     */
    public static ZipPattern compileZipPattern(String regex)
    {
        return new ZipPattern(Pattern.compile(regex));
    }

    /**
     * Rejects search keys too short to be a postal code. For countries other than GB and Canada,
     * the first entry of the pattern's lengths is the minimum: for the Netherlands (4, 7), "123"
     * fails and "1234" passes. A null country, a country with no pattern, or a pattern without
     * lengths yields true; searchKey must be non-null.
     */
    public static boolean isZipCodeLengthValid(String searchKey, ACCountry country)
    {
        if (ACCountry.GB.equals(country) || ACCountry.CANADA.equals(country))
        {
            // One character is too short for any GB or Canadian form, while two characters, such
            // as an outward code like "M1", pass.
            if (searchKey.length() < 2)
            {
                return false;
            }
        }
        else
        {
            ZipPattern pattern = patternMap.get(country);
            // Takes the first list element rather than computing a minimum; every list set in the
            // static block is written in ascending order, so the first element is the smallest.
            if (pattern != null && CollectionUtils.isNotEmpty(pattern.lengths)
                    && searchKey.length() < pattern.lengths.iterator().next())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * GB and Canada use dedicated checks that also accept partial codes and work in every region;
     * other countries need an entry in patternMap. zipPrefix must be non-null.
     */
    public static boolean isZipCode(String zipPrefix, ACCountry country)
    {
        if (ACCountry.GB.equals(country))
        {
            return isGBZipCode(zipPrefix);
        }
        if (ACCountry.CANADA.equals(country))
        {
            return isCAZipCode(zipPrefix);
        }

        ZipPattern pattern = patternMap.get(country);

        // Uppercasing lets "1234ab" match the Netherlands pattern, and matches() requires the
        // entire string to fit; a country without a pattern gives false.
        return pattern != null ? pattern.pattern.matcher(zipPrefix.toUpperCase()).matches() : false;
    }

    // Determine if the input is in zip code format
    public static boolean isCAZipCode(String input)
    {
        // Canada zip code format is case-insensitive.
        String zipCode = input.toUpperCase();

        // Tries the full code first, such as "j5v 3v7" once uppercased, then the three-character
        // prefix such as "J5V"; anything in between, like "J5V3", fails both.
        if (PATTERN_CA.pattern.matcher(zipCode).matches())
        {
            return true;
        }

        if (PATTERN_CA_2.pattern.matcher(zipCode).matches())
        {
            return true;
        }

        return false;
    }

    // Determine if the input is in zip code format
    public static boolean isGBZipCode(String input)
    {
        // UK zip code format is case-insensitive.
        String zipCode = input.toUpperCase();

        // Four tests run in turn: the full code with one space ("SW1A 1AA"), the outward code plus
        // the inward digit ("SW1A 1"), the outward code alone ("SW1A"), then this exact spelling,
        // which PATTERN_GB only accepts with a space.
        if (PATTERN_GB.pattern.matcher(zipCode).matches())
        {
            return true;
        }

        if (PATTERN_GB_2.pattern.matcher(zipCode).matches())
        {
            return true;
        }

        if (PATTERN_GB_3.pattern.matcher(zipCode).matches())
        {
            return true;
        }

        if (zipCode.equals("SANTA1"))
        {
            return true;
        }

        // Last resort for unspaced full codes: "SW1A1AA" becomes "SW1A 1AA" and is matched against
        // PATTERN_GB. normalizeGBZipCode gives null when a space is present or the length is
        // outside 5 to 7, and the result is then false.
        String normalizedZipCode = normalizeGBZipCode(zipCode);
        if (normalizedZipCode != null)
        {
            return PATTERN_GB.pattern.matcher(normalizedZipCode).matches();
        }

        return false;
    }

    /**
     * @param input
     *            input zip code term
     * @return true if it has a single character after its blank and matches the partial zip code pattern
     *         PATTERN_GB_2, which is an invalid postcode format of UK across different region.
     */
    public static boolean isInValidGBZipCodeAcrossRegion(String input)
    {
        String zipCode = input.trim().toUpperCase();

        int blankIdx = zipCode.indexOf(' ');
        // After trimming and uppercasing, the first space must be the second-to-last character,
        // leaving one character after it: "SW1A 0" (space at 4, length 6) goes on to PATTERN_GB_2
        // and returns true, while "SW1A 0AA" returns false without a regex test.
        if (blankIdx != -1 && blankIdx == zipCode.length() - 2)
        {
            return PATTERN_GB_2.pattern.matcher(zipCode).matches();
        }

        return false;
    }

    /**
     * Determine if the input is in valid UK zip code format across different region.
     */
    public static boolean isValidGBZipCodeAcrossRegion(String input)
    {
        String zipCode = input.trim().toUpperCase();

        // Five characters or fewer after trimming are rejected, so outward codes and partial codes
        // never pass; "M1 1AA" with six is the shortest that can.
        if (zipCode.length() <= 5)
        {
            return false;
        }

        // With a space, the space must sit four from the end: "M1 1AA" has its space at 2 = 6 - 4
        // and the digit '1' at 3, then matches PATTERN_GB.
        int blankIdx = zipCode.indexOf(' ');
        if (blankIdx != -1)
        {
            // Only an inward code of digit plus two letters after the blank is accepted
            if (blankIdx == zipCode.length() - 4)
            {
                if (Character.isDigit(zipCode.charAt(zipCode.length() - 3)))
                {
                    if (PATTERN_GB.pattern.matcher(zipCode).matches())
                    {
                        return true;
                    }

                    if (zipCode.equals("SANTA1"))
                    {
                        return true;
                    }
                }
            }

            // Spaced input that fails these checks is rejected without normalization, which only
            // handles unspaced input anyway.
            return false;
        }

        // Unspaced input is split before its last three characters, so "M11AA" becomes "M1 1AA"
        // and is checked against PATTERN_GB.
        String normalizedZipCode = normalizeGBZipCode(zipCode);
        if (normalizedZipCode != null)
        {
            return PATTERN_GB.pattern.matcher(normalizedZipCode).matches();
        }

        return false;
    }

    /**
     * Inserts one space before the final three characters of an unspaced code. Returns null when
     * the trimmed input already has a space, its length is outside 5 to 7, or the third-from-last
     * character is not a digit: "W1A0AX" gives "W1A 0AX" while "SW1AAA" gives null. Case is left
     * unchanged, so callers uppercase first; input must be non-null.
     */
    public static String normalizeGBZipCode(String input)
    {
        String zipCode = input.trim();

        if (zipCode.indexOf(' ') == -1)
        {
            // Normalize SW1A1AA to SW1A 1AA
            int length = zipCode.length();
            if (length >= 5 && length <= 7)
            {
                if (Character.isDigit(zipCode.charAt(zipCode.length() - 3)))
                {
                    return zipCode.substring(0, zipCode.length() - 3) + " "
                            + zipCode.substring(zipCode.length() - 3);
                }
            }
        }

        return null;
    }

    /**
     * Tells whether country is one of the two in SPECIAL_ZIP_COUNTRY, GB and Canada; null gives
     * false.
     */
    public static boolean isSpecialZipCountry(ACCountry country)
    {
        if (country != null)
        {
            return SPECIAL_ZIP_COUNTRY.contains(country);
        }

        return false;
    }

    /**
     * Holds one compiled country regex with the optional data the outer methods read: lengths,
     * whose first entry is the minimum used by isZipCodeLengthValid, and spaceIndex, the separator
     * position used by rewriteZipTerm. The fields are package-visible and read directly by the
     * outer class.
     */
    public static class ZipPattern
    {
        Pattern pattern;

        /**
         * Stays null for patterns never given setLengths, such as Saudi Arabia and the GB
         * patterns; isZipCodeLengthValid treats null or empty as no minimum.
         */
        List<Integer> lengths;

        /**
         * -1 means no separator position, and rewriteZipTerm then returns null.
         */
        int spaceIndex = -1;

        public ZipPattern(Pattern pattern)
        {
            this.pattern = pattern;
        }

        /**
         * With "( )" swapped for NORMALIZED_SPACE, the Poland regex "\A(\d{2,2}( )\d{3,3})\Z"
         * accepts "00 950", "00-950" and "00950".
         */
        public ZipPattern(String regex)
        {
            regex = regex.replace("( )", NORMALIZED_SPACE);
            this.pattern = Pattern.compile(regex);
        }

        public ZipPattern(String regex, int spaceIndex)
        {
            this(regex);
            // Set after the delegated constructor has compiled the normalized regex; a pattern
            // built without this constructor keeps -1.
            this.spaceIndex = spaceIndex;
        }

        public List<Integer> getLengths()
        {
            return lengths;
        }

        public void setLengths(List<Integer> lengths)
        {
            // Keeps the reference it is given, so the shared LENGTH_* lists end up held by many
            // patterns at once.
            this.lengths = lengths;
        }

        /**
         * Produces the two spellings of term other than its current one, judged only by the
         * character at spaceIndex; the term is neither uppercased nor checked against the regex.
         * Returns null when spaceIndex is -1 or term has no more than spaceIndex + 1 characters:
         * for Poland (index 2), "009" gives null.
         */
        public List<String> rewriteZipTerm(String term)
        {
            if (spaceIndex != -1 && term.length() > spaceIndex + 1)
            {
                List<String> rewritedTerms = new ArrayList<>();
                if (term.charAt(spaceIndex) == ' ')
                {
                    // A space at the index yields the hyphen and joined forms, so "00 950" gives
                    // "00-950" and "00950".
                    rewritedTerms.add(term.substring(0, spaceIndex) + '-' + term.substring(spaceIndex + 1));
                    rewritedTerms.add(term.substring(0, spaceIndex) + term.substring(spaceIndex + 1));
                }
                else if (term.charAt(spaceIndex) == '-')
                {
                    // A hyphen yields the space and joined forms, so "00-950" gives "00 950" and
                    // "00950".
                    rewritedTerms.add(term.substring(0, spaceIndex) + ' ' + term.substring(spaceIndex + 1));
                    rewritedTerms.add(term.substring(0, spaceIndex) + term.substring(spaceIndex + 1));
                }
                else
                {
                    // With no separator, the character at spaceIndex starts the second block, so
                    // the separator goes in before it: "00950" gives "00 950" and "00-950".
                    rewritedTerms.add(term.substring(0, spaceIndex) + ' ' + term.substring(spaceIndex));
                    rewritedTerms.add(term.substring(0, spaceIndex) + '-' + term.substring(spaceIndex));
                }

                return rewritedTerms;
            }

            return null;
        }
    }
}

/*
 * Scores how well the street types of two standardized streets agree. It does this by classifying
 * each street's prefix and suffix type and looking the four results up in a static table.
 * calculateScore classifies std1 and std2 with parsePrefixType and parseSuffixType, which consult
 * the region's knowledge repository through StdCacheManager. It then builds a
 * StreetComponentMatchPair ordered as std1 prefix, std1 suffix, std2 prefix, std2 suffix, and
 * hands both streets to the ComponentScorer stored under that key. The table is filled once in the
 * static initializer and shared by every instance; a combination with no entry scores 0. Because
 * the key is ordered, swapping the two streets can select a different entry and a different score.
 */
package com.fenvovel.onboard.search.address.score.street;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

import java.util.HashMap;
import java.util.Map;

import static com.fenvovel.onboard.search.address.score.street.StreetScoreComponent.*;

/**
 * Instances have no fields of their own, so every instance gives the same result for the same
 * inputs. The JVM runs the static initializer below before the first instance exists, so the table
 * is complete by the first calculateScore call.
 */
public class StreetTypeScorer {

    /**
     * Maps an ordered four-slot classification to the scorer for that pattern. Lookup relies on
     * StreetComponentMatchPair's equals and hashCode, so two keys built from the same four values
     * must compare equal. The map is static and not final, and HashMap keeps only the last value
     * put for a key, so a repeated key further down would silently replace an earlier entry.
     */
    private static Map<StreetComponentMatchPair, ComponentScorer> factorMap = new HashMap<>();

    static {
        // Std1 has only a weak suffix and std2 has no type at all; this entry is built with 0.20.
        // The reversed order, keyed (PT_MISS, ST_MISS | PT_MISS, ST_WEAK), is built with 0.23, so
        // which street is passed as std1 changes the result.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.20f)
        );
        // Both streets are route numbers without a suffix type. PTR2PTRScorer gets no constructor
        // arguments, so its result comes from the two Street objects handed to calcScore, not from
        // a number in this table.
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_ROUTE, ST_MISS),
                new PTR2PTRScorer()
        );
        // Std1's only type is a prefix and std2's only type is a suffix. The arguments are std1's
        // prefix class, then std2's suffix class, then 0.35. In this table every ST2STScorer
        // pairing a std1 prefix with a std2 suffix is built with 0.35, every suffix-to-prefix one
        // with 0.40, and every same-slot one (prefix with prefix, suffix with suffix) with 1.0.
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_MISS, ST_STRONG),
                new ST2STScorer(PT_WEAK, ST_STRONG, 0.35f)
        );
        // STD2STDScorer receives the same four classes as its key, in key order, so the scorer
        // knows the pattern as well as the streets.
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_WEAK, ST_STRONG, PT_STRONG, ST_STRONG)
        );
        // A weak suffix against a route number is built with 0.0. Most entries pairing a
        // route-number street with a non-route street use 0.0. The exceptions are route numbers
        // against a street with no type at all, built with 0.17, 0.24, 0.46 and 0.25.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        // An untyped std1 against a std2 whose suffix splits into two types is built with 0.41,
        // while the reversed order, keyed (PT_MISS, ST_DOUBLE | PT_MISS, ST_MISS), uses 0.02.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_MISS, ST_DOUBLE),
                new ComponentScorer(0.41f)
        );
        // An untyped std1 against a std2 with only a strong prefix is built with 0.49, while the
        // reversed order, keyed (PT_STRONG, ST_MISS | PT_MISS, ST_MISS), uses 0.30.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_STRONG, ST_MISS),
                new ComponentScorer(0.49f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_MISS, ST_DOUBLE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_STRONG, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_WEAK, ST_WEAK),
                new STD2STDScorer(PT_MISS, ST_WEAK, PT_WEAK, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_STRONG, ST_MISS),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_STRONG, ST_MISS)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_WEAK, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_STRONG, ST_MISS),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_STRONG, ST_MISS)
        );
        // A PT_DOUBLE std1 against an untyped std2 is built with 0.03; the reversed order, keyed
        // (PT_MISS, ST_MISS | PT_DOUBLE, ST_MISS), uses 0.06.
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.03f)
        );
        // Both streets are typed but differ in strength on both slots; this order uses 0.01, while
        // the reverse, keyed (PT_STRONG, ST_STRONG | PT_WEAK, ST_WEAK), uses 0.001.
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_STRONG, ST_STRONG),
                new ComponentScorer(0.01f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        // The arguments follow the key order: std1's suffix type, then std2's prefix type. This
        // cross-slot entry uses 0.40, while its mirror, keyed (PT_WEAK, ST_MISS | PT_MISS,
        // ST_STRONG), uses 0.35.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_WEAK, ST_MISS),
                new ST2STScorer(ST_STRONG, PT_WEAK, 0.40f)
        );
        // Near-zero values such as 0.005, 0.004 and 0.001 are distinct from the many exact 0.0
        // entries, so changing either group alters how these mixed patterns rank against each
        // other.
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_WEAK, ST_STRONG),
                new ComponentScorer(0.005f)
        );
        // Both route numbers carry a suffix. Each of the four route-to-route patterns (with or
        // without a suffix on each side) has its own argument-less scorer: PTR2PTRScorer,
        // PTRSTR2PTRSTRScorer, PTRSTR2PTRScorer and PTR2PTRSTRScorer.
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_ROUTE, ST_ROUTE),
                new PTRSTR2PTRSTRScorer()
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_MISS, ST_WEAK),
                new ComponentScorer(0.004f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        // The reverse of the 0.01 entry above: full strong types in std1 against full weak types
        // in std2 is built with 0.001.
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_WEAK, ST_WEAK),
                new ComponentScorer(0.001f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_MISS, ST_DOUBLE),
                new ComponentScorer(0.0f)
        );
        // A double suffix in std1 against a single weak suffix in std2; DST2SSTScorer gets std2's
        // single class. The reversed order, keyed (PT_MISS, ST_WEAK | PT_MISS, ST_DOUBLE), uses
        // SST2DSTScorer with the same ST_WEAK and 1.0.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_MISS, ST_WEAK),
                new DST2SSTScorer(ST_WEAK, 1.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        // The branch is evaluated once, at class initialization, using whatever Region.is reports
        // then; a later change of region does not alter this entry. Two streets with no prefix or
        // suffix type get a scorer built with 1.0 outside CN and 0.0 in CN.
        if (!Region.is(Region.CN)) {
            factorMap.put(
                    new StreetComponentMatchPair(PT_MISS, ST_MISS,
                            PT_MISS, ST_MISS),
                    new ComponentScorer(1.0f)
            );
        } else {
            factorMap.put(
                    new StreetComponentMatchPair(PT_MISS, ST_MISS,
                            PT_MISS, ST_MISS),
                    new ComponentScorer(0.0f)
            );
        }
        // Single suffix against double suffix is built with 1.0 here and for ST_STRONG below. A
        // single prefix against a double suffix uses 0.35 (the PT_WEAK and PT_STRONG SST2DSTScorer
        // entries).
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_MISS, ST_DOUBLE),
                new SST2DSTScorer(ST_WEAK, 1.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_MISS, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_STRONG, ST_MISS),
                new ComponentScorer(0.08f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_MISS, ST_STRONG, PT_STRONG, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_STRONG, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        // The low-scoring direction of the 0.41 pair: double suffix in std1 against nothing in
        // std2.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.02f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_STRONG, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_WEAK, ST_STRONG, PT_STRONG, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_MISS, ST_WEAK),
                new ST2STScorer(ST_WEAK, ST_WEAK, 1.0f)
        );
        // SST2DSTScorer is given std1's single class; with a prefix class the constant is 0.35, as
        // with PT_STRONG further down.
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_MISS, ST_DOUBLE),
                new SST2DSTScorer(PT_WEAK, 0.35f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_WEAK, ST_WEAK),
                new ComponentScorer(0.00f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_WEAK, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        // The mirror of the later PT_ROUTE, ST_MISS | PT_ROUTE, ST_ROUTE entry; each direction has
        // its own scorer class.
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_ROUTE, ST_MISS),
                new PTRSTR2PTRScorer()
        );
        // Strong prefix and strong suffix against an untyped std2 is built with 0.23; the reverse
        // order uses 0.26.
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.23f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_MISS, ST_STRONG),
                new ComponentScorer(0.004f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.005f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_WEAK, ST_MISS),
                new ComponentScorer(0.00f)
        );
        // DST2SSTScorer with std2's single suffix class uses 1.0. With a single prefix class in
        // std2 (PT_STRONG, PT_WEAK entries), it uses 0.40 instead.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_MISS, ST_STRONG),
                new DST2SSTScorer(ST_STRONG, 1.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_WEAK, ST_MISS),
                new ComponentScorer(0.00f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_STRONG, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        // An untyped std1 against weak prefix plus strong suffix is built with 0.21; the reverse,
        // keyed (PT_WEAK, ST_STRONG | PT_MISS, ST_MISS), uses 0.12.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_WEAK, ST_STRONG),
                new ComponentScorer(0.21f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_STRONG, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_STRONG, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_WEAK, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_MISS, ST_WEAK),
                new ComponentScorer(0.00f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.16f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_MISS, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_MISS, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_STRONG, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_MISS, ST_STRONG, PT_STRONG, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_MISS, ST_WEAK),
                new ST2STScorer(PT_WEAK, ST_WEAK, 0.35f)
        );
        // Both streets have a double suffix; DST2DSTScorer takes no arguments and works only from
        // the streets. The PT_DOUBLE counterpart is DPT2DPTScorer further down.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_MISS, ST_DOUBLE),
                new DST2DSTScorer()
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_WEAK, ST_WEAK),
                new ComponentScorer(0.08f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_STRONG, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.12f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_WEAK, ST_STRONG),
                new STD2STDScorer(PT_MISS, ST_STRONG, PT_WEAK, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_STRONG, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_WEAK, ST_WEAK),
                new STD2STDScorer(PT_WEAK, ST_STRONG, PT_WEAK, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_MISS, ST_DOUBLE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_MISS, PT_STRONG, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_MISS, ST_STRONG),
                new STD2STDScorer(PT_WEAK, ST_STRONG, PT_MISS, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_WEAK, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_STRONG, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        // Weak suffix against strong suffix goes to ST2STScorer with 1.0. The reversed order,
        // keyed (PT_MISS, ST_STRONG | PT_MISS, ST_WEAK), is a plain entry built with 0.22, so
        // order decides which scorer runs.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_MISS, ST_STRONG),
                new ST2STScorer(ST_WEAK, ST_STRONG, 1.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_STRONG, ST_MISS),
                new ComponentScorer(0.0f)
        );
        // Same-slot prefix pair: std1's prefix class, std2's prefix class, 1.0.
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_STRONG, ST_MISS),
                new ST2STScorer(PT_WEAK, PT_STRONG, 1.0f)
        );
        // Strong suffix only against an untyped std2 is built with 0.30; the reverse uses 0.63.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.30f)
        );
        // Double suffix against a single strong prefix: the single class is a prefix, so the
        // constant is 0.40 rather than 1.0.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_STRONG, ST_MISS),
                new DST2SSTScorer(PT_STRONG, 0.40f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_MISS, ST_WEAK),
                new ST2STScorer(PT_STRONG, ST_WEAK, 0.35f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.30f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_WEAK, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_WEAK, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_WEAK, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_WEAK, ST_STRONG),
                new STD2STDScorer(PT_WEAK, ST_STRONG, PT_WEAK, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.06f)
        );
        // Two streets each with only a strong prefix form a same-slot pair, built with 1.0.
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_STRONG, ST_MISS),
                new ST2STScorer(PT_STRONG, PT_STRONG, 1.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_WEAK, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.17f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_MISS, ST_WEAK),
                new ComponentScorer(0.23f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_MISS, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_WEAK, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        // Suffix-to-prefix cross pair: std1's suffix class first, then std2's prefix class, with
        // 0.40.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_STRONG, ST_MISS),
                new ST2STScorer(ST_STRONG, PT_STRONG, 0.40f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_WEAK, ST_MISS),
                new ST2STScorer(PT_WEAK, PT_WEAK, 1.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_MISS, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_MISS, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_MISS, ST_DOUBLE),
                new ComponentScorer(0.0f)
        );
        // An untyped std1 against strong prefix plus weak suffix is built with 0.14; the reverse
        // uses 0.16.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_STRONG, ST_WEAK),
                new ComponentScorer(0.14f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_WEAK, ST_WEAK, PT_STRONG, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_MISS, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_MISS, ST_DOUBLE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_STRONG, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_MISS, ST_STRONG),
                new ST2STScorer(PT_STRONG, ST_STRONG, 0.35f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_WEAK, ST_WEAK),
                new STD2STDScorer(PT_WEAK, ST_WEAK, PT_WEAK, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_MISS, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_MISS, PT_STRONG, ST_WEAK)
        );
        // Single strong prefix against a double suffix uses 0.35, matching the PT_WEAK
        // SST2DSTScorer entry.
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_MISS, ST_DOUBLE),
                new SST2DSTScorer(PT_STRONG, 0.35f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_STRONG, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        // Single strong suffix against a double suffix uses 1.0, matching the ST_WEAK entry.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_MISS, ST_DOUBLE),
                new SST2DSTScorer(ST_STRONG, 1.0f)
        );
        // An untyped std1 against a strong-suffix-only std2 is built with 0.63. This is the
        // highest constant in the table apart from the region-dependent 1.0, and more than double
        // the 0.30 used for the reverse order.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_MISS, ST_STRONG),
                new ComponentScorer(0.63f)
        );
        // A route number with a suffix against an untyped std2 is built with 0.24; the reverse
        // uses 0.25.
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.24f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_WEAK, ST_WEAK),
                new ComponentScorer(0.06f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_STRONG, ST_STRONG),
                new ComponentScorer(0.26f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_WEAK, ST_STRONG),
                new STD2STDScorer(PT_WEAK, ST_MISS, PT_WEAK, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_STRONG, ST_STRONG),
                new ComponentScorer(0.06f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_WEAK, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_WEAK, ST_STRONG),
                new STD2STDScorer(PT_WEAK, ST_WEAK, PT_WEAK, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_MISS, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        // The reverse of the PTRSTR2PTRScorer entry: std1 is a route without a suffix, std2 a
        // route with one.
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_ROUTE, ST_ROUTE),
                new PTR2PTRSTRScorer()
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_MISS, ST_WEAK, PT_STRONG, ST_WEAK)
        );
        // Both streets have a double prefix; DPT2DPTScorer gets no arguments.
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_DOUBLE, ST_MISS),
                new DPT2DPTScorer()
        );

        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        // Reverse of the ST2STScorer(ST_WEAK, ST_STRONG, 1.0f) entry, but here a plain entry built
        // with 0.22.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_MISS, ST_WEAK),
                new ComponentScorer(0.22f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_WEAK, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.12f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_STRONG, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        // An untyped std1 against a route number without suffix is built with 0.46; the reverse
        // uses 0.17.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.46f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE,
                        PT_WEAK, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        // Same-slot prefix pair of differing strength still uses 1.0.
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_MISS,
                        PT_WEAK, ST_MISS),
                new ST2STScorer(PT_STRONG, PT_WEAK, 1.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_MISS, ST_WEAK),
                new STD2STDScorer(PT_WEAK, ST_WEAK, PT_MISS, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_WEAK, ST_WEAK),
                new STD2STDScorer(PT_WEAK, ST_MISS, PT_WEAK, ST_WEAK)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_MISS, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_STRONG, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_ROUTE, ST_ROUTE),
                new ComponentScorer(0.25f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_WEAK, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_WEAK, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_WEAK, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_WEAK, ST_STRONG)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_STRONG,
                        PT_STRONG, ST_MISS),
                new STD2STDScorer(PT_WEAK, ST_STRONG, PT_STRONG, ST_MISS)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_WEAK, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_MISS, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_MISS, ST_STRONG)
        );
        // Double suffix against a single weak prefix uses 0.4, the same as the PT_STRONG
        // DST2SSTScorer entry.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_WEAK, ST_MISS),
                new DST2SSTScorer(PT_WEAK, 0.4f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_DOUBLE, ST_MISS,
                        PT_MISS, ST_DOUBLE),
                new ComponentScorer(0.0f)
        );
        // A weak-prefix-only std1 against an untyped std2 is built with 0.25; the reverse uses
        // 0.38.
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_MISS,
                        PT_MISS, ST_MISS),
                new ComponentScorer(0.25f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_MISS, ST_STRONG),
                new ST2STScorer(ST_STRONG, ST_STRONG, 1.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_MISS, ST_DOUBLE),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_WEAK, ST_WEAK,
                        PT_WEAK, ST_MISS),
                new STD2STDScorer(PT_WEAK, ST_WEAK, PT_WEAK, ST_MISS)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_STRONG, ST_STRONG),
                new ComponentScorer(0.0f)
        );
        // Suffix-to-prefix cross pair with a weak suffix uses 0.40, as do the other
        // suffix-to-prefix ST2STScorer entries.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_WEAK, ST_MISS),
                new ST2STScorer(ST_WEAK, PT_WEAK, 0.40f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_STRONG,
                        PT_ROUTE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_WEAK,
                        PT_STRONG, ST_MISS),
                new ST2STScorer(ST_WEAK, PT_STRONG, 0.40f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_ROUTE, ST_MISS,
                        PT_STRONG, ST_WEAK),
                new ComponentScorer(0.0f)
        );
        // An untyped std1 against weak prefix plus weak suffix is built with 0.18; the reverse
        // uses 0.12.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_WEAK, ST_WEAK),
                new ComponentScorer(0.18f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_STRONG,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_STRONG, ST_WEAK,
                        PT_WEAK, ST_MISS),
                new ComponentScorer(0.0f)
        );
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_MISS,
                        PT_WEAK, ST_MISS),
                new ComponentScorer(0.38f)
        );
        // Double suffix in std1 against double prefix in std2 is built with 0.0, as is the reverse
        // order.
        factorMap.put(
                new StreetComponentMatchPair(PT_MISS, ST_DOUBLE,
                        PT_DOUBLE, ST_MISS),
                new ComponentScorer(0.0f)
        );
    }

    /**
     * The same country and language are used to classify both streets, so both are judged against
     * one region cache and knowledge repository. The four parse calls each go through
     * StdCacheManager, and a multi-word suffix check adds a full re-standardization. Example: std1
     * with no prefix and a strong-root suffix, std2 with neither, gives key (PT_MISS, ST_STRONG,
     * PT_MISS, ST_MISS), which selects the entry built with 0.30.
     */
    public float calculateScore(ACCountry country, ACLanguage language, Street std1, Street std2) {
        // The slot order here must match the order used when building the table keys, or lookups
        // will hit the mirrored entry or none.
        StreetComponentMatchPair key = new StreetComponentMatchPair(
                parsePrefixType(country, language, std1), parseSuffixType(country, language, std1),
                parsePrefixType(country, language, std2), parseSuffixType(country, language, std2)
        );
        ComponentScorer factor = factorMap.get(key);
        if (factor == null) {
            // A combination not put in the table yields 0 without calling any scorer.
            return 0;
        }
        // The scorer receives the original streets, not just their classes, so specialised scorers
        // can compare the actual type values.
        return factor.calcScore(country, language, std1, std2);
    }

    /**
     * The emptiness test runs before the route test, so a route-number street without a prefix
     * type is PT_MISS, not PT_ROUTE. Route prefixes are classified before the strong-root lookup,
     * so they never reach the knowledge repository.
     */
    private StreetScoreComponent parsePrefixType(ACCountry country, ACLanguage language, Street std) {
        if (std.getPrefixStreetType().isEmpty()) {
            return PT_MISS;
        }
        if (std.isRouteNumber()) {
            return PT_ROUTE;
        }
        // Any non-empty, non-route prefix counts as strong only if the region's knowledge
        // repository returns a non-null strong root for it; otherwise it falls through to PT_WEAK.
        if (StdCacheManager.getRegionCache(country, language).getStandardizer().getKnowledgeRepository()
                .getStreetStrongRoot(std.getPrefixStreetType()) != null) {
            return PT_STRONG;
        }
        return PT_WEAK;
    }

    /**
     * Unlike the prefix, the route test comes first here. A route-number street always gets
     * ST_ROUTE or ST_MISS depending on whether its suffix is empty, and never reaches the double
     * or strength tests.
     */
    private StreetScoreComponent parseSuffixType(ACCountry country, ACLanguage language, Street std) {
        if (std.isRouteNumber()) {
            if (!std.getSuffixStreetType().isEmpty()) {
                return ST_ROUTE;
            } else {
                return ST_MISS;
            }
        }
        if (std.getSuffixStreetType().isEmpty()) {
            return ST_MISS;
        }
        // a multi-word body that itself standardizes with a suffix type means two suffix types
        if (std.getBody().indexOf(" ") > 0 && !StdCacheManager.getRegionCache(country, language).
                getStdStreet(std.getBody(),
                std.isRouteNumber()).getSuffixStreetType()
                .isEmpty()) {
            // indexOf(" ") > 0 needs a space after the first character: "Old Mill" gives 3 and is
            // re-standardized, while "Mill" gives -1 and " Mill" gives 0, and both skip it.
            // isRouteNumber() is always false at this point because route streets returned above.
            // The test runs before the strong-root lookup, so a strong suffix still yields
            // ST_DOUBLE when the body carries its own suffix.
            return ST_DOUBLE;
        }
        // Same strong-root rule as for prefixes, applied to the suffix after the double-type test
        // has failed.
        if (StdCacheManager.getRegionCache(country, language).getStandardizer().getKnowledgeRepository()
                .getStreetStrongRoot(std.getSuffixStreetType()) != null) {
            return ST_STRONG;
        }
        // A non-empty suffix with no strong root in the repository, on a street that is not a
        // route number and not double-typed.
        return ST_WEAK;
    }


}

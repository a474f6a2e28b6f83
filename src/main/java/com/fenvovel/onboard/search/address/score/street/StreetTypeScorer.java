/*
 * Scores how well the street types of a query street and a candidate street agree. Each street is
 * classified into a prefix component and a suffix component. The four components form a
 * StreetComponentMatchPair key into a static table that is filled once at class load. The
 * ComponentScorer mapped to that key produces the score, and a default scorer is used when the key
 * has no entry. calculateScore classifies both streets on every call. CustomTypeComponent holders
 * instead classify once and cache the result, and calculateComponentScore reads those cached
 * values and returns the entry's defaultScore.
 */
package com.fenvovel.onboard.search.address.score.street;

import static com.fenvovel.onboard.search.address.score.street.StreetScoreComponent.*;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.StdCacheManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance fields. Every instance reads the same static table, and an instance is needed
 * mainly as the enclosing object for CustomTypeComponent, whose getters call this class's private
 * parse methods.
 */
public class StreetTypeScorer
{

    /**
     * Keys are (query prefix type, query suffix type, selected prefix type, selected suffix type),
     * in that order. The table is not symmetric: (PT_MISS, ST_STRONG, PT_WEAK, ST_MISS) maps to
     * 0.4f, while (PT_WEAK, ST_MISS, PT_MISS, ST_STRONG) maps to 0.35f, so swapping query and
     * selected street changes the score.
     */
    private static Map<StreetComponentMatchPair, ComponentScorer> factorMap = new HashMap<StreetComponentMatchPair, ComponentScorer>();

    /**
     * Used for every combination with no entry in factorMap. An absent combination is therefore
     * not the same as an entry with factor 0f.
     */
    private static ComponentScorer defaultTypeScorer = new DefaultTypeScorer();

    /**
     * Runs once, at class load, and fills the shared map before any scorer instance can read it. A
     * second put with an equal key would silently replace the earlier scorer.
     */
    static
    {

        // A fixed-factor entry built from one float. A query with only a weak suffix, scored
        // against a selected street with no types, uses a ComponentScorer built with 0.2f. The
        // reverse combination, bare query against weak selected suffix, is registered further down
        // with 0.23f.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_MISS, ST_MISS), new ComponentScorer(0.2f));
        // PTR2PTRScorer takes no constructor arguments, so anything it returns can depend only on
        // what calcScore receives: country, language and the two streets.
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_ROUTE, ST_MISS), new PTR2PTRScorer());
        // The single-component ST2STScorer entries follow one pattern. The two non-missing
        // components are passed in query-then-selected order. The factor is 1f when both sit in
        // the same position (prefix with prefix, or suffix with suffix), 0.35f when the query's
        // prefix meets the selected street's suffix, and 0.4f when the query's suffix meets the
        // selected street's prefix.
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_MISS, ST_STRONG),
                new ST2STScorer(PT_WEAK, ST_STRONG, 0.35f));
        // STD2STDScorer is given all four components, repeated from its key, so the scorer knows
        // the exact combination it was registered for.
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_WEAK, ST_STRONG, PT_STRONG, ST_STRONG));
        // A route type on one side against a non-route type on the other is fixed at 0f in these
        // entries. A route type against a street with no type at all gets a positive factor
        // instead, for example 0.17f for a route prefix alone against a bare street.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        // This pair shows the asymmetry in numbers. A bare query against a selected street with a
        // double suffix scores 0.41f, while a double-suffix query against a bare selected street
        // scores only 0.02f.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_MISS, ST_DOUBLE), new ComponentScorer(0.41f));
        // A bare query against a selected street that has only a strong prefix scores 0.49f. The
        // reverse, a strong-prefix query against a bare selected street, scores 0.3f.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_STRONG, ST_MISS), new ComponentScorer(0.49f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_MISS, ST_DOUBLE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_STRONG, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_WEAK, ST_WEAK),
                new STD2STDScorer(PT_MISS, ST_WEAK, PT_WEAK, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_STRONG, ST_MISS),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_STRONG, ST_MISS));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_WEAK, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_STRONG, ST_MISS),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_STRONG, ST_MISS));
        // A query with a double prefix against a bare selected street scores 0.03f. The reverse
        // scores 0.06f.
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_MISS, ST_MISS), new ComponentScorer(0.03f));
        // A query with weak prefix and weak suffix against a selected street with strong prefix
        // and strong suffix scores 0.01f. The reverse combination scores 0.001f.
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_STRONG, ST_STRONG),
                new ComponentScorer(0.01f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_WEAK, ST_MISS),
                new ST2STScorer(ST_STRONG, PT_WEAK, 0.4f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_WEAK, ST_STRONG), new ComponentScorer(0.005f));
        // Route prefix and route suffix on both sides. The no-argument scorer decides from the
        // streets themselves, rather than from a fixed factor in the key's entry.
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_ROUTE, ST_ROUTE),
                new PTRSTR2PTRSTRScorer());
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_MISS, ST_WEAK), new ComponentScorer(0.004f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_WEAK, ST_WEAK), new ComponentScorer(0.001f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_MISS, ST_DOUBLE), new ComponentScorer(0f));
        // The double-suffix scorers follow the same position rule as ST2STScorer. The factor is 1f
        // for a double suffix against a single suffix, 0.35f for a query prefix against a selected
        // double suffix, and 0.4f for a query double suffix against a selected prefix. The
        // component passed in is the single, non-double one.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_MISS, ST_WEAK),
                new DST2SSTScorer(ST_WEAK, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_ROUTE, ST_MISS), new ComponentScorer(0f));

        // The region is checked only once, when the class is initialized. Region must already be
        // set at that point, and a later region change does not switch this entry.
        if (!Region.is(Region.CN))
        {
            // When neither street has a prefix or suffix type, the type part scores 1f outside CN.
            // In CN it scores 0f.
            factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_MISS, ST_MISS), new ComponentScorer(1f));
        }
        else
        {
            factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_MISS, ST_MISS), new ComponentScorer(0f));
        }

        // This is the mirror of the ST_DOUBLE-to-ST_WEAK entry above. It uses the same component
        // and factor, but the scorer class differs: SST2DSTScorer here and DST2SSTScorer there.
        // The class, not the arguments, records which side carries the double type.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_MISS, ST_DOUBLE), new SST2DSTScorer(ST_WEAK,
                1f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_MISS, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_STRONG, ST_MISS), new ComponentScorer(0.08f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_MISS, ST_STRONG, PT_STRONG, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_STRONG, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_MISS, ST_MISS), new ComponentScorer(0.02f));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_STRONG, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_WEAK, ST_STRONG, PT_STRONG, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_MISS, ST_WEAK),
                new ST2STScorer(ST_WEAK, ST_WEAK, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_MISS, ST_DOUBLE),
                new SST2DSTScorer(PT_WEAK, 0.35f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_WEAK, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_WEAK, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_ROUTE, ST_MISS), new PTRSTR2PTRScorer());
        // A query with strong prefix and strong suffix against a bare selected street scores
        // 0.23f. The reverse scores 0.26f.
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_MISS, ST_MISS), new ComponentScorer(0.23f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_MISS, ST_STRONG), new ComponentScorer(0.004f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_DOUBLE, ST_MISS), new ComponentScorer(
                0.005f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_WEAK, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_MISS, ST_STRONG),
                new DST2SSTScorer(ST_STRONG, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_WEAK, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_STRONG, ST_STRONG), new ComponentScorer(0f));
        // A bare query against a selected street with weak prefix and strong suffix scores 0.21f.
        // The reverse scores 0.12f.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_WEAK, ST_STRONG), new ComponentScorer(0.21f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_STRONG, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_STRONG, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_WEAK, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_MISS, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_MISS, ST_MISS), new ComponentScorer(0.16f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_MISS, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_MISS, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_STRONG, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_MISS, ST_STRONG, PT_STRONG, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_MISS, ST_WEAK), new ST2STScorer(PT_WEAK,
                ST_WEAK, 0.35f));
        // This is the only key in which both suffixes are ST_DOUBLE. Its scorer takes no
        // arguments.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_MISS, ST_DOUBLE), new DST2DSTScorer());
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_WEAK, ST_WEAK), new ComponentScorer(0.08f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_STRONG, ST_WEAK));
        // A query with weak prefix and weak suffix against a bare selected street scores 0.12f.
        // The reverse scores 0.18f.
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_MISS, ST_MISS), new ComponentScorer(0.12f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_WEAK, ST_STRONG),
                new STD2STDScorer(PT_MISS, ST_STRONG, PT_WEAK, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_STRONG, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_WEAK, ST_WEAK), new STD2STDScorer(PT_WEAK,
                ST_STRONG, PT_WEAK, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_MISS, ST_DOUBLE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_STRONG, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_MISS, PT_STRONG, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_MISS, ST_STRONG), new STD2STDScorer(PT_WEAK,
                ST_STRONG, PT_MISS, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_WEAK, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_STRONG, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_MISS, ST_STRONG),
                new ST2STScorer(ST_WEAK, ST_STRONG, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_STRONG, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_STRONG, ST_MISS),
                new ST2STScorer(PT_WEAK, PT_STRONG, 1f));
        // A query with only a strong suffix against a bare selected street scores 0.3f. The
        // reverse scores 0.63f, the largest fixed factor among the bare-versus-typed entries.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_MISS, ST_MISS), new ComponentScorer(0.3f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_STRONG, ST_MISS), new DST2SSTScorer(
                PT_STRONG, 0.4f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_MISS, ST_WEAK), new ST2STScorer(PT_STRONG,
                ST_WEAK, 0.35f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_MISS, ST_MISS), new ComponentScorer(0.3f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_WEAK, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_WEAK, PT_WEAK, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_WEAK, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_WEAK, ST_STRONG), new STD2STDScorer(PT_WEAK,
                ST_STRONG, PT_WEAK, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_DOUBLE, ST_MISS), new ComponentScorer(0.06f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_STRONG, ST_MISS), new ST2STScorer(
                PT_STRONG, PT_STRONG, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_WEAK, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_MISS, ST_MISS), new ComponentScorer(0.17f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_MISS, ST_WEAK), new ComponentScorer(0.23f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_MISS, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_WEAK, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_STRONG, ST_MISS), new ST2STScorer(
                ST_STRONG, PT_STRONG, 0.4f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_WEAK, ST_MISS), new ST2STScorer(PT_WEAK,
                PT_WEAK, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_MISS, ST_STRONG),
                new STD2STDScorer(PT_STRONG, ST_STRONG, PT_MISS, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_MISS, ST_DOUBLE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_STRONG, ST_WEAK), new ComponentScorer(0.14f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_STRONG, ST_WEAK), new STD2STDScorer(PT_WEAK,
                ST_WEAK, PT_STRONG, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_MISS, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_MISS, ST_DOUBLE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_STRONG, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_MISS, ST_STRONG), new ST2STScorer(
                PT_STRONG, ST_STRONG, 0.35f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_WEAK, ST_WEAK),
                new STD2STDScorer(PT_WEAK, ST_WEAK, PT_WEAK, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_MISS, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_STRONG, ST_WEAK),
                new STD2STDScorer(PT_STRONG, ST_MISS, PT_STRONG, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_MISS, ST_DOUBLE), new SST2DSTScorer(
                PT_STRONG, 0.35f));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_STRONG, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_MISS, ST_DOUBLE), new SST2DSTScorer(
                ST_STRONG, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_MISS, ST_STRONG), new ComponentScorer(0.63f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_MISS, ST_MISS), new ComponentScorer(0.24f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_WEAK, ST_WEAK), new ComponentScorer(0.06f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_STRONG, ST_STRONG), new ComponentScorer(0.26f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_WEAK, ST_STRONG), new STD2STDScorer(PT_WEAK,
                ST_MISS, PT_WEAK, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_STRONG, ST_STRONG), new ComponentScorer(0.06f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_WEAK, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_WEAK, ST_STRONG), new STD2STDScorer(PT_WEAK,
                ST_WEAK, PT_WEAK, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_MISS, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        // A query with only a route prefix against a selected street with route prefix and route
        // suffix. The reverse combination is registered with a separate no-argument scorer class.
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_ROUTE, ST_ROUTE), new PTR2PTRSTRScorer());
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_STRONG, ST_WEAK), new STD2STDScorer(PT_MISS,
                ST_WEAK, PT_STRONG, ST_WEAK));
        // Both sides carry a double prefix. parsePrefixType never returns PT_DOUBLE, so this key
        // can match only through cached holder values.
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_DOUBLE, ST_MISS), new DPT2DPTScorer());
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        // A strong query suffix against a weak selected suffix is a fixed ComponentScorer with
        // 0.22f. The reverse direction, weak query suffix against strong selected suffix, is
        // registered as an ST2STScorer with 1f.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_MISS, ST_WEAK), new ComponentScorer(0.22f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_WEAK, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_MISS, ST_MISS), new ComponentScorer(0.12f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_STRONG, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_ROUTE, ST_ROUTE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_ROUTE, ST_MISS), new ComponentScorer(0.46f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_ROUTE, PT_WEAK, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_MISS, PT_WEAK, ST_MISS), new ST2STScorer(PT_STRONG,
                PT_WEAK, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_MISS, ST_WEAK), new STD2STDScorer(PT_WEAK,
                ST_WEAK, PT_MISS, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_WEAK, ST_WEAK), new STD2STDScorer(PT_WEAK,
                ST_MISS, PT_WEAK, ST_WEAK));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_MISS, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_STRONG, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_ROUTE, ST_ROUTE), new ComponentScorer(0.25f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_WEAK, ST_STRONG), new STD2STDScorer(
                PT_STRONG, ST_WEAK, PT_WEAK, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_WEAK, ST_STRONG), new STD2STDScorer(
                PT_STRONG, ST_STRONG, PT_WEAK, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_STRONG, PT_STRONG, ST_MISS), new STD2STDScorer(PT_WEAK,
                ST_STRONG, PT_STRONG, ST_MISS));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_WEAK, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_MISS, ST_STRONG), new STD2STDScorer(
                PT_STRONG, ST_WEAK, PT_MISS, ST_STRONG));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_WEAK, ST_MISS), new DST2SSTScorer(PT_WEAK,
                0.4f));
        factorMap.put(new StreetComponentMatchPair(PT_DOUBLE, ST_MISS, PT_MISS, ST_DOUBLE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_MISS, PT_MISS, ST_MISS), new ComponentScorer(0.25f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_MISS, ST_STRONG), new ST2STScorer(
                ST_STRONG, ST_STRONG, 1f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_MISS, ST_DOUBLE), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_WEAK, ST_WEAK, PT_WEAK, ST_MISS), new STD2STDScorer(PT_WEAK,
                ST_WEAK, PT_WEAK, ST_MISS));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_STRONG, ST_STRONG), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_WEAK, ST_MISS), new ST2STScorer(ST_WEAK,
                PT_WEAK, 0.4f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_STRONG, PT_ROUTE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_WEAK, PT_STRONG, ST_MISS), new ST2STScorer(ST_WEAK,
                PT_STRONG, 0.4f));
        factorMap.put(new StreetComponentMatchPair(PT_ROUTE, ST_MISS, PT_STRONG, ST_WEAK), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_WEAK, ST_WEAK), new ComponentScorer(0.18f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_STRONG, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_STRONG, ST_WEAK, PT_WEAK, ST_MISS), new ComponentScorer(0f));
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_MISS, PT_WEAK, ST_MISS), new ComponentScorer(0.38f));
        // Lookups do not depend on the order of these puts, except that for equal keys the later
        // put replaces the earlier one. Adding a new key here moves that combination away from
        // defaultTypeScorer.
        factorMap.put(new StreetComponentMatchPair(PT_MISS, ST_DOUBLE, PT_DOUBLE, ST_MISS), new ComponentScorer(0f));
    }

    /**
     * Classifies the prefix and suffix type of both streets and scores the pair using the table
     * entry for that combination. Argument order matters, because the table treats the query
     * street and the selected street differently.
     */
    public float calculateScore(ACCountry country, ACLanguage language, Street queryStreet,
            Street winlistSelectedStreet)
    {
        // The key order must match the order used in the static table: query prefix, query suffix,
        // selected prefix, selected suffix.
        StreetComponentMatchPair pair = new StreetComponentMatchPair(parsePrefixType(country, language, queryStreet),
                parseSuffixType(country, language, queryStreet),
                parsePrefixType(country, language, winlistSelectedStreet),
                parseSuffixType(country, language, winlistSelectedStreet));

        // HashMap hashes the key by products of the components' rep numbers. Keys that differ only
        // by swapping the two components of one street therefore land in the same bucket. equals
        // still separates them, because it compares each of the four positions by reference.
        ComponentScorer scorer = factorMap.get(pair);
        // No entry for this combination, so the default type scorer decides rather than a fixed
        // factor.
        if (scorer == null)
        {

            // The default scorer receives the raw streets, not the computed components, so it can
            // score from the street data itself.
            return defaultTypeScorer.calcScore(country, language, queryStreet, winlistSelectedStreet);
        }
        else
        {
            // The entry's scorer gets the same four arguments as the default scorer. Any
            // street-dependent scorer therefore sees both streets here, in the same
            // query-then-selected order.
            return scorer.calcScore(country, language, queryStreet, winlistSelectedStreet);
        }

    }

    /**
     * Classifies a street's prefix type as missing, route, strong or weak, in that order of
     * precedence.
     */
    private StreetScoreComponent parsePrefixType(ACCountry country, ACLanguage language, Street street)
    {
        // Each branch below assigns exactly one non-null constant, which is why the holder getters
        // can use null to mean not yet computed.
        StreetScoreComponent result;
        // The empty check comes before the route check. A route street with no prefix type is
        // PT_MISS, never PT_ROUTE.
        if (street.getPrefixStreetType().isEmpty())
        {
            // An empty prefix type classifies the street as PT_MISS without any standardizer
            // lookup.
            result = StreetScoreComponent.PT_MISS;
        }
        else if (street.isRouteNumber())
        {
            // A non-empty prefix on a route street gives PT_ROUTE without consulting the knowledge
            // repository. A non-route street can therefore never get PT_ROUTE.
            result = StreetScoreComponent.PT_ROUTE;
        }
        else
        {
            // A prefix type counts as strong only when the region's knowledge repository knows a
            // strong root for it. Anything else that is non-empty and not a route is weak.
            if (StdCacheManager.getRegionCache(country, language).getStandardizer().getKnowledgeRepository()
                    .getStreetStrongRoot(street.getPrefixStreetType()) != null)
            {
                // The lookup uses the raw prefix type string. Any non-null strong root makes the
                // prefix strong.
                result = StreetScoreComponent.PT_STRONG;
            }
            else
            {
                // Weak is the fallback for a non-empty, non-route prefix that has no strong root.
                result = StreetScoreComponent.PT_WEAK;
            }
        }
        return result;
    }

    /**
     * Classifies a street's suffix type. Route streets get only ST_ROUTE or ST_MISS, so they never
     * reach the double, strong or weak checks below.
     */
    private StreetScoreComponent parseSuffixType(ACCountry country, ACLanguage language, Street street)
    {
        StreetScoreComponent result;
        // Unlike the prefix, the route test comes first here. A route street therefore yields only
        // ST_ROUTE or ST_MISS, whatever its suffix text is.
        if (street.isRouteNumber())
        {
            if (!street.getSuffixStreetType().isEmpty())
            {
                // A route street with an empty prefix and a non-empty suffix classifies as
                // (PT_MISS, ST_ROUTE). No key in the table contains that pair, so such streets are
                // scored by defaultTypeScorer.
                result = StreetScoreComponent.ST_ROUTE;
            }
            else
            {
                result = StreetScoreComponent.ST_MISS;
            }
        }
        else
        {
            // For non-route streets, precedence is missing, then double, then strong, then weak.
            if (street.getSuffixStreetType().isEmpty())
            {
                // An empty suffix type gives ST_MISS and skips both the body standardization and
                // the strong-root lookup.
                result = StreetScoreComponent.ST_MISS;
            }
            else
            {
                // indexOf(" ") > 0 requires a space after the first character. A single-word body
                // skips the extra standardization call entirely. For example, a two-word body
                // whose own standardization yields a suffix type is ST_DOUBLE.
                String streetBody = street.getBody();
                // a multi-word body that itself standardizes with a suffix type carries a second street type
                if (streetBody.indexOf(" ") > 0
                        && !StdCacheManager.getRegionCache(country, language)
                                .getStdStreet(street.getBody(), street.isRouteNumber()).getSuffixStreetType().isEmpty())
                {
                    // This is the non-route branch, so the isRouteNumber() passed to getStdStreet
                    // is always false here. Example: a body with a space after its first character
                    // whose own standardization yields a suffix type. A body starting with a space
                    // has indexOf 0, so it is never double.
                    result = StreetScoreComponent.ST_DOUBLE;
                }
                else
                {
                    // Reached only when the body is not a double type, so an ST_DOUBLE street is
                    // never also rated strong or weak.
                    if (StdCacheManager.getRegionCache(country, language).getStandardizer().getKnowledgeRepository()
                            .getStreetStrongRoot(street.getSuffixStreetType()) != null)
                    {
                        // The strong-root lookup uses the street's own suffix type, not the suffix
                        // found when the body was standardized.
                        result = StreetScoreComponent.ST_STRONG;
                    }
                    else
                    {
                        // A non-empty suffix that is neither double nor has a strong root is weak.
                        result = StreetScoreComponent.ST_WEAK;
                    }
                }
            }
        }
        // The result is never null, so calculateScore always builds a complete four-part key.
        return result;
    }

    /**
     * Creates a holder that computes the street's prefix and suffix classification on first
     * request and then caches it.
     */
    public CustomTypeComponent getCustomTypeComponent(ACCountry country, ACLanguage language, Street street)
    {
        // Each call creates a new holder with empty caches. Reusing one holder across several
        // calculateComponentScore calls is what avoids repeated parsing.
        return new CustomTypeComponent(country, language, street);
    }

    /**
     * An inner, non-static class, so it can call the enclosing scorer's parse methods. Instances
     * can be created only through getCustomTypeComponent.
     */
    public class CustomTypeComponent
    {
        /**
         * Country, language and street are kept so the lazy getters can call the enclosing parse
         * methods later. calculateComponentScore also uses them to hand the raw streets to
         * defaultTypeScorer.
         */
        private ACCountry country;

        private ACLanguage language;

        private Street street;

        /**
         * A null value means "not yet computed". The getters parse on first access and reuse the
         * result afterwards.
         */
        private StreetScoreComponent prefixTypeValue;

        private StreetScoreComponent suffixTypeValue;

        /**
         * No classification happens here, so creating a holder costs no standardizer or
         * knowledge-repository calls.
         */
        private CustomTypeComponent(ACCountry country, ACLanguage language, Street street)
        {
            this.country = country;
            this.language = language;
            this.street = street;
        }

        /**
         * Lazily parses and caches the prefix type. Repeated calls do not hit the standardizer
         * again.
         */
        public StreetScoreComponent getPrefixTypeValue()
        {
            if (null == prefixTypeValue)
            {
                // This calls the enclosing StreetTypeScorer's private parse method, so it
                // classifies exactly as calculateScore does for the same street.
                prefixTypeValue = parsePrefixType(country, language, street);
            }
            return prefixTypeValue;
        }

        /**
         * Overrides the parsed value. Passing null makes the next getPrefixTypeValue call parse
         * the street again.
         */
        public void setPrefixTypeValue(StreetScoreComponent prefixTypeValue)
        {
            // The setter is the only way a PT_DOUBLE prefix can enter a key, because
            // parsePrefixType never returns it. A set value is used as-is, without checking it
            // against the street.
            this.prefixTypeValue = prefixTypeValue;
        }

        /**
         * Lazily parses and caches the suffix type. The double-type check inside can standardize
         * the body a second time, so caching avoids repeating that work.
         */
        public StreetScoreComponent getSuffixTypeValue()
        {
            if (null == suffixTypeValue)
            {
                // The cached value follows the street as it was when this method was first called.
                // Later changes to the street are not re-read unless the setter clears the cache
                // with null.
                suffixTypeValue = parseSuffixType(country, language, street);
            }
            return suffixTypeValue;
        }

        /**
         * Overrides the parsed value. Passing null makes the next getSuffixTypeValue call parse
         * the street again.
         */
        public void setSuffixTypeValue(StreetScoreComponent suffixTypeValue)
        {
            // Setting ST_ROUTE on a holder whose prefix is not PT_ROUTE builds keys that
            // parseSuffixType never produces. Such a key falls to defaultTypeScorer unless the
            // table has an entry for it.
            this.suffixTypeValue = suffixTypeValue;
        }
    }

    /**
     * Scores from cached or overridden type values instead of reclassifying the streets. The
     * query-first order of the key is the same as in calculateScore.
     */
    public float calculateComponentScore(CustomTypeComponent queryStreet, CustomTypeComponent winlistSelectedStreet)
    {
        // Each getter parses on first use, so the first call on fresh holders does the same
        // classification work as calculateScore. Later calls reuse the cached values.
        StreetComponentMatchPair pair = new StreetComponentMatchPair(queryStreet.getPrefixTypeValue(),
                queryStreet.getSuffixTypeValue(), winlistSelectedStreet.getPrefixTypeValue(),
                winlistSelectedStreet.getSuffixTypeValue());
        // This is the same static table as calculateScore uses, so a missing key takes the same
        // default path in both methods.
        ComponentScorer scorer = factorMap.get(pair);
        if (scorer == null)
        {
            // The outer class may read the holders' private fields, because CustomTypeComponent is
            // nested in StreetTypeScorer. The country and language come from the query holder
            // only, and the selected holder's country and language are ignored.
            return defaultTypeScorer.calcScore(queryStreet.country, queryStreet.language, queryStreet.street,
                    winlistSelectedStreet.street);
        }

        // Returns only the entry's fixed defaultScore and does not call calcScore. Entries backed
        // by a specialised scorer contribute just that base value here, not the street-dependent
        // result calculateScore would give.
        return scorer.defaultScore;
    }

}

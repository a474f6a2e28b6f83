/*
 * Builds the Lucene queries used by place suggestions: prefix and exact brand-name queries, a
 * region-dependent query that restricts results to an admin area, a boost-level term query and a
 * landmark importance query. Every method is static and builds a fresh query on each call, except
 * PLACE_BOOST_QUERY, which is built once when the class loads and then shared. Most queries are
 * built through the SchemaPlaceQueryBuilder singleton, using its POI schema, its query analyzer or
 * its admin match helpers. The callers combine the returned queries with their own clauses.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.commons.utils.UnifiedLuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.util.BoostLevel;
import com.fenvovel.onboard.search.places.commands.utils.PlaceQueryCacheHelper;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.QueryParserHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;

public class PlaceSuggestionQueryHelper
{
    /**
     * boost query preferring chain places
     */
    public static Query PLACE_BOOST_QUERY = buildPopularBoostQuery();

    /**
     * prefix query of the given brand names on the given field
     */
    public static Query getBrandPrefixQuery(Collection<String> names, String fields) throws IOException
    {
        // Each name adds one SHOULD clause, so a document matching any one name matches; an empty
        // collection gives a BooleanQuery with no clauses. The "fields" argument is a single field
        // name.
        BooleanQuery containsQuery = new BooleanQuery();
        for (String name : names) {
            // The query type is chosen per name: a name whose last token counts as finished gets
            // the schema-aware finished-token prefix match, and any other name gets an exact
            // prefix query run through the query analyzer.
            if (QueryParserHelper.isLastTokenFinished(name)) {
                containsQuery.add(UnifiedLuceneQueryHelper.getFinishedTokenPrefixMatch(Arrays.asList(name), Arrays.asList(fields),
                        SchemaPlaceQueryBuilder.getInstance().getPoiSchema()), BooleanClause.Occur.SHOULD);
            } else {
                containsQuery.add(LuceneQueryHelper.createExactPrefixQuery(name, fields, SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer()),
                        BooleanClause.Occur.SHOULD);
            }
        }
        return containsQuery;
    }

    /**
     * exact query of the given brand names on the given field
     */
    public static Query getBrandExactQuery(Collection<String> names, String fields) throws IOException
    {
        // The whole exact-match logic, including how names are analyzed against the field, belongs
        // to the schema builder.
        return SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(names, fields);
    }


    /**
     * A null geoadmin gives an empty BooleanQuery. Otherwise the branch depends on the
     * process-wide region: CN and TW use either token-by-token matching or structured area
     * matching, and every other region matches the whole one-line admin text.
     */
    public static Query getAdminAllFieldSuggestQuery(GeoAdminArea geoadmin) throws IOException, ParseException
    {
        BooleanQuery adminQuery = new BooleanQuery();
        if (geoadmin != null) {
            if (Region.is(Region.CN) || Region.is(Region.TW)) {
                // When isEmpty() reports true, the query is built from the one-line admin text
                // instead of the structured areas used in the other branch.
                if (geoadmin.isEmpty()) {
                    String adminName = geoadmin.getAdminOneline();
                    // tokenize the admin name with the Chinese name analyzer, every token must match
                    List<String> adminNameStr = TokenUtility.getTokens("CITY", adminName, ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
                    // Each token becomes a MUST clause, so all tokens must be found, each in any
                    // of CITY, STATE or BUILD_UP; for tokens [A, B] the result is +q(A) +q(B). An
                    // empty token list leaves the query with no clauses.
                    for(String adminStr : adminNameStr) {
                        Query adminSubQuery = LuceneQueryHelper.createAllFieldQuery(adminStr,
                                new String[]{
                                        "CITY",
                                        "STATE",
                                        "BUILD_UP"
                                }, SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer(), true);
                        adminQuery.add(adminSubQuery, BooleanClause.Occur.MUST);
                    }
                } else {
                    // The structured areas must match. The admin center is an optional SHOULD
                    // clause, so it only raises the score of documents that already match the
                    // areas.
                    adminQuery.add(SchemaPlaceQueryBuilder.getInstance().getAdminMatchQuery(geoadmin.getAreas()), BooleanClause.Occur.MUST);
                    if (geoadmin.hasCenter()) {
                        Query centerQuery = SchemaPlaceQueryBuilder.getInstance().getAdminCenterQuery(geoadmin.getCenter());
                        adminQuery.add(centerQuery, BooleanClause.Occur.SHOULD);
                    }
                }
            } else {
                // Outside CN and TW the one-line text is matched as a single all-field query, and
                // POSTALCODE is also searched.
                Query customQuery = LuceneQueryHelper.createAllFieldQuery(geoadmin.getAdminOneline(),
                        new String[]{
                                "CITY",
                                "POSTALCODE",
                                "STATE",
                                "BUILD_UP"
                        }, SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer(), true);
                adminQuery.add(customQuery, BooleanClause.Occur.MUST);
            }
        }
        return adminQuery;
    }


    /**
     * place boost query
     */
    private static Query buildPopularBoostQuery()
    {
        BooleanQuery boostQuery = new BooleanQuery();
        // ConstantScoreQuery gives every chain-filter match the same flat score, so the boost does
        // not depend on term statistics.
        Query chainFilterQuery = new ConstantScoreQuery(PlaceQueryCacheHelper.CHAIN_FILTER);

        // Should is for boost, not for must
        boostQuery.add(chainFilterQuery, BooleanClause.Occur.SHOULD);
        // This single instance is what every reader of PLACE_BOOST_QUERY receives.
        return boostQuery;
    }

    public static Query getLevelQuery(BoostLevel boostLevel)
    {
        // A null or INVALID level returns null rather than an empty query, so callers must check
        // for null before adding the result.
        if (boostLevel != null && boostLevel != BoostLevel.INVALID) {
            // The term is the enum's toString value, used as is with no analysis, so it must equal
            // the indexed BOOST_LEVEL value exactly.
            Term term = new Term("BOOST_LEVEL", boostLevel.toString());
            return new TermQuery(term);
        }
        return null;
    }

    public static Query buildLandmarkBoostQuery()
    {
        BooleanQuery boostQuery = new BooleanQuery();
        // NATIONAL importance is required. The ParentPOI clause is SHOULD on the same IMPORTANCE
        // field, so it raises the score only of NATIONAL documents that also carry the ParentPOI
        // value.
        boostQuery.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.NATIONAL.name())),
            BooleanClause.Occur.MUST);
        TermQuery parentPoi = new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));
        // A boost of 3.0 weighs this clause three times the default boost of 1.0.
        parentPoi.setBoost(3.0f);
        boostQuery.add(parentPoi, BooleanClause.Occur.SHOULD);
        return boostQuery;
    }
}

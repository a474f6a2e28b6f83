/*
 * Static builders for the Lucene queries used by place suggestions. They produce a prefix query
 * over given names in one field, a query that restricts places to an admin area, and two queries
 * that score places by their IMPORTANCE term. The field-level work is delegated to the shared
 * SchemaPlaceQueryBuilder.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.langs.ChineseEntityAnalyzer;
import com.fenvovel.onboard.commons.datatypes.GeoAdminArea;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.commons.utils.TokenUtility;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PlaceSuggestionQueryHelper
{

    /**
     * Delegates to SchemaPlaceQueryBuilder.getExactPrefixQuery with the given names and field.
     */
    public static Query getBrandPrefixQuery(Collection<String> landmarks, String field) throws IOException
    {
        SchemaPlaceQueryBuilder queryBuilder = SchemaPlaceQueryBuilder.getInstance();
        return queryBuilder.getExactPrefixQuery(landmarks, field);
    }

    public static Query getAdminAllFieldSuggestQuery(GeoAdminArea adminArea) throws IOException, ParseException
    {
        // A null admin area returns this BooleanQuery with no clauses.
        BooleanQuery adminQuery = new BooleanQuery();
        if (null != adminArea)
        {
            // Regions CN and TW build the restriction from Chinese-analysed tokens or from
            // structured areas; every other region uses the one-line admin text as it is.
            if (Region.is(Region.CN) || Region.is(Region.TW))
            {
                if (adminArea.isEmpty())
                {
                    // The one-line admin text is split with the Chinese name analyzer, and every
                    // resulting token is added as a MUST clause matching one of CITY, STATE or
                    // BUILD_UP, so all tokens are required.
                    List<String> adminName = TokenUtility.getTokens("CITY", adminArea.getAdminOneline(),
                        ChineseEntityAnalyzer.getChineseNameAnalyzer(true, false));
                    for (String temp : adminName)
                    {
                        Query allField = LuceneQueryHelper.createAllFieldQuery(temp, new String[] { "CITY", "STATE", "BUILD_UP" },
                            SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
                        adminQuery.add(allField, BooleanClause.Occur.MUST);
                    }
                } else
                {
                    // Otherwise the structured areas must match, and a center, when present, adds
                    // an optional clause that only raises the score.
                    adminQuery.add(SchemaPlaceQueryBuilder.getInstance().getAdminMatchQuery(adminArea.getAreas()), BooleanClause.Occur.MUST);
                    if (adminArea.hasCenter())
                    {
                        adminQuery.add(SchemaPlaceQueryBuilder.getInstance().getAdminCenterQuery(adminArea.getCenter()), BooleanClause.Occur.SHOULD);
                    }
                }

            } else
            {
                // The whole one-line text becomes a single required all-field query, which in this
                // branch also searches POSTALCODE.
                Query adminQueryTemp = LuceneQueryHelper.createAllFieldQuery(adminArea.getAdminOneline(),
                    new String[] { "CITY", "POSTALCODE", "STATE", "BUILD_UP" },
                    SchemaPlaceQueryBuilder.getInstance().getQueryAnalyzer());
                adminQuery.add(adminQueryTemp, BooleanClause.Occur.MUST);
            }

        }
        return adminQuery;
    }

    /**
     * Matches only places marked NATIONAL; the ParentPOI term, boosted by 3, is optional and only
     * lifts the score of those places.
     */
    public static Query buildLandmarkBoostQuery()
    {
        BooleanQuery boostQuery = new BooleanQuery();
        boostQuery.add(new TermQuery(new Term("IMPORTANCE", PoiImportance.NATIONAL.name())),
            BooleanClause.Occur.MUST);
        TermQuery parentPoi = new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));
        parentPoi.setBoost(3.0f);
        boostQuery.add(parentPoi, BooleanClause.Occur.SHOULD);
        return boostQuery;
    }

    /**
     * Every clause is SHOULD, so a place matches when it has at least one of these importance
     * values. Its weight comes from the terms it carries: NATIONAL 5, ParentPOI 3, STATE 3, CITY
     * 2, and POPULARCATEGORY the default boost of 1.
     */
    public static Query buildPopularBoostQuery()
    {
        BooleanQuery boostQuery = new BooleanQuery();
        TermQuery nationalImport = new TermQuery(new Term("IMPORTANCE", PoiImportance.NATIONAL.name()));
        nationalImport.setBoost(5.0F);
        boostQuery.add(nationalImport, BooleanClause.Occur.SHOULD);
        TermQuery parentPoi = new TermQuery(new Term("IMPORTANCE", PoiImportance.ParentPOI.name()));
        parentPoi.setBoost(3.0f);
        boostQuery.add(parentPoi, BooleanClause.Occur.SHOULD);
        TermQuery stateLevelImport = new TermQuery(new Term("IMPORTANCE", PoiImportance.STATE.name()));
        stateLevelImport.setBoost(3.0F);
        boostQuery.add(stateLevelImport, BooleanClause.Occur.SHOULD);
        TermQuery cityLevelImport = new TermQuery(new Term("IMPORTANCE", PoiImportance.CITY.name()));
        cityLevelImport.setBoost(2.0F);
        boostQuery.add(cityLevelImport, BooleanClause.Occur.SHOULD);
        TermQuery popularCategoryImport = new TermQuery(new Term("IMPORTANCE", PoiImportance.POPULARCATEGORY.name()));
        boostQuery.add(popularCategoryImport, BooleanClause.Occur.SHOULD);
        return boostQuery;
    }
}

/*
 * Builds a Lucene query on the street index. The query requires the street terms (and the
 * cross-street terms, if there is a cross street) and at least one matching group of
 * administrative areas. buildQuery gets the street part from getStreetQuery. It then gets one
 * admin group per StdAddress from buildAdminFilterAndIgnorePair: first the main address, then each
 * multi-admin. That method asks addAdminFilter to split locality, city, county, state and postal
 * code into required clauses and ignorable alternatives, and uses the count of ignorable ones to
 * decide whether the alternatives take part. The combined query goes through deduplicateClauses
 * before it is returned.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.address.Admin;
import com.fenvovel.address.common.datatype.address.PostalCode;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.lucene.core.builder.query.CityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.CountyQueryBuilder;
import com.fenvovel.lucene.core.builder.query.LocalityQueryBuilder;
import com.fenvovel.lucene.core.builder.query.PostalCodeQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StateQueryBuilder;
import com.fenvovel.lucene.core.builder.query.StreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.XStreetQueryBuilder;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.index.address.db.AdminConfigurationHelper;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.StdAddress;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.StreetRegionConfigHelper;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class PartExactQueryBuildBuilder extends AbstractStreetQueryBuilder {
    @Override
    public Query buildQuery(GeoCodingRequest request, GeoCodingContext context) throws QueryBuildFaildException {
        StdAddress address = request.getStdAddress();
        // 1. query build
        String indexName = AddressSchema.getStreetSchemaName();
        ACCountry country = address.getCountry();

        Admin locality = address.getLocality();
        Admin city = address.getCity();
        Street street = address.getStreet();
        Street xstreet = address.getXstreet();
        // With no street there is nothing to build, so the caller gets null before any admin work
        // is done.
        if (street == null) return null;

        List<ACLanguage> languages = context.getSearchedACLanguage();
        BooleanQuery streetQuery = getStreetQuery(address, indexName, xstreet, languages);

        // needCity is true only when the raw request has a non-blank locality-or-city and the
        // parsed locality equals the parsed city. In that case addAdminFilter moves both locality
        // and city to the ignorable side, so matching either one is enough. Multi-admin groups
        // always pass false.
        boolean needCity = false;
        if (StringUtils.isNotBlank(request.getAddress().getLocalityOrCity())
                && locality != null && locality.equals(city)) {
            needCity = true;
        }
        // Each admin group becomes one SHOULD clause of adminQuery, so a hit needs to satisfy at
        // least one group.
        BooleanQuery adminQuery = new BooleanQuery();
        buildAdminFilterAndIgnorePair(address, indexName, country, languages, needCity, adminQuery);
        if (CollectionUtils.isNotEmpty(request.getStdMultiAdmins())) {
            for (StdAddress stdMultiAdmin : request.getStdMultiAdmins()) {
                buildAdminFilterAndIgnorePair(stdMultiAdmin, indexName, country, languages, false, adminQuery);
            }
        }
        // If no group produced a clause (for example, every admin part is absent or disabled for
        // the country), null is returned instead of a street-only query.
        if (adminQuery.clauses().isEmpty()) return null;
        BooleanQuery result = new BooleanQuery();
        result.add(streetQuery, BooleanClause.Occur.MUST);
        result.add(adminQuery, BooleanClause.Occur.MUST);
        // Street and admin parts are both MUST; deduplicateClauses then removes repeated clauses
        // at every nesting level.
        return deduplicateClauses(result);
    }

    /**
     * The street term query and, when a cross street exists, the cross-street language query are
     * both MUST. A builder that returns null is skipped, so the result can have no clauses.
     */
    protected BooleanQuery getStreetQuery(StdAddress address, String indexName, Street xstreet, List<ACLanguage> languages) throws QueryBuildFaildException {
        BooleanQuery streetQuery = new BooleanQuery();
        Query street = StreetQueryBuilder.buildTermQuery(address, languages, indexName);
        if (street != null) streetQuery.add(street, BooleanClause.Occur.MUST);
        if (null != xstreet) {
            Query xstreetQuery = XStreetQueryBuilder.buildLanguageQuery(address, languages, indexName);
            if (xstreetQuery != null) streetQuery.add(xstreetQuery, BooleanClause.Occur.MUST);
        }
        return streetQuery;
    }

    protected void buildAdminFilterAndIgnorePair(StdAddress address, String indexName, ACCountry country, List<ACLanguage> languages, boolean needCity, BooleanQuery adminQuery) throws QueryBuildFaildException {
        BooleanQuery adminFilterQuery = new BooleanQuery();
        BooleanQuery adminIgnoreQuery = new BooleanQuery();
        // ignore is the number of admin parts placed in adminIgnoreQuery, from 0 to 5.
        int ignore = addAdminFilter(address, indexName, country, languages, adminFilterQuery, adminIgnoreQuery, needCity);
        //处理ignore和pair.
        if (0 == ignore || 1 == ignore && GeocodingConfigHelper.isIgnore(country, AddressSchema.STR_INDEXED_POSTALCODE.getField())) {
        } else {
            // Because && binds tighter than ||, the ignorable alternatives are left out when there
            // are none, or when there is exactly one and the country marks postal code as
            // ignorable. In every other case they are added as one MUST clause; since each of them
            // is SHOULD, at least one must match. Example: needCity true with locality and city
            // both present gives ignore 2, so matching either satisfies the group.
            adminFilterQuery.add(adminIgnoreQuery, BooleanClause.Occur.MUST);
        }
        // An empty filter (all parts absent or disabled, or the single ignorable part left out)
        // adds nothing to adminQuery; this is what lets buildQuery return null.
        if (!adminFilterQuery.clauses().isEmpty()) adminQuery.add(adminFilterQuery, BooleanClause.Occur.SHOULD);
    }

    /**
     * Checks locality, city, county, state and postal code in that order. A part is used only if
     * it is present and enabled for the country. It goes either into adminFilterQuery as MUST, or
     * into adminIgnoreQuery as SHOULD, which also raises the returned counter. Locality and city
     * go to the ignorable side when configured as ignorable or when needCity is true; county,
     * state and postal code depend on configuration alone.
     */
    protected int addAdminFilter(StdAddress address, String indexName, ACCountry country, List<ACLanguage> languages,
                                 BooleanQuery adminFilterQuery, BooleanQuery adminIgnoreQuery, boolean needCity) throws QueryBuildFaildException {
        int result = 0;
        if (address.getLocality() != null &&
                AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_LOCALITY.getField())) {
            if (!GeocodingConfigHelper.isIgnore(country, AddressSchema.STR_INDEXED_LOCALITY.getField()) && !needCity) {
                adminFilterQuery.add(LocalityQueryBuilder.buildTermQuery(address, languages, indexName), BooleanClause.Occur.MUST);
            } else {
                adminIgnoreQuery.add(LocalityQueryBuilder.buildTermQuery(address, languages, indexName), BooleanClause.Occur.SHOULD);
                result++;
            }
        }
        if (address.getCity() != null &&
                AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_CITY.getField())) {
            if (!GeocodingConfigHelper.isIgnore(country, AddressSchema.STR_INDEXED_CITY.getField()) && !needCity) {
                adminFilterQuery.add(CityQueryBuilder.buildTermQuery(address, languages, indexName), BooleanClause.Occur.MUST);
            } else {
                adminIgnoreQuery.add(CityQueryBuilder.buildTermQuery(address, languages, indexName), BooleanClause.Occur.SHOULD);
                result++;
            }
        }
        if (null != address.getCounty() &&
                AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
            if (!GeocodingConfigHelper.isIgnore(country, AddressSchema.STR_INDEXED_COUNTY.getField())) {
                adminFilterQuery.add(CountyQueryBuilder.buildTermQuery(address, languages, indexName), BooleanClause.Occur.MUST);
            } else {
                adminIgnoreQuery.add(CountyQueryBuilder.buildTermQuery(address, languages, indexName), BooleanClause.Occur.SHOULD);
                result++;
            }
        }
        // State also needs a non-blank body and a country whose ISO2 name StreetRegionConfigHelper
        // accepts as a sub-region. Its query is exact and is built without the language list.
        if (null != address.getState() && StringUtils.isNotBlank(address.getState().getBody()) &&
                AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_STATE.getField()) &&
                StreetRegionConfigHelper.isCountrySubRegion(country.getIso2Name())) {
            if ((!GeocodingConfigHelper.isIgnore(country, AddressSchema.STR_INDEXED_STATE.getField()))) {
                adminFilterQuery.add(StateQueryBuilder.buildExactQuery(address, indexName), BooleanClause.Occur.MUST);
            }else{
                adminIgnoreQuery.add(StateQueryBuilder.buildExactQuery(address, indexName), BooleanClause.Occur.SHOULD);
                result++;
            }

        }
        if (address.getPostalcode() != null &&
                AdminConfigurationHelper.getInstance().isEnable(country, AddressSchema.STR_INDEXED_POSTALCODE.getField())) {
            if (!GeocodingConfigHelper.isIgnore(country, AddressSchema.STR_INDEXED_POSTALCODE.getField())) {
                // A non-empty prefix string selects a prefix query; otherwise the query is built
                // from the original body. The same choice is made on the ignorable side and in
                // buildPostalCodeQuery.
                if (StringUtils.isNotEmpty(address.getPostalcode().getPrefixString())) {
                    adminFilterQuery.add(PostalCodeQueryBuilder.buildPrefixQuery(address, indexName), BooleanClause.Occur.MUST);
                } else {
                    adminFilterQuery.add(PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, indexName), BooleanClause.Occur.MUST);
                }
            } else {
                if (StringUtils.isNotEmpty(address.getPostalcode().getPrefixString())) {
                    adminIgnoreQuery.add(PostalCodeQueryBuilder.buildPrefixQuery(address, indexName), BooleanClause.Occur.SHOULD);
                } else {
                    adminIgnoreQuery.add(PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, indexName), BooleanClause.Occur.SHOULD);
                }
                result++;
            }
        }
        return result;
    }

    /**
     * Both street hooks from the base class return null here; this builder gets its street clauses
     * from getStreetQuery instead.
     */
    @Override
    protected Query buildStreetQuery(StdAddress address, String indexName, List<ACLanguage> languagesCode) throws QueryBuildFaildException {
        return null;
    }

    @Override
    protected Query buildXstreetQuery(StdAddress address, String indexName, List<ACLanguage> languages) throws QueryBuildFaildException {
        return null;
    }

    /**
     * Expects a non-null postal code, since getPrefixString is called on it directly.
     */
    @Override
    protected Query buildPostalCodeQuery(StdAddress address, String indexName) throws QueryBuildFaildException {
        PostalCode postalcode = address.getPostalcode();
        Query query = null;
        if (!StringUtils.isEmpty(postalcode.getPrefixString())) {
            query = PostalCodeQueryBuilder.buildPrefixQuery(address, indexName);
        } else {
            query = PostalCodeQueryBuilder.buildPrefixOriginalBodyQuery(address, indexName);
        }
        return query;
    }
}

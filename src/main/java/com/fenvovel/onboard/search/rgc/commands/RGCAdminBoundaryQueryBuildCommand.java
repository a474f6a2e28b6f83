/*
 * Builds the Lucene query that finds admin-boundary documents around the search point and stores
 * it in the context as an RGCSearchQuery. The query requires three things at once: a geohash match
 * on terms adjacent to the point, a country among the nearby countries with admin boundaries, and
 * an index type bound to one of the admin levels those countries configure, trimmed by the request
 * type. Two helpers build the country part and the type part, and each ORs its own clauses
 * together.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.query.GeoHashQueryBuilder;
import com.fenvovel.lucene.core.builder.term.CountryTermBuilder;
import com.fenvovel.lucene.core.builder.term.IndexTypeTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AdminLevel;
import com.fenvovel.onboard.search.metainfo.GeocodingMetaInfoService;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.rgc.datatype.RGCSearchQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class RGCAdminBoundaryQueryBuildCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {


	@Override
	protected void doExecute(RequestWrapper<RGCRequest> requestWrapper,
			ContextWrapper<RGCContext> contextWrapper,
			ResponseWrapper<RGCResponse> responseWrapper)
			throws SearchFlowException {
        // With no nearby country that has admin boundaries there is nothing to filter on. The
        // context query is set to null rather than left holding an earlier one.
        if (CollectionUtils.isEmpty(contextWrapper.getContext().getNearbyCountriesWithAdminBoundary())) {
            contextWrapper.getContext().setQuery(null);
            return;
        }
        Collection<ACCountry> countries = contextWrapper.getContext().getNearbyCountriesWithAdminBoundary();
        RGCRequest request = requestWrapper.getRequest();
        GeoCode searchPoint = new GeoCode(request.getSearchLat(), request.getSearchLon());
        Query geoQuerys = GeoHashQueryBuilder.buildAdjacentTermQuery(AddressSchema.STR_INDEXED_ADMIN_GEOHASH, searchPoint,
        		5, AddressSchema.getAdminCenterSchemaName());

        BooleanQuery boolQuery = new BooleanQuery();
        // ConstantScoreQuery keeps the geohash match from adding term-frequency scoring, so score
        // differences come from the boosted type clauses.
        boolQuery.add(new ConstantScoreQuery(geoQuerys), BooleanClause.Occur.MUST);
        boolQuery.add(buildCountryFilter(countries), BooleanClause.Occur.MUST);
        boolQuery.add(buildTypeFilter(countries, request.getRequestType()), BooleanClause.Occur.MUST);

        RGCContext context = contextWrapper.getContext();
		RGCSearchQuery query = new RGCSearchQuery();
		query.setLuceneQuery(boolQuery);
		context.setQuery(query);
	}

	/**
	 * ORs one constant-score term per country. A BooleanQuery of only SHOULD clauses needs at
	 * least one of them to match, so a document passes if it belongs to any listed country.
	 */
	private Query buildCountryFilter(Collection<ACCountry> countries) {
        BooleanQuery countryQuery = new BooleanQuery();
        for (ACCountry country : countries) {
            Term countryTerm = CountryTermBuilder.buildTerm(AddressSchema.STR_INDEXED_COUNTRY, country, 
                    AddressSchema.getAdminCenterSchemaName());
            Query query = new TermQuery(countryTerm);
            countryQuery.add(new ConstantScoreQuery(query), BooleanClause.Occur.SHOULD);
        }
        return countryQuery;
    }
    
    private Query buildTypeFilter(Collection<ACCountry> countries, RGCRequest.RequestType type) {
        BooleanQuery typeQuery = new BooleanQuery();
        // The TreeSet merges a level shared by several countries into one entry and iterates the
        // levels in enum order. A country with no configured levels adds nothing.
        Set<AdminLevel> rgcAdminBoundaryLevels = new TreeSet<AdminLevel>();
        for (ACCountry country : countries) {
            List<AdminLevel> levels = GeocodingMetaInfoService.getRgcAdminBoundaryLevels(country);
            if (CollectionUtils.isNotEmpty(levels)) {
                rgcAdminBoundaryLevels.addAll(levels);
            }
        }
        // drop the levels finer than the requested one (cases fall through)
        if (type != null) {
            // Trace for each type: STATE removes COUNTY, CITY and LOCALITY; COUNTRY removes the
            // same three plus STATE; COUNTY removes CITY and LOCALITY; CITY removes only LOCALITY.
            // Any other type, or a null type, keeps every level.
            switch (type) {
                case COUNTRY:
                    rgcAdminBoundaryLevels.remove(AdminLevel.STATE);
                case STATE:
                    rgcAdminBoundaryLevels.remove(AdminLevel.COUNTY);
                case COUNTY:
                    rgcAdminBoundaryLevels.remove(AdminLevel.CITY);
                    rgcAdminBoundaryLevels.remove(AdminLevel.LOCALITY);
                    break;
                case CITY:
                    rgcAdminBoundaryLevels.remove(AdminLevel.LOCALITY);
                    break;
                default:
                    break;
            }
        }
        
        String adminCenterSchemaName = AddressSchema.getAdminCenterSchemaName();
        // If no levels remain, typeQuery stays empty. An empty BooleanQuery matches nothing, so
        // the required type clause then excludes every document.
        for (AdminLevel level : rgcAdminBoundaryLevels) {
            AddressSchema[] bindedIndexTypes = level.getBindedIndexTypes();
            if (null != bindedIndexTypes && bindedIndexTypes.length > 0) {
                for (AddressSchema add : bindedIndexTypes) {
                    Term term = IndexTypeTermBuilder.buildTerm(add, adminCenterSchemaName);
                    Query query = new TermQuery(term);
                    ConstantScoreQuery constantScoreQuery = new ConstantScoreQuery(query);
                    // The boost is the level's ordinal plus one, so a level with ordinal 0 scores
                    // 1 and one with ordinal 3 scores 4. Every index type bound to the same level
                    // gets the same boost.
                    constantScoreQuery.setBoost(level.ordinal()+1);
                    typeQuery.add(constantScoreQuery, BooleanClause.Occur.SHOULD);
                }
            }
        }
        return typeQuery;
    }
}

/*
 * Finds city-level admin entries near the requested city. For each city center that the admin
 * searcher returns for the request's city, state and country, it collects the geohash cells of a
 * 40-mile circle around that center. It then requires an admin geohash that starts with one of
 * those cells and a type of city or salvage_city. The query runs against the admin searcher, and
 * no query is built when the request has no city or no centers are found.
 */
package com.fenvovel.onboard.search.address.commands.querybuilder;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.index.address.datatype.AddressSchema;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.searchers.AbstractSearcher;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class AdjacentCityQueryBuilder extends AbstractQueryBuilder {
    // query builder
    private LuceneQueryBuilder cityBuilder;

    private LuceneQueryBuilder stateBuilder;

    // default 40 miles
    private final static int radius = 40;

    public AdjacentCityQueryBuilder(LuceneQueryBuilder cityBuilder) {
        this(cityBuilder, LuceneQueryBuilder.exactBuilder);
    }

    public AdjacentCityQueryBuilder(LuceneQueryBuilder cityBuilder, LuceneQueryBuilder stateBuilder) {
        this.cityBuilder = cityBuilder;
        this.stateBuilder = stateBuilder;
    }

    @Override
    protected Query buildQuery(GeoCodingRequest request, GeoCodingContext context) {
        Set<String> cellTokens = new HashSet<String>();
        if (null != request.getAddress().getCity() && !request.getAddress().getCity().isEmpty()) {
            // collect geohash cells within the radius around each city center
            for (final GeoCode cityCenter : AddressSearcherFactory.getAddressAdminSearcher().getCityCenters(
                    request.getAddress().getCity(), request.getAddress().getState(), request.getStdAddress().getCountry())) {
                for (final Cell cityCell : GeohashHelper.getCircleGeohashCells(cityCenter.getLatitude(),
                        cityCenter.getLongitude(), DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_MI), 4)) {
                    // Collecting into a set keeps each cell only once when the circles around
                    // nearby centers overlap.
                    cellTokens.add(cityCell.getTokenString());
                }
            }
        }

        // No city in the request, or no center found, leaves no area to search, so null is
        // returned and build returns null too.
        if (cellTokens.isEmpty()) {
            return null;
        }

        BooleanQuery query = new BooleanQuery();
        BooleanQuery geohashQuery = new BooleanQuery();
        for (String cityCell : cellTokens) {
            // A prefix on admin_geohash matches every admin whose geohash lies inside that cell;
            // the SHOULD clauses form one group that is required as a whole.
            geohashQuery.add(new PrefixQuery(new Term("admin_geohash", cityCell)), BooleanClause.Occur.SHOULD);
        }
        query.add(geohashQuery, BooleanClause.Occur.MUST);

        BooleanQuery typeQuery = new BooleanQuery();
        String schemaName = AddressSchema.getAdminSchemaName();
        // The type group accepts either city or salvage_city, always through the exact builder and
        // the admin schema.
        typeQuery.add(LuceneQueryBuilder.exactBuilder.build("type", "city", schemaName), BooleanClause.Occur.SHOULD);
        typeQuery.add(LuceneQueryBuilder.exactBuilder.build("type", "salvage_city", schemaName),
                BooleanClause.Occur.SHOULD);
        query.add(typeQuery, BooleanClause.Occur.MUST);
        return query;
    }

    @Override
    protected AbstractSearcher getIndexSearcher(GeoCodingRequest request) {
        return AddressSearcherFactory.getAddressAdminSearcher();
    }
}

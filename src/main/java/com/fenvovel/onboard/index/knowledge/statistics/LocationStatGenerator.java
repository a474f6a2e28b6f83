/*
 * Builds the chain and category location statistics for one region, product and schema while the
 * object is being constructed. Each stat runs its own query against the schema's place view, chain
 * first and then category. The getters hand back the filled stats, which the index builder reads.
 */
package com.fenvovel.onboard.index.knowledge.statistics;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.onboard.index.knowledge.CategoryRepository;

import java.sql.SQLException;

public class LocationStatGenerator {

    /**
     * The %s is replaced by the schema name. Rows with a null or empty key column are filtered out
     * here, so the stat's blank check only drops whitespace-only values.
     */
    private static final String CHAIN_STATISTICS_QUERY =
            "select nav_lat, nav_lon, chain_gather from %s.place_full_view m WHERE chain_gather is not null and chain_gather != ''";

    private static final String CATEGORY_STATISTICS_QUERY =
            "select nav_lat, nav_lon, category_id_gather from %s.place_full_view m WHERE category_id_gather is not null and category_id_gather != ''";

    private Region region;
    private GlobalNaming.ProductKey product;
    private String schema;
    /**
     * Used only to build the category stat, which widens category ids with their parents.
     */
    CategoryRepository categoryRepository;
    CategoryLocationStat categoryLocationStat;
    ChainLocationStat chainLocationStat;

    public LocationStatGenerator(Region region, String schema, GlobalNaming.ProductKey product, CategoryRepository categoryRepository) {
        this.region = region;
        this.schema = schema;
        this.product = product;
        this.categoryRepository = categoryRepository;
        // Failures are rethrown as unchecked exceptions, so no generator is returned with
        // missing statistics.
        try {
            addLocationStatistics();
        } catch (ClassNotFoundException | SQLException e) {
            throw new IllegalStateException("Failed to gather location statistics", e);
        }
    }

    private String getChainIdStatisticQuery(String schema) {
        return String.format(CHAIN_STATISTICS_QUERY, schema);
    }
    private String getCategoryIdStatisticQuery(String schema) {
        return String.format(CATEGORY_STATISTICS_QUERY, schema);
    }


    void addLocationStatistics() throws ClassNotFoundException, SQLException {
        // Each key field name must match the column selected by the matching query.
        chainLocationStat = new ChainLocationStat("chain_gather");
        chainLocationStat.addLocationStatistics(getChainIdStatisticQuery(schema), product, region);
        categoryLocationStat = new CategoryLocationStat("category_id_gather", categoryRepository);
        categoryLocationStat.addLocationStatistics(getCategoryIdStatisticQuery(schema), product, region);
    }

    public CategoryLocationStat getCategoryLocationStat() {
        return categoryLocationStat;
    }

    public EntityLocationStat getChainLocationStat() {
        return chainLocationStat;
    }

}

// Stand-in for the publish-meta service (com.fenvovel.database.sql.publishmeta), which no registry
// serves: the product, region, quarter and schema of a data release, kept in a local PostgreSQL.
package com.fenvovel.database.sql.publishmeta;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.ProductMeta;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The connection to the publish-meta database and the reading of its product_meta table.
 * The database is found through the system properties publishmeta.jdbc.url (default
 * jdbc:postgresql://localhost:5432/publishmeta), publishmeta.jdbc.user and
 * publishmeta.jdbc.password (default the PGUSER and PGPASSWORD environment variables). Tables:
 * <pre>
 * publish.product_meta(id serial, product text, region text, layer text, country text,
 *                      quarter text, cur_schema text, pre_schema text)
 * publish.publish_meta(id serial, app_id text, base_db_schema text, current_db_schema text,
 *                      data_vendor text, index_type text, layer_id text,
 *                      layer_schema_version text, product_id text, product text, region text,
 *                      tempo_path text)
 * </pre>
 */
final class PublishMetaDatabase {

    private PublishMetaDatabase() {
    }

    static Connection connect() throws SQLException {
        String url = System.getProperty("publishmeta.jdbc.url", "jdbc:postgresql://localhost:5432/publishmeta");
        String user = System.getProperty("publishmeta.jdbc.user", System.getenv("PGUSER"));
        String password = System.getProperty("publishmeta.jdbc.password", System.getenv("PGPASSWORD"));
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * The release of the product, region and layer in the quarter (any case); with a country,
     * the country's own row. Null when there is none or the database can't be read.
     */
    static ProductMeta select(String product, String region, String layer, String country, String quarter) {
        String sql = "select id, product, region, layer, quarter, cur_schema, pre_schema from publish.product_meta"
                + " where upper(product) = upper(?) and upper(region) = upper(?) and upper(layer) = upper(?)"
                + " and upper(quarter) = upper(?)"
                + (country == null ? " and country is null" : " and upper(country) = upper(?)")
                + " order by id desc limit 1";
        try (Connection conn = connect(); PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, product);
            st.setString(2, region);
            st.setString(3, layer);
            st.setString(4, quarter);
            if (country != null) {
                st.setString(5, country);
            }
            try (ResultSet rs = st.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                ProductMeta meta = new ProductMeta();
                meta.setId(rs.getString("id"));
                meta.setProduct(GlobalNaming.ProductKey.valueOf(rs.getString("product").toUpperCase(java.util.Locale.ROOT)));
                meta.setRegion(GlobalNaming.SpaceKey.valueOf(rs.getString("region").toUpperCase(java.util.Locale.ROOT)));
                meta.setLayer(GlobalNaming.LayerKey.valueOf(rs.getString("layer").toUpperCase(java.util.Locale.ROOT)));
                meta.setCurQuarter(rs.getString("quarter"));
                meta.setCurSchema(rs.getString("cur_schema"));
                meta.setPreSchema(rs.getString("pre_schema"));
                return meta;
            }
        } catch (SQLException | IllegalArgumentException e) {
            System.err.println("Can't read the product meta: " + e.getMessage());
            return null;
        }
    }
}

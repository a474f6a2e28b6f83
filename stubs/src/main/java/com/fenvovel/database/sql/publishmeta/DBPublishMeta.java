// Stand-in for the publish-meta service (com.fenvovel.database.sql.publishmeta), which no registry
// serves: the product, region, quarter and schema of a data release, kept in a local PostgreSQL.
package com.fenvovel.database.sql.publishmeta;

import com.fenvovel.content.dns.GlobalNaming;
import com.fenvovel.database.containers.publishmeta.PublishMeta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Records publications in the publish-meta database (table publish.publish_meta). */
public final class DBPublishMeta {

    private DBPublishMeta() {
    }

    /** Inserts the publication and returns its new id; null when it can't be stored. */
    public static String createPublishMeta(PublishMeta publish) {
        return insert(publish, null, null);
    }

    /** Inserts the publication for the product and region; returns its new id, -1 on failure. */
    public static int createPublishMeta(PublishMeta publish, GlobalNaming.ProductKey product, GlobalNaming.SpaceKey region) {
        String id = insert(publish, product == null ? null : product.name(), region == null ? null : region.name());
        return id == null ? -1 : Integer.parseInt(id);
    }

    /** Stores the path the publication's files were put under; false when it can't. */
    public static boolean updateTempoPath(int publishId, String tempoPath) {
        String sql = "update publish.publish_meta set tempo_path = ? where id = ?";
        try (Connection conn = PublishMetaDatabase.connect(); PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, tempoPath);
            st.setInt(2, publishId);
            return st.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("Can't update the publish meta " + publishId + ": " + e.getMessage());
            return false;
        }
    }

    private static String insert(PublishMeta p, String product, String region) {
        String sql = "insert into publish.publish_meta(app_id, base_db_schema, current_db_schema, data_vendor, index_type,"
                + " layer_id, layer_schema_version, product_id, product, region) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                + " returning id";
        try (Connection conn = PublishMetaDatabase.connect(); PreparedStatement st = conn.prepareStatement(sql)) {
            st.setString(1, p.getApp_id());
            st.setString(2, p.getBase_db_schema());
            st.setString(3, p.getCurrent_db_schema());
            st.setString(4, p.getData_vendor());
            st.setString(5, p.getIndex_type() == null ? null : p.getIndex_type().name());
            st.setString(6, p.getLayer_id());
            st.setString(7, p.getLayer_schema_version());
            st.setString(8, p.getProduct_id());
            st.setString(9, product);
            st.setString(10, region);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            System.err.println("Can't store the publish meta: " + e.getMessage());
            return null;
        }
    }
}

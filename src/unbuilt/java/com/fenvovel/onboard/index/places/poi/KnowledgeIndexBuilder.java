package com.fenvovel.onboard.index.places.poi;

import com.fenvovel.database.containers.publishmeta.ProductMeta;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.IndexPublishHelper;
import com.fenvovel.onboard.index.copy.IndexBuilder;
import com.fenvovel.onboard.index.knowledge.PopularKnowledgeIndexer;
import com.fenvovel.onboard.index.places.categorylabel.CategoryLabelIndexer;

import java.io.IOException;

/**
 * Build knowledge indexes
 *
 */

public class KnowledgeIndexBuilder
{
    /**
     * Main method
     *
     * @param args args passed to main
     * @throws Exception error during building index
     */
    public static void main(String[] args) throws Exception
    {
        IndexBuilder builder = IndexBuilder.parse(args);
        //retrieve product related information
        ProductMeta productMeta = IndexPublishHelper.getProductMeta(builder.getProduct(), builder.getRegion().toString(), "POI",
                                                                    builder.getQuarter());
        if (productMeta == null)
        {
            throw new SearchFlowException("Product meta is null...Index cannot be build!", "PRODUCT_INFO_ERROR");
        }
        // if schema is not set, and index publish tool set productMeta.curSchema instance,take it.
        if ((builder.getSchema() == null || builder.getSchema().isEmpty()) && productMeta.getCurSchema() != null)
        {
            builder.setSchema(productMeta.getCurSchema());
        }
        buildIndex(builder);
    }

    /**
     * Build index
     *
     * @param builder the index builder
     * @throws IOException
     */
    public static void buildIndex(IndexBuilder builder) throws IOException
    {
        String indexDir = builder.getIndexDir();
        String product = builder.getProduct();
        String schema = builder.getSchema();
        // Both indexes are written into the same directory using the same schema.
        PopularKnowledgeIndexer.buildKnowledgeIndex(indexDir, schema);
        CategoryLabelIndexer.buildIndex(indexDir, builder.getRegion(), product, schema);
    }
}
